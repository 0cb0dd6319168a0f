/*
 * Sends a disconnect POST to every address in a queue and returns without waiting for replies. run
 * walks the queue while holding the queue's monitor and calls sendRunProg per address. sendRunProg
 * adds a CGIResult and enqueues a DisconnectRequest. The callbacks remove the entry on success and
 * store the code and message on a VKParseError, so mResults keeps changing after run has returned,
 * as replies arrive.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DisconnectThread implements Runnable {
    Queue<String> mDisconnectQ = new ConcurrentLinkedQueue<>();
    /**
     * Guarded by synchronizing on the list itself in sendRunProg and in both callbacks.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<>();
    public static final String DISCONNECT_CGI_CMD = "/cgi/disconnect.cgi";
    public DisconnectThread(Queue<String> disconnectQ)
    {
        mDisconnectQ = disconnectQ;
    }
    public ArrayList<CGIResult> getResults(){
        return mResults;
    }
    @Override
    public void run() {

        // Holding the queue's monitor only excludes other code that synchronizes on the same queue
        // object.
        synchronized (mDisconnectQ) {
            Iterator<String> it = mDisconnectQ.iterator();
            while (it.hasNext()) {
                String ipAddr = it.next();
                this.sendRunProg(ipAddr);
            }
        }
    }

    private void sendRunProg(final String targetIp)
    {
        RequestQueue queue;
        queue = MainApplication.getRequestQueue();
        String url = "https://" + targetIp + DISCONNECT_CGI_CMD;
        // The entry is added before the request is queued, so the callback can find it by address.
        CGIResult result = new CGIResult();
        result.setIp(targetIp);
        synchronized (mResults) {
            mResults.add(result);
        }
        DisconnectRequest request = new DisconnectRequest(Request.Method.POST,
                url,
                new Response.Listener<ProtocolInfo>() {
                    @Override
                    public void onResponse(ProtocolInfo response) {
                        Log.d("VK:", "DISCONNECT Response:" + response);
                        synchronized (mResults) {
                        for (CGIResult r : mResults) {
                            if (targetIp.equals(r.getIp())) {
                                // The break right after remove keeps the for-each iterator from
                                // being used again on the changed list.
                                mResults.remove(r);
                                break;
                            }
                        }
                        }
                    }
                },   new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error instanceof VKParseError) {
                    VKParseError e = (VKParseError) error;
                    synchronized (mResults) {
                    for (CGIResult r : mResults) {
                        if (targetIp.equals(r.getIp())) {
                            r.setErrCode(e.getErrorCode());
                            r.setErrMsg(e.getErrorMessage());
                            break;
                        }
                    }
                    }
                }
                // Timeouts are logged to logcat and the app log with the address. The entry then
                // keeps only its address and whatever defaults CGIResult sets. Other errors that
                // are not VKParseError are neither recorded nor logged.
                if(error instanceof TimeoutError) {
                    Log.e("VK Viewer:", "TimeoutError");
                    VolleyLog.e(VolleyLog.TAG, "TimeoutError");

                    StringBuilder sb = new StringBuilder();
                    sb.append("Disconnect: [" + error + "]" ).append(targetIp);
                    MainApplication.appendLog(sb.toString());
                }
            }
        });
        queue.add(request);
    }
}
