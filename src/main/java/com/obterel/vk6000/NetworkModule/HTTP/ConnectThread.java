/*
 * Sends a connect POST to each address in a queue and blocks until every one has answered or
 * failed. run creates a CountDownLatch with one count per queued address. sendConnect records a
 * CGIResult and enqueues a ConnectRequest. The callbacks update that result under the mResults
 * lock and count the latch down. Both success and failure leave the entry in place, so getResults
 * holds one entry per request sent, with either the device result and data content or an error
 * code.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class ConnectThread implements Runnable {
    private Queue<String> mConnectQ;
    private String mHwChksumPath = "";
    public boolean bTerminate = false;
    /**
     * Shared between sendConnect and the Volley callbacks; every access in those is synchronized
     * on the list itself.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<>();
    private CountDownLatch doneSignal;
    public static final String CONNECT_CGI_CMD = "/cgi/connect.cgi";

    public ConnectThread(Queue<String> connectQ, String path)
    {
        mConnectQ = connectQ;
        mHwChksumPath = path;
    }
    public ArrayList<CGIResult> getResults(){
        return mResults;
    }
    private void sendConnect(final String ipAddr)
    {
        RequestQueue queue;
        queue = MainApplication.getRequestQueue();

        String url = "https://" + ipAddr + CONNECT_CGI_CMD;
        // The entry is added before the request is queued, so the callback, matching by address,
        // always finds it.
        CGIResult result = new CGIResult();
        result.setIp(ipAddr);
        synchronized (mResults) {
            mResults.add(result);
        }
        ConnectRequest request = new ConnectRequest(Request.Method.POST,
                url,
                mHwChksumPath,
                new Response.Listener<ProtocolInfo>() {
                    @Override
                    public void onResponse(ProtocolInfo response) {
                        synchronized (mResults) {
                        for (CGIResult r : mResults) {
                            if (ipAddr.equals(r.getIp())) {
                                // ConnectRequest delivers success only when the result is 0, so
                                // the stored code is 0 here. The reply's data content is kept as
                                // the aux message.
                                r.setErrCode(response.getResult());
                                r.setAuxMsg(response.getDataContent());
                                doneSignal.countDown();
                                break;
                            }
                        }
                        }
                        Log.d("VK:", "Connect Response:" + response);
                        Log.d("VK", "Mac = " + response.getMac());
                        Log.d("VK", "Table = " + response.getDataContent());
                    }
                },   new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A VKParseError keeps the device or parser code and message. Any other error,
                // including the ParseError from a charset failure, is stored as -1 and logged with
                // the address.
                if(error instanceof VKParseError) {
                    VKParseError e = (VKParseError) error;
                    synchronized (mResults) {
                    for (CGIResult r : mResults) {
                        if (ipAddr.equals(r.getIp())) {
                            r.setErrCode(e.getErrorCode());
                            r.setErrMsg(e.getErrorMessage());
                            doneSignal.countDown();
                            break;
                        }
                    }
                    }
                    return;
                }
                synchronized (mResults) {
                for (CGIResult r : mResults) {
                    if (ipAddr.equals(r.getIp())) {
                        r.setErrCode(-1);
                        doneSignal.countDown();
                        break;
                    }
                }
                }
                Log.e("VK", "Connect Error: [" + error + "]");
                StringBuilder sb = new StringBuilder();
                sb.append("Connect Error: [" + error + "]" ).append(ipAddr);
                MainApplication.appendLog(sb.toString());
            }
        });
        queue.add(request);
    }

    @Override
    public void run() {
        // The latch is created before any send, because the callbacks count it down; an empty
        // queue gives a zero count and await returns at once.
        doneSignal = new CountDownLatch(mConnectQ.size());
        Iterator<String> it = mConnectQ.iterator();
        while (it.hasNext()) {
            String ipAddr = it.next();
            sendConnect(ipAddr);
        }
        try {
            doneSignal.await();
        } catch (InterruptedException e){
            // Keeps the interrupt status for the caller; when run returns this way, results can
            // still be filled in afterwards by pending callbacks.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }
}
