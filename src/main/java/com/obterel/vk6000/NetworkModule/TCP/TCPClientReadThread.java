/*
 * Waits on the selector for readable channels and copies each chunk of up to 2048 bytes into a
 * TCPMessage tagged with the sender's IP. Each message goes onto the shared receive queue. The
 * first chunk starts a parsing thread stored on the TCPClient, and later chunks reuse it. The loop
 * ends when the selector closes, mRun is cleared, or an exception escapes.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TCPClientReadThread implements Runnable {
    public boolean mRun = false;

    private Selector selector;

    private TCPClient mTCPClient;
    private final static int BUFFER_SIZE = 2048;
    private String mRecvFromIp;

    public TCPClientReadThread(Selector reselect, TCPClient client) {
        selector = reselect;
        mTCPClient = client;
    }

    @Override
    public void run() {

        mRun = true;

        try {

            TCPMessageQueue tMsgQ = TCPMessageQueue.getInstance();

            // select blocks until a key is ready, so mRun and isOpen are checked only after it
            // returns. Closing the selector wakes select, and isOpen then ends the loop.
            while (selector.select() >= 0 && selector.isOpen() && mRun) {
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The key must be removed from the selected set, or the next select would
                    // report it again.
                    it.remove();
                    SocketChannel channelReadyForRead = (SocketChannel) key.channel();
                    if (key.isReadable()) {
                        mRecvFromIp = channelReadyForRead.socket().getInetAddress().getHostAddress();

                        // A new buffer is used for each read. Bytes beyond 2048 are read in a
                        // later round, so one protocol message may arrive split over several
                        // TCPMessages.
                        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                        int size = channelReadyForRead.read(buffer);
                        if (size <= 0) {
                            // At the end of the stream the key is cancelled; the channel
                            // itself is closed by its owner, TCPClient.
                            if (size < 0)
                                key.cancel();
                            continue;
                        }
                        buffer.flip();
 
                        // Hands over the whole backing array, with size marking how many bytes are
                        // valid; data type 0 and encrypt type 1.
                        TCPMessage message = new TCPMessage(mRecvFromIp, buffer.array(), 0, size, 1);

                        tMsgQ.offerRecvMsg(message);

                        // The parsing thread is created only here, on the first chunk after the
                        // reference has been cleared.
                        if (mTCPClient.parsingThread == null) {
                            mTCPClient.parsingThread = new TCPParsingThread(mTCPClient);
                            Thread receiveThreadObj2 = new Thread(mTCPClient.parsingThread);
                            receiveThreadObj2.setName("TCPParsingThread");
                            receiveThreadObj2.start();
                        }
                        key.interestOps(SelectionKey.OP_READ);

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mRun = false;
        }

    }

}
