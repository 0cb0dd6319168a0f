/*
 * Runs one script on every device in a connection queue and waits until each device has answered.
 * run queues a RunProgRequest for each ip, then sleeps in 100 ms steps until a callback sets
 * bTerminate. Each send adds a placeholder CGIResult for its ip and raises the application-wide
 * run-prog counter; a success removes the placeholder and an error fills in its code and message.
 * sendCnt counts the targets still outstanding, and the callback that brings it to zero ends the
 * wait.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.Queue;

public class RunProgThread implements Runnable {
    private ObjectBook mObjBook;
    private String mScriptPath = "";
    public static final String RUN_PROG_CGI_CMD = "/cgi/runprog.cgi";
    /**
     * Set only from the Volley callbacks, and polled by run.
     */
    public boolean bTerminate = false;
    private ArrayList<CGIResult> mResults = new ArrayList<CGIResult>();
    /**
     * The ip list that run iterates once; this class does not modify it.
     */
    Queue<String> mConnectQ;
    /**
     * Targets still awaiting a reply; starts at the queue size and rises again when a reconnect is
     * sent.
     */
    private int sendCnt = 0;

    public RunProgThread(Queue<String> connectQ, String path, ObjectBook book) {
        mScriptPath = path;
        mConnectQ = connectQ;
        mObjBook = book;
    }

    public ArrayList<CGIResult> getResults() {
        return mResults;
    }

    @Override
    public void run() {
        // The count is taken before any request is sent, so a reply that arrives during the loop
        // lowers a value that already includes every target.
        sendCnt = mConnectQ.size();
        for (String targetIp : mConnectQ) {
            Log.d("VK", "SEND RUNPROG:" + targetIp);
            MainApplication.appendLog("SEND RUNPROG:" + targetIp);
            sendRunProg(targetIp);
        }
        while (true) {
            if (bTerminate) {
                return;
            } else {
                try {
                    // Interrupts are only logged, so the wait ends only through bTerminate.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reconnects this thread has used so far, counted across all targets.
     */
    int retryCount = 0;

    private void sendRunProg(final String targetIp) {
        RequestQueue requestQueue = MainApplication.getRequestQueue();
        String url = "https://" + targetIp + RUN_PROG_CGI_CMD;

        //add instance to mResults
        final CGIResult cgiResult = new CGIResult();
        cgiResult.setIp(targetIp);
        // mResults is locked here and in the callbacks, which also read and change it.
        synchronized (mResults) {
            mResults.add(cgiResult);
        }

        RunProgRequest request = new RunProgRequest(
                Request.Method.POST,
                url,
                mScriptPath,
                new Response.Listener<ProtocolInfo>() {
                    @Override
                    public void onResponse(ProtocolInfo response) {
                        // Every reply, success or error, lowers the shared counter that was raised
                        // when the request was queued.
                        MainApplication.setRunProgRequestCount(MainApplication.getRunProgRequestCount() - 1);
                        Log.d("VK:", "Response:" + response);

                        synchronized (mResults) {
                        for (CGIResult result : mResults) {
                            if (targetIp.equals(result.getIp())) {
                                // Removing the first entry with this ip and breaking at once
                                // avoids iterating after the change; with duplicate ips, the first
                                // match is the one taken.
                                mResults.remove(result);
                                sendCnt--;
                                break;
                            }
                        }
                        }

                        if (sendCnt <= 0) {
                            bTerminate = true;
                            StringBuffer shId = new StringBuffer(response.getShId());
                            // shId is expected to look like ".../<objId>_...". Without a "/" the
                            // substring starts at 0; without a "_" it is not parsed.
                            if (shId.lastIndexOf("_") >= 0) {
                            // For example, shId "a/b/1f2e_7" gives objId "1f2e", which is then
                            // acknowledged. Only the shId of the reply that brings sendCnt to zero
                            // is used.
                            String objId = shId.substring(shId.lastIndexOf("/") + 1, shId.lastIndexOf("_"));
                            UIObject uiObject = mObjBook.lookupUIObject(objId);
                            if (uiObject != null) {
                                uiObject.receiveAllAck();
                            }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MainApplication.setRunProgRequestCount(MainApplication.getRunProgRequestCount() - 1);

                        Log.e("VK", "Error [" + error + "]");
                        // Parse errors carry a device code; other Volley errors, including the
                        // ParseError from an encoding failure, are recorded as -1.
                        if (error instanceof VKParseError) {
                            VKParseError vkParseError = (VKParseError) error;

                            synchronized (mResults) {
                            for (CGIResult result : mResults) {
                                if (targetIp.equals(result.getIp())) {
                                    result.setErrCode(vkParseError.getErrorCode());

                                    // The message holds the script id only for results 1, 2, 3 and
                                    // 131. For other codes it is native error text, which is
                                    // parsed only when it contains a "_".
                                    if (vkParseError.getErrorMessage().lastIndexOf("_") >= 0) {
                                        StringBuffer shId = new StringBuffer(vkParseError.getErrorMessage());
                                        String objId = shId.substring(shId.lastIndexOf("/") + 1, shId.lastIndexOf("_"));
                                        Log.d("VK", "OBJID:" + objId);

                                        UIObject uiObject = mObjBook.lookupUIObject(objId);
                                        if (uiObject != null) {
                                            // The failing object is told about the error, and the
                                            // entry still keeps the full message.
                                            uiObject.receiveCgiError();
                                        }
                                    }
                                    result.setErrMsg(vkParseError.getErrorMessage());
                                    sendCnt--;
                                    break;
                                }
                            }
                            }

                        } else { // Volley error -> not VKParseError
                            synchronized (mResults) {
                            for (CGIResult result : mResults) {
                                if (targetIp.equals(result.getIp())) {
                                    result.setErrCode(-1);
                                    sendCnt--;
                                    break;
                                }
                            }
                            }
                            Log.e("VK", "Send command: [" + error + "]");
                            StringBuilder log = new StringBuilder();
                            log.append("Send command: [" + error + "]").append(targetIp);
                            MainApplication.appendLog(log.toString());

                        }
                        // A single reconnect is allowed per thread, shared by all targets. The
                        // resend adds a new CGIResult for the same ip and restores the pending
                        // count, so the thread waits for that target's retry reply.
                        if (error instanceof NoConnectionError && retryCount == 0) {
                            // Example with two targets: sendCnt is 2, a NoConnectionError on one
                            // lowers it to 1 above, and this raises it back to 2, so the wait
                            // lasts until the resend answers.
                            sendCnt++;
                            sendRunProg(targetIp);
                            retryCount++;
                        } else if (sendCnt <= 0) {
                            // Without a reconnect, the last outstanding reply ends run's wait.
                            bTerminate = true;
                        }
                    }
                });
        Log.d("VK", "ADD SEND RUNPROG:" + request.getUrl());
        requestQueue.add(request);
        // The counter is raised after queueing; the callbacks lower it once per reply.
        MainApplication.setRunProgRequestCount(MainApplication.getRunProgRequestCount() + 1);
    }
}
