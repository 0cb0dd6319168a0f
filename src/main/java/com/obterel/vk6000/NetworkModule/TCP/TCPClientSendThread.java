/*
 * Polls the shared send queue every 20 ms and writes each message to the connected channel whose
 * remote IP matches the message's IP. Encrypt type 1 scrambles the payload with the key table of
 * the first control box found for that IP. Type 2 encodes a copy of the payload with
 * CircleEncoder. In both cases TCPProcessWrapper then wraps the result with its header. The thread
 * stops when mRun is cleared or a write fails.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Utils.CircleEncoder;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class TCPClientSendThread implements Runnable {

    public boolean mRun = false;

    private Selector selector;

    private TCPClient mTCPClient;

    public TCPClientSendThread(Selector reselect, TCPClient client) {
        selector = reselect;
        mTCPClient = client;
    }

    @Override
    public void run() {

        mRun = true;

        TCPProcessWrapper pWrapper = TCPProcessWrapper.getInstance();
        TCPMessageQueue tMsgQ = TCPMessageQueue.getInstance();

        ScrambleWrapper mScrmblWp = ScrambleWrapper.getInstance();
        TCPMessage tMsg = null;
        byte wrapData[] = new byte[0];


        ControlBoxBook cBB = ControlBoxBook.getInstance();
        ControlBox aCB = null;

        while (mRun) {

            try {
                // The sleep spaces out polling of the queue, and an interruption is ignored.
                Thread.sleep(20);
            }catch (Exception e){}

            // Several send threads may poll this queue, and each message is taken by only one of
            // them.
            tMsg = tMsgQ.pollSendMsg();
            if (tMsg != null) {

                for (SocketChannel channel : mTCPClient.mSocketChannels) {
                    // Compares IPs case-insensitively with the channel's remote address; a message
                    // whose IP has no connected channel is dropped once polled.
                    if (tMsg.getIp().equalsIgnoreCase(channel.socket().getInetAddress().getHostAddress())) {

                        aCB = null;
                        ArrayList<ControlBox> aCBList = cBB.getBoxByIp(tMsg.getIp(), 2);
                        if (aCBList.size() > 0) {
                            aCB = aCBList.get(0);
                        }
                        // Reset for each message. When type 1 has no key table, or the type is
                        // neither 1 nor 2, the write sends zero bytes.
                        wrapData = new byte[0];
                        if (tMsg.getEncryptType() == 1) {
                            if (aCB != null && aCB.getKeyTable() != null && aCB.getKeyTable().length > 0) {
                                byte[] cmdEn;
                                cmdEn = mScrmblWp.encryptData(tMsg.getBuffer(), aCB.getKeyTable());
                                // The wrapped length is the scrambled length, passed with
                                // encryption flag 1.
                                wrapData = pWrapper.setSendInformation(cmdEn, tMsg.getDataType(), 1, cmdEn.length);
                            }
                        } else if (tMsg.getEncryptType() == 2){
                            byte[] cmdEn;
                            // Copies the payload so the in-place encoding leaves the queued
                            // message's buffer unchanged.
                            cmdEn = Arrays.copyOf(tMsg.getBuffer(), tMsg.getBuffer().length);
                            // encodes cmdEn in place
                            CircleEncoder.circleEncodeHandle("5/4cj/6", cmdEn, cmdEn.length, 'A', 'E');
                            wrapData = pWrapper.setSendInformation(cmdEn, tMsg.getDataType(), 2, cmdEn.length);
                        }
                        ByteBuffer buffer = ByteBuffer.wrap(wrapData);
                        try {
                            channel.write(buffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any write failure ends the loop once this message is done.
                            mRun = false;
                        }

                        // Stops at the first matching channel, so each message goes to at most one
                        // channel.
                        break;
                    }

                }
            }
        }
    }

}
