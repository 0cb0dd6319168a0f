package com.obterel.vk6000.Utils.Unizon;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts TCP connections on port 13346 on the AsyncTask background thread until stop() closes the
 * server socket.
 */
public class RBSTCPServer extends AsyncTask<Void, String, Void> {
    private static final int SERVER_PORT = 13346;

    private volatile ServerSocket serverSocket;

    @Override
    protected Void doInBackground(Void... voids) {
        try (ServerSocket serverSocket = new ServerSocket(SERVER_PORT)) {
            // Kept in the field so that stop(), called from another thread, can close it. Because
            // the field is volatile, that thread sees the assignment.
            this.serverSocket = serverSocket;
            // Run indefinitely, waiting for incoming connections
            publishProgress("TCP Server is running on port " + SERVER_PORT);
            while (true) {
                // Accept an incoming connection
                Socket socket = serverSocket.accept();
                publishProgress("Client connected: " + socket.getInetAddress());
                // Each client is served on its own thread, so the loop goes back to accept
                new Thread(new ClientHandler(socket)).start();
            }
        } catch (IOException e) {
            // stop() closes the server socket, which ends accept() with an exception
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Does nothing if the server socket has not been created yet.
     */
    public void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Runs on the main thread, and only the first published string is logged.
        Log.e("Unizon",values[0]);
    }
}
