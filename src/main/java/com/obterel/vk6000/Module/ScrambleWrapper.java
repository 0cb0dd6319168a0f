/*
 * Single shared entry point to the native JniLib library, which the class loads when initialized.
 * getXMLDataFromFile reads a whole file into memory, puts the bytes into a ScrambleContainer with
 * the caller's offsets, lengths and versions, and hands the file name and container to the native
 * getDataFromSecurityFile; the remaining native methods encrypt and decrypt buffers or files
 * directly.
 */
package com.obterel.vk6000.Module;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ScrambleWrapper {

    static {
        // If the library can't be loaded, class initialization fails with UnsatisfiedLinkError and
        // no method here is usable.
        System.loadLibrary("JniLib");
    }

    private static ScrambleWrapper ourInstance = new ScrambleWrapper();

    public static ScrambleWrapper getInstance() {
        return ourInstance;
    }

    private ScrambleWrapper() {
    }

    // Functions that provide to user for User
    public byte[] getXMLDataFromFile(String fileName,
                                     Integer keyOffset,
                                     Integer keyLen,
                                     Integer dataOffset,
                                     Integer dataLen,
                                     Integer scrambleVersion,
                                     String strAPVersion) {
        ScrambleContainer scrambleContainer = new ScrambleContainer(keyOffset,
                                                                    keyLen,
                                                                    dataOffset,
                                                                    dataLen,
                                                                    scrambleVersion,
                                                                    strAPVersion);
        File file = new File(fileName);
        ByteArrayOutputStream byteArrayOutputStream = null;
        FileInputStream fileInputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            fileInputStream = new FileInputStream(file);

            byte[] byteBuffer = new byte[4096];
            int n = 0;
            // Copies the file in 4096-byte chunks until read returns -1.
            while (-1 != (n = fileInputStream.read(byteBuffer))) {
                byteArrayOutputStream.write(byteBuffer, 0, n);
            }

        } catch(IOException e) {
            // Read errors are only printed; the finally block still stores whatever was read, an
            // empty array if the file could not be opened, and the native call below still runs.
            e.printStackTrace();
        } finally {
            try {
                // The output stream is never null here because it is created before anything that
                // can throw IOException.
                byte[] dataBuffer = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                scrambleContainer.getParameterMap().put("dataByte", dataBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new ScrambleWrapper().getDataFromSecurityFile(fileName, scrambleContainer);

    }

    /**
     * The four synchronized methods serialize calls on the same instance; the other native methods
     * carry no such lock.
     */
    public synchronized native byte[] encryptData(byte[] inputBuffer, byte[] keyBuffer);
    public synchronized native byte[] decryptData(byte[] inputBuffer, byte[] keyBuffer);
    public synchronized native byte[] encryptDataWithAutoGenRTable(byte[] inputBuffer);
    public synchronized native String decryptFileToBuf(String fileName);
    public native byte[] getDataFromSecurityFile(String fileName, ScrambleContainer container);
    public native byte[] EncryptByBufWithKey(byte[] PostBuf, int BufLen, byte[] Key, int KeyLen, int OffeceSize);
    public native byte[] DecryptByBufWithKey(byte[] PostBuf, int BufLen, byte[] Key, int KeyLen, int OffeceSize);
    public native int genSecurityFileFromRawData(String rawFileName, String securityFileName);

}
