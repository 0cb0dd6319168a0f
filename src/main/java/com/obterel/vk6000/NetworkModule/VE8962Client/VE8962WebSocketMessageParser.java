package com.obterel.vk6000.NetworkModule.VE8962Client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reassembles binary frames split by the ASCII marker "WSD-MAGIC"; a message is the bytes between
 * two consecutive markers, and everything from the last marker on is kept for the next append.
 */
public class VE8962WebSocketMessageParser {

    interface Listener {
        void onImage(String internalTxId, byte[] image);
        void onHeartbeat();
    }

    Listener listener;
    final static String TAG = "VE8962WSMessageParser";
    final static String SEPARATOR = "WSD-MAGIC";
    final static byte[] separatorBytes = SEPARATOR.getBytes(StandardCharsets.US_ASCII);
    final static String HEARTBEAT = "@heartbeat";
    byte[] bytes_ = new byte[0];
    void append(byte[] bytes) {


        // Prepends the leftover from the previous call so a message spanning frames is rejoined.
        byte[] newBytes = new byte[bytes_.length + bytes.length];
        System.arraycopy(bytes_, 0, newBytes, 0, bytes_.length);
        System.arraycopy(bytes, 0, newBytes, bytes_.length, bytes.length);
        bytes = newBytes;
        bytes_ = new byte[0];
    
        //find separator
        ArrayList<Integer> sepIndices = new ArrayList<Integer>();
        int i = 0;
        while (i < bytes.length) {
            //get next n bytes
            byte[] currentBytes = new byte[separatorBytes.length];
            int nextCount = bytes.length - i;
            if (nextCount < separatorBytes.length) {
                // Fewer bytes than a marker remain, so no marker can start here; this ends the
                // scan.
                i += nextCount;
                continue;
            }
            else {
                System.arraycopy(bytes, i, currentBytes, 0, separatorBytes.length);
                if (Arrays.equals(separatorBytes, currentBytes)) {
                    sepIndices.add(new Integer(i));
                    // Skipping the whole marker stops overlapping matches.
                    i += separatorBytes.length;
                }
                else {
                    i++;
                }
            }
        }
        
        //now separate the given bytes into messages with the information in sepIndices
        int k = 0;
        while (k < sepIndices.size()) {
            int currentSep = sepIndices.get(k).intValue();
            k++;
            //check if end. This means incomplete message. Store to bytes_ for next
            if (k == sepIndices.size()) {
                // Only set when a marker is left unpaired; otherwise nothing is kept.
                bytes_ = new byte[bytes.length - currentSep];
                System.arraycopy(bytes, currentSep, bytes_, 0, bytes_.length);
                break;
            }
            
            //Size of message including the headers of type and length.
            int messageSize = sepIndices.get(k).intValue() - (currentSep + separatorBytes.length);
            
            //header: [Type=0x0, Length=Data length]
            int msgType = -1;
            if (messageSize >= 2) {
                // Little-endian 16-bit type; bytes are signed, so a byte at 0x80 or above gives a
                // negative part and matches neither known type.
                msgType = bytes[currentSep + separatorBytes.length] + bytes[currentSep + separatorBytes.length + 1] * 256;
            }
            //type=1 data format: [Type=0x1][Length=Data length][internal TxId][256 bytes], [64 bytes], [image data 34xxxx]
            //type=0 data format: [Type=0x0][Length=Data length][Heartbeat command string]
            if (msgType == 1 && messageSize >= 2 + 2 + 256 + 64) {
                //internal tx id
                int txStart = currentSep + separatorBytes.length + 2 + 2;
                byte[] txId = new byte[256];
                System.arraycopy(bytes, txStart, txId, 0, txId.length);
                String sTxId = new String(txId, StandardCharsets.UTF_8);
                sTxId = trimZeros(sTxId);
                
                //jpg data
                int jpgStart = txStart + txId.length + 64;
                // Image data runs to the next marker, skipping the 2-byte length field and the
                // 64-byte block after the id.
                byte[] jpgData = new byte[sepIndices.get(k).intValue() - jpgStart];
                System.arraycopy(bytes, jpgStart, jpgData, 0, jpgData.length);

                if (listener != null) listener.onImage(sTxId, jpgData);
            }
            else if (msgType == 0 && messageSize == 12) {
                byte[] textBytes = new byte[10];
                System.arraycopy(bytes, currentSep + separatorBytes.length + 2, textBytes, 0, textBytes.length);
                String text = new String(textBytes, StandardCharsets.US_ASCII);
                text = trimZeros(text);
                if (text.equals(HEARTBEAT)) {
                    if (listener != null) listener.onHeartbeat();
                }
            }
            //move on to the next separator pair
            k++;
        }
    }
    
    /**
     * Cuts at the first NUL character, dropping the zero padding of fixed-width fields.
     */
    static String trimZeros(String text) {
        int index = text.indexOf(0);
        if (index != -1) {
            return text.substring(0, index);
        }
        return text;
    }
}
