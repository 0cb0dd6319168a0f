/*
 * Fetches the extender status of a batch of devices in parallel and blocks the calling thread
 * until a latch sized to the batch reaches zero. run creates the CountDownLatch from the queue
 * size, then sendHttp adds a CGIResult for each address to mResults and queues one
 * GetExtStatusRequest on the application's shared Volley queue. Each callback finds the CGIResult
 * with its address and counts the latch down once, removing the entry on success or recording an
 * error code in it on failure. After run returns, getResults holds only failed devices, with the
 * parser's code, -1 for a network problem, or -2 when a response with a status other than 200 came
 * back. Successful replies also store the extender list on the matching control box.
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
import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

/**
 * This thread polls the extender connection state of the queued devices
 */

public class GetExtStatusThread implements Runnable {


    /*===========================================================================*\
     *  Private Constants
    \*===========================================================================*/

    // CGI path
    private static final String GET_EXT_STATUS_CGI_CMD = "/cgi/extConnStatus.cgi";

    /*===========================================================================*\
     *  Private Member Data
    \*===========================================================================*/

    public boolean bTerminate = false;

    /**
     * Device addresses to poll; the constructor replaces this default with the caller's queue,
     * which run reads for its size and iterates without removing items.
     */
    private Queue<String> mGetInfoQ = new LinkedList<>();
    /**
     * One entry per sent request, touched by sendHttp and by the callbacks, which may run on
     * different threads, so each access there synchronizes on the list itself.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<>();
    /**
     * Created in run before any request is queued, so callbacks always find it set; each callback
     * counts it down once when it finds its address.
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
    public GetExtStatusThread(Queue<String> q) {

        mGetInfoQ = q;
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
        String url = "https://" + ipAddr + GET_EXT_STATUS_CGI_CMD;


        // Add to list
        CGIResult result = new CGIResult();
        // The entry is added before the request is queued so that even a fast callback finds it.
        result.setIp(ipAddr);
        synchronized (mResults) {
            mResults.add(result);
        }

        // Request the extender status from the provided URL.
        GetExtStatusRequest jsObjRequest =
                new GetExtStatusRequest(
                        Request.Method.POST,
                        url,
                        //Response Listener
                        new Response.Listener<ProtocolInfo>() {
                            @Override
                            public void onResponse(ProtocolInfo response) {
                                ProtocolWrapper wrapper = ProtocolWrapper.getInstance();
                                ArrayList<ExtenderInfo> extList = wrapper.extractExtList(response);

                                ControlBoxBook boxBook = ControlBoxBook.getInstance();
                                // The box is looked up among getBoxList(2) by response.getIp(),
                                // the address GetExtStatusRequest resolved and stored, not by
                                // ipAddr, so a queued host name only matches a box kept under its
                                // resolved address.
                                if (!boxBook.getBoxList(2).isEmpty()) {
                                    if (!boxBook.getBoxByIp(response.getIp(), 2).isEmpty()) {
                                        ControlBox box = boxBook.getBoxByIp(response.getIp(), 2).get(0);
                                        box.setExtList(extList);
                                    }
                                }
                                // Remove IP from the list and count down
                                synchronized (mResults) {
                                    for (CGIResult result : mResults) {
                                        if (ipAddr.equals(result.getIp())) {
                                            // break follows the remove at once so the for-each
                                            // iterator is not advanced again over the changed
                                            // list; a successful device thus leaves no entry in
                                            // the results.
                                            mResults.remove(result);
                                            doneSignal.countDown();
                                            break;
                                        }
                                    }
                                }
                                Log.d("VK:", "Response:" + response);
                            }
                        },
                        //Error Listener
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Splits on the HTTP outcome: with no network response or a 200
                                // status the error is a parse failure or a network failure, told
                                // apart by its type; any other status is recorded as -2 in the
                                // final branch.
                                if (error.networkResponse == null || error.networkResponse.statusCode == 200) {
                                    if (error instanceof VKParseError) {
                                        VKParseError e = (VKParseError)error;
                                        // Failed to get ext status
                                        synchronized (mResults) {
                                            for (CGIResult result : mResults) {
                                                if (ipAddr.equals(result.getIp())) {
                                                    Log.e("VK:", "GET_EXT_STATUS ERRMSG:" + error.getMessage());
                                                    // Keeps the parser's code and the message
                                                    // ProtocolWrapper gave for it, so getResults reports
                                                    // why the reply was rejected.
                                                    result.setErrCode(e.getErrorCode());
                                                    result.setErrMsg(e.getErrorMessage());
                                                    doneSignal.countDown();
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Network problem
                                        synchronized (mResults) {
                                            for (CGIResult result : mResults) {
                                                if (ipAddr.equals(result.getIp())) {
                                                    // -1 marks a network failure; setting weak Wi-Fi
                                                    // makes every GetExtStatusRequest or GetInfoRequest
                                                    // constructed afterwards use its doubled timeout.
                                                    result.setErrCode(-1);
                                                    //Raise the timeout value for weak wifi configuration.
                                                    MainApplication.setWeakWifi(true);
                                                    doneSignal.countDown();
                                                    break;
                                                }
                                            }
                                        }
                                        Log.e("VK", "Get expander state: [" + error + "]");
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("Get expander state: [" + error + "]").append(ipAddr);
                                        // Besides logcat, the message with the device address
                                        // appended is kept through MainApplication.appendLog.
                                        MainApplication.appendLog(sb.toString());
                                    }
                                } else {
                                    // CGI not found
                                    synchronized (mResults) {
                                        for (CGIResult result : mResults) {
                                            if (ipAddr.equals(result.getIp())) {
                                                Log.e("VK:", "Get expander state ERRMSG:" + error.getMessage());
                                                // -2 marks a reply whose status was neither absent
                                                // nor 200; it is logged with the address like the
                                                // network case.
                                                result.setErrCode(-2);
                                                doneSignal.countDown();
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("Get expander state: [" + error + "]").append(ipAddr);
                                                MainApplication.appendLog(sb.toString());
                                                break;
                                            }
                                        }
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
        // The latch must exist before the first sendHttp call, since a callback may count it down
        // as soon as a request completes; with an empty queue the count is 0 and await returns at
        // once.
        doneSignal = new CountDownLatch(mGetInfoQ.size());
        for (String IP : mGetInfoQ) {
            // Send HTTP request to get extender status
            sendHttp(IP);
        }
        try {
            // Wait until all devices are done
            doneSignal.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it; run then returns early and
            // mResults may still hold entries for devices that have not answered.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

}
