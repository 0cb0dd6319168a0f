/*
 * Runs a GuiChksumThread on a worker thread, waits up to 15 seconds for it, then sends
 * GUI_CHECKSUM_DONE with the worker's results to the Handler passed to execute. startTask's
 * finally block signals, reports and interrupts the worker, so onPostExecute only releases the
 * partial wake lock taken in onPreExecute. cancelThread and cancelAllRequest let a caller stop the
 * worker and drop queued GuiChksumRequest entries.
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
import com.obterel.vk6000.NetworkModule.HTTP.GuiChksumRequest;
import com.obterel.vk6000.NetworkModule.HTTP.GuiChksumThread;
import com.obterel.vk6000.R;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class GuiChksumTask extends AsyncTask<Handler, Integer, String> {

    private int mQIdx = 0;
    private PowerManager.WakeLock mWakeLock;
    private Queue<String> mConnectQ;
    /**
     * Passed with the connect queue to the GuiChksumThread constructor.
     */
    private String mViewerName;
    private GuiChksumThread guiChksumThread;
    private Thread thread;

    private ProgressDialog mProgressDialog;

    Handler mHandler;

    /**
     * 15 * 1000 gives a 15000 ms join, with no extension for weak Wi-Fi.
     */
    private final int CHECKSUM_TIMEOUT = 15;
    private final int MILLISECOND = 1000;


    public GuiChksumTask(String name, Queue<String> connectQ, ProgressDialog pDialog){

        mViewerName = name;
        mConnectQ = connectQ;
        mProgressDialog = pDialog;
        if(mProgressDialog != null)
            mProgressDialog.setMessage(MainApplication.getContext().getResources().getString(R.string.IDS_LOADING));
    }

    public void startTask(){

        final GuiChksumThread chksumThread = new GuiChksumThread(mConnectQ, mViewerName);
        final Thread worker = new Thread(chksumThread);
        // Set before start so cancelThread can reach the worker while the join blocks.
        guiChksumThread = chksumThread;
        thread = worker;
        worker.setName("GuiChksumThread");
        worker.start();

        Message msg;
        try {
           // A timed join returns when the worker ends or after 15000 ms; it does not stop the
           // worker.
           worker.join(CHECKSUM_TIMEOUT * MILLISECOND);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            // Set whether the join ended by completion, timeout or interrupt.
            chksumThread.bTerminate = true;
            // Without a Handler the results are dropped, but the worker is still interrupted
            // below.
            if(mHandler != null){
                msg = new Message();
                msg.what = MessageCodeDefine.GUI_CHECKSUM_DONE;
                // Holds whatever getResults returns at this moment, read after the stop flag is
                // set.
                msg.obj = chksumThread.getResults();
                mHandler.sendMessage(msg);
            }
            // Interrupts after the message is sent, through the local reference, so a cancelThread
            // that nulled the field does not skip this step.
            worker.interrupt();
            guiChksumThread = null;
        }
    }

    @Override
    protected String doInBackground(Handler... params) {
        Thread.currentThread().setName("GuiChksumTask");

        // execute needs at least one argument, or params[0] throws.
        mHandler = params[0];

        startTask();

        return null ;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running through the blocking join; onPostExecute or
        // onCancelled releases it.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Switch the dialog to determinate progress and show the value
        if(mProgressDialog != null){
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            // progress[0] is read as a value out of a maximum of 100.
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
    }

    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }

    public void cancelAllRequest(){
        // Matches every GuiChksumRequest in the shared application queue, not only requests from
        // this task.
        MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if(request instanceof GuiChksumRequest)
                    return true;
                else
                    return false;
            }
        });
    }

    /**
     * Can be called from another thread. If it runs during the join, the finally block still
     * uses its own references to the worker.
     */
    public void cancelThread(){
        if(thread != null){
            thread.interrupt();
            thread = null;
        }

        if(guiChksumThread != null){
            // Asks the worker to stop; nulling the field makes a second call do nothing.
            guiChksumThread.bTerminate = true;
            guiChksumThread = null;
        }
    }
}
