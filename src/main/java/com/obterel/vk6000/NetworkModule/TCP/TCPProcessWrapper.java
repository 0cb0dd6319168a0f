/*
 * Loads JniLib when the class initializes and shares one instance whose native methods synchronize
 * on it, so threads never overlap; addDataToQueue turns received bytes into parsed frames.
 */
package com.obterel.vk6000.NetworkModule.TCP;

public class TCPProcessWrapper {
    static{
        System.loadLibrary("JniLib");
    }

    private static TCPProcessWrapper ourInstance=new TCPProcessWrapper();

    public static TCPProcessWrapper getInstance() {
        return ourInstance;
    }

    private TCPProcessWrapper() {

    }

    public synchronized native TCPParseInfo[] addDataToQueue(byte[] indata, int inlen);

    public synchronized native byte[] setSendInformation(byte[] input, int option, int encryptFmt, int inlen);

    public synchronized native int clearRemainTcpData();
}
