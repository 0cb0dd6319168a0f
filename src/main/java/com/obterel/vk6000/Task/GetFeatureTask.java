/*
 * Fetches features by running a GetFeatureThread over a queue on its own thread, waiting for it up
 * to a time limit inside an AsyncTask's background step. doInBackground stores the handler and
 * calls startTask, which joins the worker, sets its termination flag and posts its results to the
 * handler as GET_FEATURE_DONE. onPreExecute takes a partial wake lock, and onPostExecute releases
 * it and interrupts the worker.
 */
package com.obterel.vk6000.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.NetworkModule.HTTP.GetFeatureThread;
import com.obterel.vk6000.R;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class GetFeatureTask extends AsyncTask<Handler, Integer, String> {

    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;
    private Queue<String> mGetFeatureQ;
    private Thread thread;
    /**
     * Set in doInBackground from the first execute argument; startTask sends no message while it
     * is null.
     */
    Handler mHandler;
    private GetFeatureThread getFeatureThread;

    private final int GET_FEATURE_TIMEOUT = 5;
    private final int MILLISECOND = 1000;

    public GetFeatureTask(Queue<String> getFeatureQ, ProgressDialog progressDialog){
        mGetFeatureQ = getFeatureQ;
        mProgressDialog = progressDialog;
        if(mProgressDialog != null) {
            String loading = MainApplication.getContext().getResources().getString(R.string.IDS_LOADING);
            mProgressDialog.setMessage(loading);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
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

        getFeatureThread = null;
    }

    /**
     * Blocks the caller while it waits for the worker, then returns the worker's results, which
     * are also sent in the handler message.
     */
    public Object startTask(){

        getFeatureThread = new GetFeatureThread(mGetFeatureQ);
        thread = new Thread(getFeatureThread);
        thread.setName("GetFeatureThread");
        thread.start();
        try {
            // 5 * 1000 = 5000 ms, doubled to 10000 ms on weak Wi-Fi; unlike GetExtStatusTask, this
            // method never clears the weak Wi-Fi flag.
            int timeout = GET_FEATURE_TIMEOUT * MILLISECOND;
            if(MainApplication.isWeakWifi()){
                timeout *= 2;
                Log.d("VK", "WEAK WIFI");
            }
            thread.join(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally{
            // Runs whether join finished, timed out or was interrupted, so the worker always gets
            // the stop flag and a set handler always gets a message.
            getFeatureThread.bTerminate = true;
            if(mHandler != null){
                Message message = new Message();
                message.what = MessageCodeDefine.GET_FEATURE_DONE;
                message.obj = getFeatureThread.getResults();
                mHandler.sendMessage(message);
            }
        }
        return getFeatureThread.getResults();
    }

    @Override
    protected String doInBackground(Handler... handlers) {
        Thread.currentThread().setName("GetFeatureTask");
        mHandler = handlers[0];
        startTask();
        return null;
    }
}
