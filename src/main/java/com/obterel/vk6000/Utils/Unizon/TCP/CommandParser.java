/*
 * Frames a binary TCP protocol whose 12-byte big-endian header holds a 1-byte version, a 2-byte
 * command, an 8-byte payload length and a 1-byte checksum. parseHeader reads that header from the
 * bytes gathered in a ConnectedClientInfo, stores the parsed fields back into it, and compares the
 * checksum, which is the low byte of the sum of the first 11 bytes. The hex helpers convert bytes
 * to uppercase hex text and back, and getStringChecksum applies the same sum rule to hex text.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

public class CommandParser {

    public static final String TAG = "CommandParser";
    private final static byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    public static final int PACKET_VERSION = 1;
    public static final int VERSION_LEN = 1;
    public static final int CMD_LEN = 2;
    public static final int PACKAGE_LEN = 8;
    public static final int CHECKSUM_LEN = 1;
    public static final int HEADER_LEN = VERSION_LEN + CMD_LEN + PACKAGE_LEN + CHECKSUM_LEN;
    public static final int RESP_CODE = 0xc000;

    public final static String PACKET_STATUS_HEADER = "header";
    public final static String PACKET_STATUS_DATA = "data";

    /**
     * The & 0xFF keeps negative bytes in 0–255 so both nibbles index within the table; {0x0A,
     * (byte)0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        byte[] hexChars = new byte[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }

    /**
     * Reads two characters per byte, high nibble first, so "0AFF" gives {0x0A, (byte)0xFF}; an
     * odd-length string makes charAt(i+1) throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String str) {
        int l = str.length();
        byte[] data = new byte[l/2];
        for (int i = 0; i < l; i+=2) {
            data[i/2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns false only when 12 or more bytes are buffered, the status is HEADER and the checksum
     * disagrees; in every other case it returns true, including when nothing was parsed. Only the
     * first 12 bytes are read, and the parsed fields are stored into clientInfo before the check,
     * so they are set even on a false result.
     */
    public static boolean parseHeader(ConnectedClientInfo clientInfo) throws IOException {

        boolean headerCheckRes = true;

        if (clientInfo.getHeaderBuffer().length >= CommandParser.HEADER_LEN
                && clientInfo.getStatus() == PacketStatus.HEADER.ordinal()) {

            byte[] receivedData = clientInfo.getHeaderBuffer();

            byte[] versionBytes = Arrays.copyOfRange(receivedData, 0, VERSION_LEN);
            Log.d(TAG, "receivedData length:" + receivedData.length);
            Log.d(TAG, "receivedData versionBytes:" + CommandParser.bytesToHex(versionBytes));

            // BigInteger reads the bytes as signed big-endian, so a version byte of 0x80 becomes
            // -128 and a command of 0xFFFF becomes -1; only the checksum is masked back to 0–255.
            int version = new BigInteger(versionBytes).intValue();
            Log.d(TAG, "receivedData version:" + version);
            clientInfo.setVersion(version);

            byte[] cmdBytes = Arrays.copyOfRange(receivedData, VERSION_LEN, VERSION_LEN + CMD_LEN);
            Log.d(TAG, "receivedData cmdBytes:" + CommandParser.bytesToHex(cmdBytes));

            int cmd = new BigInteger(cmdBytes).intValue();
            Log.d(TAG, "receivedData cmd:" + cmd);
            clientInfo.setCmd(cmd);

            byte[] dataLenBytes = Arrays.copyOfRange(receivedData, VERSION_LEN + CMD_LEN, VERSION_LEN + CMD_LEN + PACKAGE_LEN);
            Log.d(TAG, "receivedData dataLenBytes:" + CommandParser.bytesToHex(dataLenBytes));

            // intValue keeps only the low four of the eight length bytes, so a set top bit among
            // those four yields a negative length.
            int dataLength = new BigInteger(dataLenBytes).intValue();
            Log.d(TAG, "receivedData dataLength:" + dataLength);
            clientInfo.setDataLen(dataLength);

            byte[] checksumBytes = Arrays.copyOfRange(receivedData, VERSION_LEN + CMD_LEN + PACKAGE_LEN, CommandParser.HEADER_LEN);
            Log.d(TAG, "receivedData checksumBytes:" + CommandParser.bytesToHex(checksumBytes));

            int checksum = new BigInteger(checksumBytes).intValue();
            Log.d(TAG, "receivedData checksum:" + checksum);
            clientInfo.setChecksum(checksum & 0xFF);

            int receivedVersion = clientInfo.getVersion();
            byte[] b_rvs = ByteBuffer.allocate(VERSION_LEN).put((byte)receivedVersion).array();

            int cmdFullName = 0xC000 + clientInfo.getCmd();
            String strRespCode = CommandParser.bytesToHex(ByteBuffer.allocate(CMD_LEN).putChar((char)cmdFullName).array());

            // The expected sum covers bytes rebuilt from the parsed fields rather than the
            // received ones; the two agree when the upper four length bytes are the sign extension
            // of the lower four.
            ByteArrayOutputStream checksumData = new ByteArrayOutputStream();
            checksumData.write(b_rvs);
            checksumData.write(ByteBuffer.allocate(CMD_LEN).putChar((char)clientInfo.getCmd()).array());
            long dataLength_txData = clientInfo.getDataLen();
            Log.d(TAG, "Package len:" + dataLength_txData);
            byte[] packageLen = ByteBuffer.allocate(PACKAGE_LEN).putLong(dataLength_txData).array();
            Log.d(TAG, "Package len:" + CommandParser.bytesToHex(packageLen));
            checksumData.write(packageLen);

            CRC32 crc = new CRC32();
            crc.update(checksumData.toByteArray(), 0, checksumData.size());

            String inputString = CommandParser.bytesToHex(checksumData.toByteArray());
            Log.d(TAG, "input string is: " + inputString);

            // The checksum is the low byte of the sum of all header bytes before it.
            int repeatChecksum = 0;
            // Adding signed bytes shifts the total only by multiples of 256, so the masked result
            // equals the low byte of the unsigned sum. Example: version 01, command 00 02 and
            // length 00 00 00 00 00 00 00 10 sum to 0x13, so a checksum byte of 19 passes.
            for (byte b : checksumData.toByteArray()) {
                int unsignedBit = ((int) b);
                repeatChecksum += unsignedBit;
            }
            int chk = repeatChecksum & 0xFF;

            Log.d(TAG, "CRC32 checksum for input string is: " + chk);
            Log.d(TAG, "origin checksum: " + clientInfo.getChecksum());
            if (chk != clientInfo.getChecksum()) {
                Log.d(TAG, "Checksum not match------calChecksumStr:" + chk
                        + ", clientInfo.checksum:" + clientInfo.getChecksum());
                headerCheckRes = false;
            }
        }

        return headerCheckRes;
    }


    /**
     * Adds each hex pair as one value and keeps the low byte, so "0102FF" gives 258 & 0xFF = 2.
     * Empty text gives 0, a trailing lone digit counts on its own, and non-hex text throws
     * NumberFormatException.
     */
    public static int getStringChecksum(String message) {
        int len = message.length();
        int i = 0;
        int sum = 0;
        while (i < len) {
            // Grabs two hex characters at a time.
            String temp = message.substring(i, Math.min(i + 2, len));
            sum += Integer.parseInt(temp, 16);
            i = i + 2;
        }
        return sum & 0xFF;
    }

}
