/*
 * Holds one parsed TCP frame, namely its control code, encryption format, stated info length and
 * payload bytes, and toString prints all four for logging.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import java.util.Arrays;

public class TCPParseInfo {

    int ctrlCode;
    int encryptFmt;
    int nInfoLeng;
    byte[] dataContent;

    @Override
    public String toString() {
        return "TCPParseInfo{" +
                "ctrlCode=" + ctrlCode +
                ", encryptFmt=" + encryptFmt +
                ", nInfoLeng=" + nInfoLeng +
                ", dataContent=" + Arrays.toString(dataContent) +
                '}';
    }
}
