/*
 * Keeps a session with one device alive by chaining keepalive POSTs: each successful reply queues
 * the next request at once and then turns selected records into Handler messages. Transport
 * failures are retried up to three times with a one-second ttl, and every success resets that
 * count. When the retries run out, or the device returns a parse error, the chain stops and a
 * KEEP_ALIVE_DONE message carries the accumulated results. run only starts the first request; all
 * later work happens in Volley callbacks, which share retryCount and mResults.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.R;

import java.util.ArrayList;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class KeepAliveThread implements Runnable {
    private Handler mHandler;
    private Thread mThread;
    private int mTimeToLive;
    private String mTargetIp;

    private ObjectBook mObjBook;

    public static final String KEEP_ALIVE_CGI_CMD = "/cgi/keepalive.cgi";
    /**
     * Shared across the whole chain and sent as the message object for BUSY_CLEAR and
     * KEEP_ALIVE_DONE, so the receiver sees every entry added so far.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<CGIResult>();
    /**
     * Retries left for transport errors; each successful reply sets it back to 3.
     */
    private int retryCount = 3;
    private boolean bFirstTry  = true;

    public KeepAliveThread(String ip, Handler handler, ObjectBook book,
                           int timeToLive){
        mTargetIp = ip;
        mHandler = handler;
        mObjBook = book;
        mTimeToLive = timeToLive;
    }

    public ArrayList<CGIResult> getResults() {
        return mResults;
    }

    public Thread getThread() {
        return mThread;
    }

    @Override
    public void run() {
        sendKeepAlive(mTimeToLive);
        // Records the thread that ran this Runnable. sendKeepAlive only queues a request, so run
        // returns right after, and getThread returns null before run has been called.
        mThread = Thread.currentThread();
    }

    private void sendKeepAlive(final int timeToLive){
        RequestQueue requestQueue = MainApplication.getRequestQueue();
        // Requests go over HTTPS to the device ip, which may include a port, at the keepalive CGI
        // path.
        String url = "https://" + mTargetIp + KEEP_ALIVE_CGI_CMD;

        Log.e("VK", "KEEPALIVE SEND");
        KeepAliveRequest request = new KeepAliveRequest(
                Request.Method.POST,
                url,
                timeToLive,
                new Response.Listener<ArrayList<ProtocolInfo>>() {
                    @Override
                    public void onResponse(ArrayList<ProtocolInfo> response) {

                        Log.d("VK", "KEEPALIVE Response:" + response);
                        // The next request is queued before this reply's records are handled, so
                        // the device is polled again without waiting for message handling; only
                        // the error path ends the chain.
                        retryCount = 3;
                        sendKeepAlive(mTimeToLive);

                        for (ProtocolInfo info : response) {

                            // Each data type is compared on its low 8 bits, so 132 is cast to
                            // byte as well. A byte compares equal to 12 and 17 only when the low 8
                            // bits match.
                            if ((byte) info.getDataType() == (byte) 132 && null != mHandler) {
                                // Type 132 adds a result with that code to the shared list and
                                // notifies the handler with BUSY_CLEAR.
                                CGIResult cgiResult = new CGIResult();
                                cgiResult.setIp(mTargetIp);
                                cgiResult.setErrCode(info.getDataType());
                                mResults.add(cgiResult);
                                Message m = new Message();
                                m.what = MessageCodeDefine.BUSY_CLEAR;
                                m.obj = mResults;
                                mHandler.sendMessage(m);

                            }

                            if ((byte) info.getDataType() == 12){

                                // Alert messages carry a fresh one-entry list instead of mResults,
                                // so they do not accumulate.
                                ArrayList<CGIResult> tmpResults = new ArrayList<CGIResult>();

                                if (null != mHandler) {
                                    CGIResult cgiResult = new CGIResult();
                                    cgiResult.setIp(mTargetIp);
                                    cgiResult.setErrCode(info.getDataType());
                                    Message m = new Message();
                                    // The alert level picks the message code: 1 is info, 2 is
                                    // warning, 3 is error, and any other value, including 0, is
                                    // log. Levels are set by KeepAliveRequest's type 12 parsing.
                                    if (info.getAlertLevel() == 1) {
                                        m.what = MessageCodeDefine.LEVEL_INFO;
                                    }
                                    else if (info.getAlertLevel() == 2) {
                                        m.what = MessageCodeDefine.LEVEL_WARNING;
                                    }
                                    else if (info.getAlertLevel() == 3) {
                                        m.what = MessageCodeDefine.LEVEL_ERROR;
                                    }
                                    else {
                                        m.what = MessageCodeDefine.LEVEL_LOG;
                                    }
                                    cgiResult.setErrMsg(info.getDataContent());
                                    tmpResults.add(cgiResult);
                                    m.obj = tmpResults;
                                    mHandler.sendMessage(m);
                                }
                            }

                            if ((byte) info.getDataType() == 17) {

                                ArrayList<CGIResult> tmpResults = new ArrayList<CGIResult>();

                                if (null != mHandler) {
                                    CGIResult cgiResult = new CGIResult();
                                    cgiResult.setIp(mTargetIp);
                                    cgiResult.setErrCode(info.getDataType());
                                    Message m = new Message();
                                    // Type 17 becomes a SHOW_ALERT whose text is the two localized
                                    // strings joined as "<first>, <second>: <content>".
                                    m.what = MessageCodeDefine.SHOW_ALERT;
                                    StringBuffer msg = new StringBuffer();
                                    String first = MainApplication.getContext().getResources().getString(R.string.IDALERT_FAIL_TO_CONNECT_LANDEVICE);
                                    String second = MainApplication.getContext().getResources().getString(R.string.IDALERT_RESPONSE_CODE) + ": ";
                                    msg.append(first).append(", ").append(second).append(info.getDataContent());
                                    cgiResult.setErrMsg(msg.toString());
                                    tmpResults.add(cgiResult);
                                    m.obj = tmpResults;
                                    mHandler.sendMessage(m);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        StringBuilder log = new StringBuilder();

                        // Only transport errors are retried. Parse errors from the device mean the
                        // session answered, so they go straight to reporting. Each retry uses a 1
                        // second ttl, and the three retries are restored by each successful reply.
                        if (retryCount > 0 && !(error instanceof VKParseError)) {
                            retryCount--;
                            // KeepAliveRequest adds two seconds to ttl, so ttl 1 gives a 3000 ms
                            // attempt; the return skips the failure report below.
                            sendKeepAlive(1);
                            Log.d("VK", "Keep connection RETRY: [" + error + "]" + mTargetIp);
                            log.append("Keep connection RETRY: [" + error + "]").append(mTargetIp);
                            MainApplication.appendLog(log.toString());
                            return;
                        }

                        Log.d("VK", "Keep connection: [" + error + "]" + mTargetIp);
                        log.append("Keep connection: [" + error + "]").append(mTargetIp);
                        MainApplication.appendLog(log.toString());

                        CGIResult cgiResult = new CGIResult();
                        cgiResult.setIp(mTargetIp);

                        // Parse errors keep the device's code, such as 7, 8 or 133 from
                        // KeepAliveRequest; transport failures after the last retry are recorded
                        // as -1.
                        if (error instanceof VKParseError) {
                            VKParseError vkParseError = (VKParseError) error;
                            cgiResult.setErrCode(vkParseError.getErrorCode());
                        } else {
                            cgiResult.setErrCode(-1);
                        }

                        // No further request is queued on this path, so this message marks the end
                        // of the keepalive chain.
                        mResults.add(cgiResult);
                        Message m = new Message();
                        m.what = MessageCodeDefine.KEEP_ALIVE_DONE;
                        m.obj = mResults;
                        mHandler.sendMessage(m);
                    }
                });
        requestQueue.add(request);
    }
}
