/*
 * Fetches feature information from a batch of devices in parallel and blocks until a latch sized
 * to the batch reaches zero. run sizes a CountDownLatch to the address queue and calls sendHttp
 * per address, which records a pending CGIResult in mResults and queues a GetFeatureRequest on the
 * shared Volley queue. On success the entry is removed and the reply's CmptProject and
 * CmptNonProject values are copied onto each control box with that address; on failure the entry
 * stays with an error code. getResults, read after run returns, therefore lists only failed
 * devices, with the parser's code, -5 for HTTP 404, or -1 for anything else.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

/**
 * This thread is to get device feature
 */

public class GetFeatureThread implements Runnable {

    /*===========================================================================*\
     *  Private Constants
    \*===========================================================================*/
    private static final String GET_FEATURE_CGI_CMD = "/cgi/getfeature.cgi";


    /*===========================================================================*\
     *  Private Member Data
    \*===========================================================================*/

    public boolean bTerminate = false;

    /**
     * Replaced by the caller's queue in the constructor; run only reads its size and iterates it.
     */
    private Queue<String> mGetFeatureQ = new LinkedList<>();
    /**
     * One entry per request sent, touched by sendHttp and by the callbacks under a lock on the
     * list itself.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<>();
    /**
     * Set in run before any request is queued; each callback counts it down when it finds its
     * address.
     */
    private CountDownLatch doneSignal;

    /*===========================================================================*\
     *  Constructor
    \*===========================================================================*/

    /**
     * Construct with Queue
     *
     * @param q queue of device IP addresses
     */
    public GetFeatureThread(Queue<String> q) {

        mGetFeatureQ = q;
    }

    /**
     * Get results
     */
    public ArrayList<CGIResult> getResults() {
        return mResults;
    }

    /*===========================================================================*\
     *  Interface for HTTP connection
    \*===========================================================================*/
    private void sendHttp(final String ipAddr) {

        RequestQueue queue = MainApplication.getRequestQueue();
        String url = "https://" + ipAddr + GET_FEATURE_CGI_CMD;

        // Add to list
        CGIResult result = new CGIResult();
        // Added before queueing so the callback for this address can find its entry.
        result.setIp(ipAddr);
        synchronized (mResults) {
            mResults.add(result);
        }

        // Request the device features from the provided URL.
        GetFeatureRequest jsObjRequest =
                new GetFeatureRequest(
                        Request.Method.POST,
                        url,
                        //Response Listener
                        new Response.Listener<ProtocolInfo>() {
                            @Override
                            public void onResponse(ProtocolInfo response) {
                                // Remove IP from the list and count down
                                synchronized (mResults) {
                                for (CGIResult result : mResults) {
                                    if (ipAddr.equals(result.getIp())) {
                                        // break right after remove stops the for-each before its
                                        // iterator is used again on the changed list.
                                        mResults.remove(result);
                                        doneSignal.countDown();
                                        break;
                                    }
                                }
                                }
                                // Runs outside the lock; each box returned by getBoxByIp(ipAddr,
                                // 2) gets both values, and an empty list changes nothing. The
                                // lookup uses the queued address, not the resolved one stored in
                                // the response.
                                ArrayList<ControlBox> boxList = ControlBoxBook.getInstance().getBoxByIp(ipAddr, 2);
                                for (ControlBox box : boxList) {
                                    box.setCmptProject(response.getCmptProject());
                                    box.setCmptNonProject(response.getCmptNonProject());
                                }
                            }
                        },
                        //Error Listener
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The latch is counted down inside the lock as soon as the entry
                                // is found, before the error is classified; the entry itself is
                                // kept so getResults reports this device.
                                CGIResult cgiResult = null;
                                synchronized (mResults) {
                                for (CGIResult result : mResults) {
                                    if (ipAddr.equals(result.getIp())) {
                                        cgiResult = result;
                                        doneSignal.countDown();
                                        break;
                                    }
                                }
                                }

                                if (cgiResult != null) {

                                    // A VKParseError keeps the parser's code and message even if
                                    // it carries a network response; otherwise HTTP 404 gives -5,
                                    // and everything else, including errors with no network
                                    // response such as timeouts, gives -1.
                                    if (error instanceof VKParseError) {
                                        VKParseError e = (VKParseError) error;
                                        Log.e("VK:", "GET_FEATURE ERRMSG:" + error.getMessage());
                                        cgiResult.setErrCode(e.getErrorCode());
                                        cgiResult.setErrMsg(e.getErrorMessage());
                                    } else if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                        // CGI not found
                                        cgiResult.setErrCode(-5);
                                        Log.e("VK", "Get feature information: [" + error + "]");
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("Get feature information: [" + error + "]").append(ipAddr);
                                        MainApplication.appendLog(sb.toString());
                                    } else {
                                        // Network problem
                                        cgiResult.setErrCode(-1);
                                        Log.e("VK", "Get feature information: [" + error + "]");
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("Get feature information: [" + error + "]").append(ipAddr);
                                        MainApplication.appendLog(sb.toString());
                                    }
                                }
                            }
                        }
                );

        // Add the request to the RequestQueue.
        queue.add(jsObjRequest);
    }

    /*===========================================================================*\
     *  Public Methods
    \*===========================================================================*/

    /**
     * Thread's entry point.
     */
    @Override
    public void run() {
        // Created before the first sendHttp so early callbacks find it; an empty queue gives a
        // count of 0 and await returns at once.
        doneSignal = new CountDownLatch(mGetFeatureQ.size());
        for (String IP : mGetFeatureQ) {
            // Send HTTP request to get feature information
            sendHttp(IP);
        }
        try {
            // Wait until all devices are done
            doneSignal.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; entries for devices that have not
            // answered remain in mResults.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

}
