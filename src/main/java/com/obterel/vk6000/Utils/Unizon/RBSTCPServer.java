package com.obterel.vk6000.Utils.Unizon;

import android.os.AsyncTask;
import android.util.Log;

import com.obterel.vk6000.Module.ScrambleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class RBSTCPServer extends AsyncTask<Void, String, Void> {
    private static final int SERVER_PORT = 13346;

    @Override
    protected Void doInBackground(Void... voids) {
        try (ServerSocket serverSocket = new ServerSocket(SERVER_PORT)) {
            // Run indefinitely, waiting for incoming connections
            publishProgress("TCP Server is running on port " + SERVER_PORT);
            while (true) {
                // Accept an incoming connection
                Socket socket = serverSocket.accept();
                publishProgress("Client connected: " + socket.getInetAddress());

                try {
                    // Get an input stream from the socket
                    InputStream inputStream = socket.getInputStream();

                    // Read the input stream into a buffer
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        String receivedData = new String(buffer, 0, bytesRead);
                        // decrypt a fixed test buffer and log the result
                        byte[] en = new byte[]{(byte) 156, (byte) 231, 62, (byte) 169, (byte) 185, 125, (byte) 208, (byte) 212, (byte) 219, 90, (byte) 169, 12, (byte) 217, (byte) 175, 57, 89, 48, 49};
                        byte[] key = "KEY_PLACEHOLDER_".getBytes();
                        int keyLen = key.length;
                        int mode = 1;
                        byte[] temp = ScrambleWrapper.getInstance().DecryptByBufWithKey(en, en.length,key,keyLen,mode);
                        String deCode = new String(temp, 0, temp.length,"UTF-8");
                        Log.e("Unizon",deCode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    publishProgress("Client disconnected: " + socket.getInetAddress());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Log.e("Unizon",values[0]);
    }
}
