/*
 * Runs a GetInfoThread on a worker thread of its own, waits for it for a bounded time from the
 * AsyncTask background thread, and then reports what the worker collected to the Handler passed to
 * execute. onPreExecute takes a partial wake lock, and onPostExecute or onCancelled releases it.
 * doInBackground must store the Handler before it calls startTask, because startTask sends its
 * GET_INFO_DONE message only when a Handler is set. Callers can use cancelThread to stop the
 * worker and cancelAllRequest to drop queued GetInfoRequest entries.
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
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.NetworkModule.HTTP.GetInfoRequest;
import com.obterel.vk6000.NetworkModule.HTTP.GetInfoThread;
import com.obterel.vk6000.R;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class GetInfoTask extends AsyncTask<Handler, Integer, String> {

    /**
     * Passed unchanged to the GetInfoThread constructor; this class never branches on it.
     */
    public static enum Type
    {
        AUTO_SEARCH,
        IP_MANAGE,
        CONNECT;
    }

    /**
     * Index used twice: ControlBoxBook.clearAllItem clears with it, and the GetInfoThread
     * constructor receives it.
     */
    private int mQIdx = 0;
    private PowerManager.WakeLock mWakeLock;
    private Queue<String> mGetInfoQ;
    /**
     * This field and thread hold the running worker, so cancelThread can reach it from another
     * thread.
     */
    private GetInfoThread getInfoThread;
    private Type mType = Type.AUTO_SEARCH;
    private Thread thread;
    private ProgressDialog mProgressDialog;
    /**
     * Copied unchanged into arg1 of the GET_INFO_DONE message.
     */
    private int isDownloadGetInfo;

    /**
     * Set in doInBackground from the first execute argument; when null, startTask sends no
     * message.
     */
    Handler mHandler;
    /**
     * Base wait in seconds; 7 * 1000 gives a 7000 ms join, doubled to 14000 ms on weak Wi-Fi.
     */
    private final int GET_INFO_TIMEOUT = 7;
    private final int MILLISECOND = 1000;

    public GetInfoTask(Queue<String> ipQueue, int idx, Type type, ProgressDialog pDialog){
        mGetInfoQ = ipQueue;
        mQIdx = idx;
        mType = type;

        mProgressDialog = pDialog;
        if(mProgressDialog != null)
            mProgressDialog.setMessage(MainApplication.getContext().getResources().getString(R.string.IDS_LOADING));

        this.isDownloadGetInfo = isDownloadGetInfo;
    }

    public GetInfoTask(Queue<String> ipQueue, int idx, Type type, ProgressDialog pDialog, int isDownloadGetInfo){
        mGetInfoQ = ipQueue;
        mQIdx = idx;
        mType = type;

        mProgressDialog = pDialog;
        if(mProgressDialog != null)
            mProgressDialog.setMessage(MainApplication.getContext().getResources().getString(R.string.IDS_LOADING));

        this.isDownloadGetInfo = isDownloadGetInfo;
    }

    public void cancelThread(){
        if(thread != null){
            thread.interrupt();
            thread = null;
        }

        if(getInfoThread != null){
            getInfoThread.bTerminate = true;
            getInfoThread = null;
        }
    }
    /**
     * Blocks the calling thread until the worker ends or the timeout passes, and returns the same
     * results object it sends as msg.obj.
     */
    public Object startTask() {

        // Runs before the worker starts, so the entries for mQIdx are cleared ahead of any work by
        // the new thread.
        ControlBoxBook.getInstance().clearAllItem(mQIdx);
        final GetInfoThread infoThread = new GetInfoThread(mGetInfoQ,mQIdx,mType);
        final Thread worker = new Thread(infoThread);
        // The fields are set before start so cancelThread can reach the worker; the finally block
        // uses the final locals, so it still works if cancelThread nulls the fields during the
        // join.
        getInfoThread = infoThread;
        thread = worker;
        worker.setName("GetInfoThread");
        worker.start();

        Message msg;

        try {
            // Weak Wi-Fi doubles the wait for the info thread
            int cnt = 1;
            if(MainApplication.isWeakWifi()){
                cnt = 2;
                Log.d("VK", "WEAK WIFI");
            }
            // A timed join returns when the worker ends or the wait elapses, whichever comes
            // first; it does not stop the worker.
            worker.join(cnt * GET_INFO_TIMEOUT * MILLISECOND);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            // Set whether the join ended by completion, by timeout or by interrupt.
            infoThread.bTerminate = true;
            if (mHandler != null) {
                msg = new Message();
                msg.what = MessageCodeDefine.GET_INFO_DONE;
                // removeOfflineBox runs before getResults is read for obj, so obj holds the
                // results as they stand after that call.
                msg.arg2 = infoThread.removeOfflineBox();
                msg.obj = infoThread.getResults();
                msg.arg1 = isDownloadGetInfo;

                // Both branches send the same message; only an empty result list also calls
                // setWeakWifi(false) first.
                if (infoThread.getResults().isEmpty()) {
                    MainApplication.setWeakWifi(false);
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendMessage(msg);
                }
            }
        }

        return infoThread.getResults();

    }
    @Override
    protected String doInBackground(Handler... params) {
        Thread.currentThread().setName("GetInfoTask");
        // execute needs at least one argument, or params[0] throws ArrayIndexOutOfBoundsException.
        mHandler = params[0];
        startTask();
        return null ;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the blocking join. It is released in
        // onPostExecute, or in onCancelled.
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
        // Interrupts the worker, which can still be running after a timed-out join.
        thread.interrupt();
        getInfoThread = null;
    }

    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }

    public void cancelAllRequest() {
        // The filter matches every GetInfoRequest in the shared application queue, including
        // requests from other instances.
        MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if(request instanceof GetInfoRequest)
                    return true;
                else
                    return false;
            }
        });
    }
}
