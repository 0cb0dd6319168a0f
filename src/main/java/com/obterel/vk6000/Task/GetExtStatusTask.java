/*
 * Gathers extended status by running a GetExtStatusThread over a queue on a separate thread,
 * waiting for it up to a time limit inside an AsyncTask's background step. doInBackground stores
 * the handler and then calls startTask. startTask joins the worker, sets its termination flag and
 * posts its results to the handler as GET_EXT_STATUS_DONE. A wake lock taken in onPreExecute is
 * released in onPostExecute or onCancelled, and cancelAllThread and cancelAllRequest let callers
 * stop the worker and its Volley requests.
 */
package com.obterel.vk6000.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.NetworkModule.HTTP.GetExtStatusRequest;
import com.obterel.vk6000.NetworkModule.HTTP.GetExtStatusThread;
import com.obterel.vk6000.R;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class GetExtStatusTask extends AsyncTask<Handler, Integer, String> {

    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;
    private Queue<String> mGetInfoQ;
    private Thread thread;
    /**
     * Set from the first execute argument in doInBackground; while it is null, startTask sends no
     * message.
     */
    Handler mHandler;
    private GetExtStatusThread getExtStatusThread;

    /**
     * Timeout in seconds, multiplied by MILLISECOND before it is passed to join.
     */
    private final int GET_EXT_STATUS_TIMEOUT = 5;
    private final int MILLISECOND = 1000;

    public GetExtStatusTask(Queue<String> getInfoQ, ProgressDialog progressDialog){
        mGetInfoQ = getInfoQ;
        mProgressDialog = progressDialog;
        if(mProgressDialog != null) {
            String msg = MainApplication.getContext().getResources().getString(R.string.IDS_LOADING);
            mProgressDialog.setMessage(msg);
        }
    }

    /**
     * Blocks the calling thread until the worker ends or the timeout passes; doInBackground calls
     * it on the background thread.
     */
    public Object startTask(){

        final GetExtStatusThread statusThread = new GetExtStatusThread(mGetInfoQ);
        final Thread worker = new Thread(statusThread);
        getExtStatusThread = statusThread;
        thread = worker;
        worker.setName("GetExtStatusThread");
        worker.start();
        try {
            // 5 * 1000 = 5000 ms, or 10000 ms when MainApplication reports weak Wi-Fi.
            int timeout = GET_EXT_STATUS_TIMEOUT * MILLISECOND;
            if(MainApplication.isWeakWifi()){
                timeout *= 2;
                Log.d("VK", "WEAK WIFI");
            }
            // Returns when the worker ends or the timeout passes, whichever comes first; the
            // results are read in either case.
            worker.join(timeout);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs after a normal end, a timeout or an interruption, so the worker always gets the
            // stop flag and a set handler always gets the results.
            statusThread.bTerminate = true;
            if(mHandler != null){
                Message message = new Message();
                message.what = MessageCodeDefine.GET_EXT_STATUS_DONE;
                message.obj = statusThread.getResults();
                // An empty result clears the weak Wi-Fi flag that was read at the start of this
                // method.
                if(statusThread.getResults().isEmpty()){
                    MainApplication.setWeakWifi(false);
                }
                mHandler.sendMessage(message);
            }
        }

        return statusThread.getResults();
    }

    @Override
    protected String doInBackground(Handler... handlers) {
        Thread.currentThread().setName("GetExtStatusTask");
        mHandler = handlers[0];
        startTask();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(mProgressDialog != null) {
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        // Interrupts the worker, which may still be running if join timed out.
        thread.interrupt();

        getExtStatusThread = null;
    }

    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }

    /**
     * Sets the stop flag and interrupts the worker, then drops both references, so a repeat call
     * does nothing.
     */
    public void cancelAllThread(){
        if(getExtStatusThread != null){
            getExtStatusThread.bTerminate = true;
            getExtStatusThread = null;
        }

        if(thread != null){
            thread.interrupt();
            thread = null;
        }

    }
    /**
     * Cancels every request in the shared Volley queue that is a GetExtStatusRequest and leaves
     * all other requests queued.
     */
    public void cancelAllRequest(){
        RequestQueue mRequestQueue = MainApplication.getRequestQueue();
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if(request instanceof GetExtStatusRequest){
                    return true;
                }
                return false;
            }
        });
    }
}
