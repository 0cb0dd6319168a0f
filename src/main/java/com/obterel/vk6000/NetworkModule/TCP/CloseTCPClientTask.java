/*
 * Runs closeConnection of the first TCPClient passed to execute on a background thread; any
 * further arguments are ignored, and nothing is reported back.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import android.os.AsyncTask;

public class CloseTCPClientTask extends AsyncTask<TCPClient, Integer, String> {

    TCPClient tcpClient;

    @Override
    protected String doInBackground(TCPClient... tcpClients) {

        tcpClient = tcpClients[0];
        tcpClient.closeConnection();
        return null;
    }
}
