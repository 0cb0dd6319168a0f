/*
 * Callback contract through which socket code reports incoming bytes, connections opening and
 * closing, and errors, naming the source by server port or connection id.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

import java.net.InetSocketAddress;
import java.net.Socket;

public interface OnDataReceivedListener {
    void onData(Integer serverPort, byte[] data, Socket sock);
    void onConnection(Integer serverPort, Integer connectionId, InetSocketAddress remoteAddress);
    void onClose(Integer connectionId, String reason);
    void onConnect(Integer serverPort, String ip, int port);
    void onError(Integer serverPort, String error);
}
