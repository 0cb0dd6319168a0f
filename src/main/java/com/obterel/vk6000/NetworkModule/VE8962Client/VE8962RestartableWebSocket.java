/*
 * Wraps a VE8962WebSocket and builds a new VE8962WebSocketImpl each time its RestartController
 * calls shouldStart, using the stored config. The inner socket reports to this object. An open is
 * passed on as Started and a close as Error, which drives the next restart, while images go
 * straight to the outer listener. The outer listener sees websocketOnOpen only for the first open
 * and websocketOnClosed only from stop().
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.CustomOkHttpClient;
import com.obterel.vk6000.NetworkModule.common.RestartController;
import com.obterel.vk6000.NetworkModule.common.taskQueue.DefaultThreadTaskQueueFactory;
import com.obterel.vk6000.NetworkModule.common.taskQueue.TaskQueueFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;

public class VE8962RestartableWebSocket
        implements VE8962WebSocket, VE8962WebSocket.Listener, RestartController.Delegate {

    /**
     * This flag is never reset, so opens after a restart are not reported to the listener.
     */
    private boolean firstWebSocketHandled = false;
    static String TAG = "VE8962RestartableWebSocket";
    VE8962WebSocket ve8962WebSocket;
    VE8962WebSocket.Listener listener;
    VE8962WebSocketConfig config;
    OkHttpClient client;
    RestartController restartController;

    private VE8962RestartableWebSocket() {
    }

    static VE8962RestartableWebSocket create() {
        return create(new DefaultThreadTaskQueueFactory());
    }

    static VE8962RestartableWebSocket create(final TaskQueueFactory taskQueueFactory) {
        VE8962RestartableWebSocket restartableWebSocket = new VE8962RestartableWebSocket();
        restartableWebSocket.restartController = RestartController.create(restartableWebSocket, 500, 500, taskQueueFactory);
        try {
            // A failure to build the client is ignored, which leaves client null for every socket
            // that shouldStart creates.
            restartableWebSocket.client = CustomOkHttpClient.create();
        } catch (NoSuchAlgorithmException | KeyManagementException ignored) {
        }
        return restartableWebSocket;
    }

    @Override
    public void start(VE8962WebSocketConfig config) {
        Log.d(TAG, "start");
        this.config = config;
        restartController.enable();
    }

    @Override
    public void updateWebSocketConfig(final VE8962WebSocketConfig config) {
        Log.d(TAG, "updateWebSocketConfig");
        // The config is stored as well as passed on, so sockets built by later restarts start with
        // the newest config.
        this.config = config;
        if (ve8962WebSocket != null) {
            ve8962WebSocket.updateWebSocketConfig(config);
        }
    }

    @Override
    public VE8962WebSocketConfig getConfig() {
        Log.d(TAG, "getConfig()");
        // Reads the current inner socket, which exists only after shouldStart has run.
        return ve8962WebSocket.getConfig();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop()");
        if (ve8962WebSocket != null) {
            ve8962WebSocket.stop();
        }
        // The listener is told of the close here, and then the RestartController is destroyed
        // rather than disabled.
        listener.websocketOnClosed();
        restartController.destroy();
    }

    @Override
    public void setListener(VE8962WebSocket.Listener listener) {
        Log.d(TAG, "setListener()");
        // Must be called before start, because the forwarding callbacks and stop use listener
        // without a null check.
        this.listener = listener;
    }

    @Override
    public void websocketOnImage(final String videoOutputId, final byte[] imageBytes) {
        listener.websocketOnImage(videoOutputId, imageBytes);
    }

    @Override
    public void websocketOnOpen() {
        Log.d(TAG, "websocketOnOpen()");
        restartController.handleTargetEvent(RestartController.TargetEvent.Started);

        if (!firstWebSocketHandled) {
            firstWebSocketHandled = true;
            listener.websocketOnOpen();
        }
    }

    @Override
    public void websocketOnClosed() {
        Log.d(TAG, "websocketOnClosed()");
        // A close of the inner socket is reported as Error, not Stopped, so each drop goes through
        // the restart path.
        restartController.handleTargetEvent(RestartController.TargetEvent.Error);
    }

    /*
     * RestartController.Delegate
     */

    @Override
    public void shouldStart() {
        Log.d(TAG, "shouldStart()");
        ve8962WebSocket = new VE8962WebSocketImpl(client);
        ve8962WebSocket.setListener(this);
        ve8962WebSocket.start(config);
    }

    @Override
    public void shouldStop() {
        Log.d(TAG, "shouldStop()");
        ve8962WebSocket.stop();
    }
}
