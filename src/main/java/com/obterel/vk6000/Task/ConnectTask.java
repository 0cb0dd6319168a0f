/*
 * Runs a ConnectThread, built from the address queue and a checksum path, on a worker thread for
 * up to five seconds under a partial wake lock. doInBackground stores the Handler and calls
 * startTask, which joins the worker with the timeout and then sets its bTerminate flag.
 * onPostExecute releases the lock, sets the flag again, sends CONNECT_DONE with the thread's
 * results and interrupts the worker. cancelAllRequest drops every ConnectRequest from the app's
 * Volley queue.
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
import com.obterel.vk6000.NetworkModule.HTTP.ConnectRequest;
import com.obterel.vk6000.NetworkModule.HTTP.ConnectThread;
import com.obterel.vk6000.R;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class ConnectTask extends AsyncTask<Handler, Integer, String> {
    private Queue<String> mConnectQ;
    private String mHwChksumPath;

    private ProgressDialog mProgressDialog;
    private final int CONNECT_TIMEOUT = 5;
    private final int MILLISECOND = 1000;
    private PowerManager.WakeLock mWakeLock;
    private ConnectThread connectThread;
    private Thread thread;
    Handler mHandler;

    public ConnectTask(Queue<String> connectQ, String hwChksumPath, ProgressDialog progressDialog) {
        this.mConnectQ = connectQ;
        this.mHwChksumPath = hwChksumPath;
        this.mProgressDialog = progressDialog;
        this.mProgressDialog.setMessage(MainApplication.getContext().getResources().getString(R.string.IDS_LOADING));
    }

    public void startTask() {

        connectThread = new ConnectThread(mConnectQ, mHwChksumPath);
        thread = new Thread(connectThread);
        thread.setName("ConnectThread");
        thread.start();

        try {
            // Waits at most 5000 ms (5 × 1000). The finally block sets bTerminate whether the
            // worker finished, timed out or the join was interrupted.
            thread.join(MILLISECOND * CONNECT_TIMEOUT);
        } catch(InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Force terminate
            connectThread.bTerminate = true;
        }
    }

    @Override
    protected String doInBackground(Handler... params) {
        Thread.currentThread().setName("ConnectTask");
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

        // Results are read on the main thread after bTerminate is set and before the interrupt, so
        // the Handler receives what the worker held when the wait ended.
        connectThread.bTerminate = true;

        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MessageCodeDefine.CONNECT_DONE;
            msg.obj = connectThread.getResults();
            mHandler.sendMessage(msg);
        }

        // thread and connectThread are set only by startTask, so this callback relies on startTask
        // having run in doInBackground first.
        thread.interrupt();
        connectThread = null;
    }

    public void cancelAllRequest() {
        MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if(request instanceof ConnectRequest) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

}
