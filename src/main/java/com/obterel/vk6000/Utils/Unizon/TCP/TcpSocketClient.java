/*
 * Pairs a connection's ConnectedClientInfo with the folder path for its temporary files. It stores
 * the given reference without copying, so changes made through getClientInfo act on the same state
 * object the caller holds.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

public class TcpSocketClient {
    private ConnectedClientInfo clientInfo;
    private String tempFolderPath;

    public ConnectedClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ConnectedClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public String getTempFolderPath() {
        return tempFolderPath;
    }

    public void setTempFolderPath(String tempFolderPath) {
        this.tempFolderPath = tempFolderPath;
    }

    public TcpSocketClient(String tempFolderPath, ConnectedClientInfo clientInfo) {
        this.tempFolderPath = tempFolderPath;
        this.clientInfo = clientInfo;
    }
}
