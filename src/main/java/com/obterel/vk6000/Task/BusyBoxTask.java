/*
 * Shows a progress dialog with the busy message, then waits on a background thread for up to ten
 * seconds for bBusyCleared to become true. doInBackground starts a spinning thread and joins it
 * with a timeout. onPostExecute closes the dialog and reports BUSY_WAIT_DONE or BUSY_WAIT_FAIL to
 * the Handler passed to execute, based on the flag's value at that moment.
 */
package com.obterel.vk6000.Task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class BusyBoxTask extends AsyncTask<Handler, Integer, String> {

    /**
     * Timeout in seconds; doInBackground multiplies it by MILLISECOND to get the join time in
     * milliseconds.
     */
    public static final int box_busy_timeout = 10;
    private final int MILLISECOND = 1000;
    private ProgressDialog mProgressDialog;
    Handler mHandler;
    Thread mBoxBusyThread;

    /**
     * Set to true by other code to end the wait early. It is read again in onPostExecute, so a set
     * that lands after the timeout but before that callback still reports done.
     */
    public volatile boolean bBusyCleared = false;

    public BusyBoxTask(ProgressDialog progressDialog)
    {
        this.mProgressDialog = progressDialog;
        String busyStr = MainApplication.getContext().getResources().getString(R.string.IDALERT_RUN_BUSY);
        this.mProgressDialog.setMessage(busyStr);

        MainApplication.appendLogWithId(busyStr, "10001006");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.mProgressDialog.show();
    }

    @Override
    protected String doInBackground(Handler... params) {
        Thread.currentThread().setName("BusyBoxTask");
        this.mHandler = params[0];

        // Spin until the busy state is cleared from outside
        mBoxBusyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // bBusyCleared is volatile, so a write from another thread is seen here; the
                // loop also ends when this thread is interrupted.
                while (!bBusyCleared && !Thread.currentThread().isInterrupted())
                {

                }
            }
        });

        mBoxBusyThread.start();
        try {
            // Waits at most 10 s (1000 ms × 10), then stops the spinning thread.
            mBoxBusyThread.join(MILLISECOND * box_busy_timeout);
            // Runs on both paths. After an early clear the thread has already ended; after a
            // timeout the interrupt makes the loop condition false, so the thread exits.
            mBoxBusyThread.interrupt();
        } catch(InterruptedException e) {
            mBoxBusyThread.interrupt();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        this.mProgressDialog.dismiss();

        if(this.mHandler != null) {
            Message msg = new Message();

            if(bBusyCleared)
                msg.what = MessageCodeDefine.BUSY_WAIT_DONE;
            else
                msg.what = MessageCodeDefine.BUSY_WAIT_FAIL;

            this.mHandler.sendMessage(msg);
        }

        mBoxBusyThread = null;
    }
}
