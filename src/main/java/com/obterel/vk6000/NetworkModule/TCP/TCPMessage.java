package com.obterel.vk6000.NetworkModule.TCP;

/**
 * One packet to or from a box over TCP: received (data type 0) or to send (0x80 or the command
 * type). encryptType 1 scrambles with the box key table, 2 sends it as it is.
 */
public class TCPMessage {
    private final String ip;
    private final byte[] buffer;
    private final int dataType;
    private final int recvLength;
    private final int encryptType;

    public TCPMessage(String ip, byte[] buffer, int dataType, int length, int encryptType) {
        this.ip = ip;
        this.buffer = buffer;
        this.dataType = dataType;
        this.recvLength = length;
        this.encryptType = encryptType;
    }

    public String getIp() {
        return ip;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getDataType() {
        return dataType;
    }

    public int getRecvLength() {
        return recvLength;
    }

    public int getEncryptType() {
        return encryptType;
    }
}
