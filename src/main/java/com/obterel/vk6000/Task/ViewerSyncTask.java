/*
 * Runs a ViewerSyncThread over a queue of strings and an ObjectBook on its own worker thread, then
 * hands the results to a Handler. doInBackground waits up to 15 seconds for the worker.
 * onPreExecute takes a partial wake lock so the CPU stays awake during the wait, and onPostExecute
 * or onCancelled releases it. Once the join returns, whether by completion, timeout or interrupt,
 * bTerminate is set. onPostExecute then sends VIEWER_SYNC_DONE with getResults() as obj.
 * cancelAllThread and cancelAllRequest let callers stop the worker and drop queued
 * ViewerSyncRequest objects from the shared Volley queue.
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
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.NetworkModule.HTTP.ViewerSyncRequest;
import com.obterel.vk6000.NetworkModule.HTTP.ViewerSyncThread;
import com.obterel.vk6000.R;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class ViewerSyncTask extends AsyncTask<Handler, Integer, String> {

    Handler mHandler;
    private Thread thread;

    private ViewerSyncThread viewerSyncThread;
    private ObjectBook mObjBook;
    /**
     * In seconds. Multiplied by MILLISECOND it gives join(15000).
     */
    private final int VIEWER_SYNC_TIMEOUT = 15;
    private final int MILLISECOND = 1000;
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;

    private Queue<String> mConnectQ;


    /**
     * progressDialog must be non-null here because its message is set immediately, even though
     * onProgressUpdate checks for null.
     */
    public ViewerSyncTask(Queue<String> connectQ,ObjectBook mBook,ProgressDialog progressDialog) {
        mConnectQ = connectQ;
        mProgressDialog = progressDialog;
        mObjBook = mBook;
        mProgressDialog.setMessage(MainApplication.getContext().getResources().getString(R.string.IDS_LOADING));
    }

    /**
     * Blocks the calling thread, normally the AsyncTask worker, for up to 15 seconds. The fields
     * are set before start so cancelAllThread can reach the thread meanwhile.
     */
    public void startTask() {

        final ViewerSyncThread syncThread = new ViewerSyncThread(mConnectQ, mObjBook);
        final Thread worker = new Thread(syncThread);
        viewerSyncThread = syncThread;
        thread = worker;
        worker.setName("ViewerSyncThread");
        worker.start();
        try {
            worker.join(VIEWER_SYNC_TIMEOUT * MILLISECOND);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            /* signal the sync thread to stop */
            syncThread.bTerminate = true;
        }
    }

    @Override
    protected String doInBackground(Handler... params) {
        String result = null;
        Thread.currentThread().setName("ViewerSyncTask");

        // The Handler given to execute(). If it is null, onPostExecute sends nothing.
        mHandler = params[0];

        startTask();

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager powerManager = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                this.getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (mProgressDialog != null) {
            // Switches the dialog to a determinate bar from 0 to 100 and shows the first progress
            // value.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }
    }

    public void cancelAllThread() {

        // Interrupts the worker and sets the terminate flag, then clears both references.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        if (viewerSyncThread != null) {
            viewerSyncThread.bTerminate = true;
            viewerSyncThread = null;
        }
    }

    @Override
    protected void onPostExecute(String result) {

        // Matches the acquire in onPreExecute. When the task is cancelled, AsyncTask calls
        // onCancelled instead, which does the release.
        mWakeLock.release();

        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MessageCodeDefine.VIEWER_SYNC_DONE;
            // Read after the join, which may have ended by timeout while the worker was still
            // running.
            msg.obj = viewerSyncThread.getResults();
            mHandler.sendMessage(msg);
        }

        thread.interrupt();
        viewerSyncThread = null;
    }

    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }

    public void cancelAllRequest() {


        // Cancels only queued requests that are ViewerSyncRequest instances. Other requests on the
        // shared queue, such as license uploads, stay queued.
        MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if (request instanceof ViewerSyncRequest) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
}
