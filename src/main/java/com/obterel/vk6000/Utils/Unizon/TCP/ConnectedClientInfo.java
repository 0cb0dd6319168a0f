/*
 * Holds the packet reassembly state for one remote connection: the current phase, the header bytes
 * gathered so far, leftover text, and the header fields that CommandParser.parseHeader fills in.
 * The constructor starts every instance in the HEADER phase with no header bytes and an empty
 * remainder. Callers must append header bytes at least once before parseHeader runs, because
 * parseHeader reads the buffer's length.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedClientInfo {
    private String tempFilePath;

    public String getTempFilePath() {
        return tempFilePath;
    }

    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }

    private String ip;
    private int status; //header:0, data:1
    private String remainedBuffer;
    private byte[] headerBuffer;
    private int dataLen;
    private int cmd;
    private int version;
    private int checksum;

    public ConnectedClientInfo(String ip, String tempFilePath, int dataLen, int cmd, int version, int checksum) {
        this.ip = ip;
        this.tempFilePath = tempFilePath;
        this.status = PacketStatus.HEADER.ordinal();
        this.dataLen = dataLen;
        this.cmd = cmd;
        this.version = version;
        this.checksum = checksum;
        this.headerBuffer = null;
        this.remainedBuffer = "";
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRemainedBuffer() {
        return remainedBuffer;
    }

    /**
     * Each append builds a new String holding the whole remainder; clearRemainedBuffer resets it
     * to empty rather than null.
     */
    public void appendRemainedBuffer(String buffer) {
        this.remainedBuffer += buffer;
    }

    public void clearRemainedBuffer() {
        this.remainedBuffer = "";
    }

    public byte[] getHeaderBuffer() {
        return headerBuffer;
    }

    /**
     * Each call allocates a new array of the old length plus the new length, so the stored buffer
     * never shares the caller's array; a null argument throws NullPointerException.
     */
    public void appendHeaderBuffer(byte[] buffer) {

        int originLen = (this.headerBuffer != null) ? this.headerBuffer.length : 0;
        byte[] combinedData = new byte[originLen + buffer.length];
        if(this.headerBuffer != null) {
            System.arraycopy(this.headerBuffer, 0, combinedData, 0, this.headerBuffer.length);
            System.arraycopy(buffer, 0, combinedData, this.headerBuffer.length, buffer.length);
        }
        else {
            System.arraycopy(buffer, 0, combinedData, 0, buffer.length);
        }
        this.headerBuffer = combinedData;
    }

    public void clearHeaderBuffer() {
        this.headerBuffer = null;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    /**
     * Serializes every field except the header bytes. org.json drops a key whose value is null, so
     * an unset IP or temp path is omitted, and a JSONException yields an empty string.
     */
    public String toJSON() {
        JSONObject clientInfoJson = new JSONObject();
        try {
            clientInfoJson.put("ip", this.getIp());
            clientInfoJson.put("status", this.getStatus());
            clientInfoJson.put("remainedBuffer", this.getRemainedBuffer());
            clientInfoJson.put("dataLen", this.getDataLen());
            clientInfoJson.put("cmd", this.getCmd());
            clientInfoJson.put("version", this.getVersion());
            clientInfoJson.put("checksum", this.getChecksum());
            clientInfoJson.put("tempFilePath", this.getTempFilePath());

            return clientInfoJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
}
