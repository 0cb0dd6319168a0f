/*
 * Sends a clear-message POST to every address in a queue and then blocks until each one has
 * answered or failed. run sizes a CountDownLatch to the queue. sendClearMsg adds a CGIResult per
 * address and enqueues a ClearMsgRequest. The Volley callbacks find that result by address under
 * the mResults lock and count the latch down. A success removes its entry, while a failure keeps
 * it with an error code, so what getResults returns after run depends on which requests failed.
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

public class ClearMsgThread implements Runnable {
    private Queue<String> mConnectQ;
    private String mTypeStr;
    public boolean bTerminate = false;
    /**
     * Shared between sendClearMsg and the Volley callbacks, which touch it only while holding the
     * list's own lock.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<>();
    private CountDownLatch doneSignal;
    private static final String CLEAR_MSG_CGI_CMD = "/cgi/clearmsg.cgi";

    public ClearMsgThread(Queue<String> connectQ, String type)
    {
        mConnectQ = connectQ;
        mTypeStr = type;
    }
    public ArrayList<CGIResult> getResults(){
        return mResults;
    }
    private void sendClearMsg(final String ipAddr)
    {
        RequestQueue queue;
        queue = MainApplication.getRequestQueue();

        String url = "https://" + ipAddr + CLEAR_MSG_CGI_CMD;
        // The entry is added before the request is queued, so a callback matching by address can
        // always find it.
        CGIResult result = new CGIResult();
        result.setIp(ipAddr);
        synchronized (mResults) {
            mResults.add(result);
        }
        ClearMsgRequest request = new ClearMsgRequest(Request.Method.POST,
                url,
                mTypeStr,
                new Response.Listener<ProtocolInfo>() {
                    @Override
                    public void onResponse(ProtocolInfo response) {
                        Log.d("VK:", "Clear Msg Response:" + response);
                        synchronized (mResults) {
                        for (CGIResult r : mResults) {
                            if (ipAddr.equals(r.getIp())) {
                                // The break right after remove stops the for-each loop before its
                                // iterator runs again, which would throw
                                // ConcurrentModificationException.
                                mResults.remove(r);
                                doneSignal.countDown();
                                break;
                            }
                        }
                        }

                    }
                },   new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A VKParseError carries either the device result or the parser code and message.
                // Every other Volley error, such as a timeout or a connection failure, is stored
                // as -1 and written to the app log together with the address.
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

                Log.e("VK", "Clear message: [" + error + "]");
                StringBuilder sb = new StringBuilder();
                sb.append("Clear message: [" + error + "]" ).append(ipAddr);
                MainApplication.appendLog(sb.toString());
            }
        });
        queue.add(request);
    }

    @Override
    public void run() {
        // The latch must exist before any request is sent, because the callbacks count it down. It
        // holds one count per queued address, so an empty queue lets await return at once.
        doneSignal = new CountDownLatch(mConnectQ.size());
        Iterator<String> it = mConnectQ.iterator();
        while (it.hasNext()) {
            String ipAddr = it.next();
            sendClearMsg(ipAddr);
        }
        try {
            doneSignal.await();
        } catch (InterruptedException e){
            // Restores the interrupt flag for the caller; run then returns without waiting for the
            // remaining replies.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }
}
