/*
 * Runs a ClearMsgThread on a worker thread for up to fifteen seconds while a partial wake lock
 * keeps the CPU on. The constructor maps the int type to the string passed to that thread, and
 * onPreExecute takes the wake lock. doInBackground stores the Handler and calls startTask, which
 * joins the worker, posts CLEAR_MESSAGE_DONE with the thread's results and interrupts it;
 * onPostExecute then releases the lock. cancelAllRequest separately drops any ClearMsgRequest
 * still in the app's Volley queue.
 */
package com.obterel.vk6000.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.NetworkModule.HTTP.ClearMsgRequest;
import com.obterel.vk6000.NetworkModule.HTTP.ClearMsgThread;
import com.obterel.vk6000.R;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class ClearMsgTask extends AsyncTask<Handler, Integer, String> {
    public static final String KEEP_ALIVE_TYPE = "keepalive";
    public static final String VIEWER_SYNC_TYPE = "viewersync";

    private final int CLEAR_MSG_TIMEOUT = 15;
    private final int MILLISECOND = 1000;

    public static final int keepAliveType = 0;
    public static final int viewerSyncType = 1;
    private ProgressDialog mProgressDialog;
    Handler mHandler;
    private Thread thread;
    private Queue<String> mConnectQ;
    private int mType = -1;
    private String mTypeStr = "";
    private PowerManager.WakeLock mWakeLock;
    private ClearMsgThread clearMsgThread;

    public ClearMsgTask(Queue<String> connectQ, int type, ProgressDialog progressDialog) {
        this.mConnectQ = connectQ;
        this.mType = type;
        // Only keepAliveType selects "keepalive"; any other value, such as viewerSyncType or an
        // unknown 5, selects "viewersync".
        if(type == keepAliveType) {
            mTypeStr = KEEP_ALIVE_TYPE;
        } else {
            mTypeStr = VIEWER_SYNC_TYPE;
        }
        this.mProgressDialog = progressDialog;
        this.mProgressDialog.setMessage(MainApplication.getContext().getResources().getString(R.string.IDS_LOADING));
    }

    /**
     * Blocks the calling thread for at most 15000 ms (15 × 1000). The message is sent in finally,
     * so results are reported even after a timeout or an interrupted join, read from the worker as
     * it stands at that point.
     */
    public void startTask() {

        clearMsgThread = new ClearMsgThread(mConnectQ, mTypeStr);
        thread = new Thread(clearMsgThread);
        thread.setName("ClearMsgThread");
        thread.start();

        try {
            thread.join(MILLISECOND * CLEAR_MSG_TIMEOUT);
        } catch(InterruptedException e) {
            e.printStackTrace();
        } finally {
            if(mHandler != null) {
                Message msg = new Message();
                msg.what = MessageCodeDefine.CLEAR_MESSAGE_DONE;
                msg.obj = clearMsgThread.getResults();
                mHandler.sendMessage(msg);
            }
            // Force terminate
            thread.interrupt();
            clearMsgThread = null;
        }
    }

    @Override
    protected String doInBackground(Handler... params) {
        Thread.currentThread().setName("ClearMsgTask");
        this.mHandler = params[0];

        this.startTask();

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // Held from before the background work starts until onPostExecute releases it, so the CPU
        // stays awake through the wait of up to 15 seconds.
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if(mProgressDialog != null)
        {
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
    }

    public void cancelAllRequest() {
        // Matches by type only, so every ClearMsgRequest in the shared queue is cancelled,
        // including ones this task did not start.
        MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if(request instanceof ClearMsgRequest) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
}
