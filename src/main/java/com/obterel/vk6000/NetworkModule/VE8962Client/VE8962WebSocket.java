/*
 * Contract for the image websocket: the session creates it through Factory, sets the Listener,
 * calls start(config), replaces the config after each poll and calls stop.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

interface VE8962WebSocket {
    interface Factory {
        VE8962WebSocket create();
    }
    interface Listener {
        void websocketOnImage(String internalTxId, byte[] bytes);
        void websocketOnOpen();
        void websocketOnClosed();
    }

    void setListener(Listener listener);
    void start(VE8962WebSocketConfig config);
    void updateWebSocketConfig(VE8962WebSocketConfig newConfig);
    VE8962WebSocketConfig getConfig();
    void stop();
}
