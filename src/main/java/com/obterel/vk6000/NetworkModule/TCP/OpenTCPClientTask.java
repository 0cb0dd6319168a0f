/*
 * Opens a TCPClient's connections on a background thread, then posts OPEN_TCP_DONE to the handler
 * that was given to execute.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;

import java.util.ArrayList;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class OpenTCPClientTask extends AsyncTask<Handler, Integer, String> {

    private Handler mHandler;
    private ArrayList<CGIResult> mResults = new ArrayList<CGIResult>();
    private TCPClient tcpClient;
    private int mFlowType;

    public OpenTCPClientTask(TCPClient tcpClient, int flowType) {
        this.tcpClient = tcpClient;
        mFlowType = flowType;
    }

    @Override
    protected String doInBackground(Handler... handlers) {
        mHandler = handlers[0];
        // openConnection reports each IP that fails through the client's own handler, so this
        // task's message only marks that the attempt has finished.
        tcpClient.openConnection();
        return null;
    }

    @Override
    protected void onPostExecute(String str) {

        // With a null handler no completion message is sent; the list sent is this task's mResults
        // field.
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MessageCodeDefine.OPEN_TCP_DONE;
            msg.obj = mResults;
            mHandler.sendMessage(msg);
        }
    }

}
