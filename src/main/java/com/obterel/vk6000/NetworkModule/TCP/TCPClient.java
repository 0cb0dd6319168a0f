/*
 * Manages non-blocking socket channels to each IP in the connect queue on SERVER_PORT. Outgoing
 * commands go to the shared message queue, which a lazily started send thread drains.
 * openConnection must run first because it creates the selectors and channels; startClient then
 * begins reading on mSelector. closeConnection stops each worker thread by clearing its run flag,
 * closes the channels and the read selector, and empties the shared queue and leftover parse data.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class TCPClient {
    private Handler mHandler = null;
    Selector mSelector;
    Selector mWriteSelector;
    ArrayList<SocketChannel> mSocketChannels = new ArrayList<SocketChannel>();

    private static final String TAG = "TCPClient";

    private String command, incomingMessage, ipNumber;
    BufferedReader in;
    OutputStreamWriter out;
    public MessageCallback mListener = null;
    public MessageCallback mKeepAliveListener = null;
    private TCPClientSendThread sendThread;
    private TCPClientReadThread receiveThread;
    public TCPClientSendThread keepAliveAckSendThread = null;
    public TCPParsingThread parsingThread = null;
    /**
     * Static, so this port applies to every IP of every client.
     */
    public static int SERVER_PORT = 33333;
    Queue<String> mConnectQ;
    PacketProcessor mConnectPacketHandler;
    PacketProcessor mClearMsgPacketHandler;

    public MessageCallback getListener() {
        return mListener;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setKeepAliveListener(MessageCallback listener) {
        mKeepAliveListener = listener;
    }

    public MessageCallback getKeepAliveListener() {
        return mKeepAliveListener;
    }

    /**
     * Both packet processors expect one packet per queued IP and time out after 15 seconds. The
     * queue size is read here, so later changes to the queue do not change the expected counts.
     */
    public TCPClient(Handler handler, Queue<String> queue) {
        mConnectQ = queue;
        mHandler = handler;
        mConnectPacketHandler = new PacketProcessor(this, mConnectQ.size(), 15, 7);
        mClearMsgPacketHandler = new PacketProcessor(this, mConnectQ.size(), 15, 5);

    }

    /**
     * Milliseconds that openConnection waits on the selector for each IP's connect event.
     */
    private static final int TCP_INIT_TIMEOUT = 3000;

    public void openConnection() {

        try {
            // If opening a selector fails, the exception is only printed and the selector field
            // stays as it was.
            mSelector = Selector.open();
            mWriteSelector = Selector.open();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Connects one IP at a time, so the total open time grows with the length of the queue.
        for (String ip : mConnectQ) {
            try {
                SocketChannel socketChannel = SocketChannel.open();
                socketChannel.configureBlocking(false);
                socketChannel.register(mSelector, SelectionKey.OP_CONNECT);
                socketChannel.connect(new InetSocketAddress(ip, SERVER_PORT));

                // Waits up to 3 seconds for a connect event, then polls finishConnect until the
                // connection completes or throws.
                mSelector.select(TCP_INIT_TIMEOUT);

                while (!socketChannel.finishConnect()) {
                }

                // non blocking
                socketChannel.register(mSelector, SelectionKey.OP_READ);
                // The earlier register call on mSelector replaced the connect interest with read
                // interest; this separate registration puts the channel on the write selector.
                socketChannel.register(mWriteSelector, SelectionKey.OP_WRITE);
                // Only channels that connected are kept, so send threads find no channel for an IP
                // that failed.
                mSocketChannels.add(socketChannel);

                Log.d("VK", "Open " + ip + " ok");
            } catch (IOException e) {

                e.printStackTrace();

                // Each failed IP is reported as a RUN_PROG_DONE message carrying one result with
                // error code 132, and the loop goes on to the next IP.
                CGIResult result = new CGIResult();
                result.setIp(ip);
                result.setErrCode(132);

                ArrayList<CGIResult> al = new ArrayList<CGIResult>();
                al.add(result);

                Message msg = new Message();
                msg.what = MessageCodeDefine.RUN_PROG_DONE;
                msg.obj = al;
                mHandler.sendMessage(msg);

                MainApplication.appendLogWithId(MainApplication.getContext()
                        .getString(R.string.IDALERT_CREATE_TCP_SOCKET_FAIL), "20031002");
            }
        }

        // Logged whether or not some IPs failed.
        Log.d("VK", "TCP CONNECT OK");

    }

    public void startClient() {
        // Reads through mSelector, so openConnection must have run before this.
        receiveThread = new TCPClientReadThread(mSelector, this);
        Thread receiveThreadObj = new Thread(receiveThread);
        receiveThreadObj.setName("TCPClientReadThread");
        receiveThreadObj.start();

    }

    public void sendKeepAliveAck(String toWhichIp) {
        // A three-byte acknowledgement payload, queued below with data type 0x80 and encrypt type
        // 1.
        byte[] data = new byte[3];
        data[0] = 65; // A
        data[1] = 67;
        data[2] = 75; // K

        TCPMessage message = new TCPMessage(toWhichIp, data, 0x80, data.length, 1);

        TCPMessageQueue tMsgQ = TCPMessageQueue.getInstance();
        tMsgQ.offerSendMsg(message);

        // This second send thread polls the same shared queue as sendThread, so either thread may
        // deliver any queued message.
        if (keepAliveAckSendThread == null) {
            keepAliveAckSendThread = new TCPClientSendThread(mSelector, this);
            Thread sendThreadObj1 = new Thread(keepAliveAckSendThread);
            sendThreadObj1.setName("keepaliveAck");
            sendThreadObj1.start();
        }

    }

    /**
     * Queues one message per IP in the connect queue, each with the same UTF-8 bytes, and each
     * send thread later matches it to the channel for that IP.
     */
    public void sendCommand(String message, int cmdType, int encryptType) {

        try {
            Log.d("VK", "SEND TCP COMMAND:" + message);

            byte[] data = message.getBytes("UTF-8");
            TCPMessageQueue tMsgQ = TCPMessageQueue.getInstance();

            for (String ip : mConnectQ) {
                TCPMessage tMsg = new TCPMessage(ip, data, cmdType, data.length, encryptType);
                tMsgQ.offerSendMsg(tMsg);
                Log.d("VK", "SEND TCP RUNPROG:" + ip);
            }

            // Started once and kept until closeConnection clears the reference.
            if (sendThread == null) {
                sendThread = new TCPClientSendThread(mSelector, this);
                Thread sendThreadObj = new Thread(sendThread);
                sendThreadObj.setName("TCPClientSendThread");
                sendThreadObj.start();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            MainApplication.appendLogWithId("Unsupported Encoding in TCP data", "20030001");
        }

    }

    /**
     * Gives two uppercase hex digits per byte; {10, -1} becomes "0AFF".
     */
    private String byteArrayToHexString(byte[] byteArr) {
        StringBuilder result = new StringBuilder();
        for (byte b : byteArr) {
            result.append(String.format("%02X", b));
        }

        return result.toString();
    }

    public void closeConnection() {
        // Clearing mRun only signals each thread, which exits the next time its loop checks the
        // flag.
        if (receiveThread != null) {
            receiveThread.mRun = false;
            receiveThread = null;
        }

        if (sendThread != null) {
            sendThread.mRun = false;
            sendThread = null;
        }

        if (keepAliveAckSendThread != null) {
            keepAliveAckSendThread.mRun = false;
            keepAliveAckSendThread = null;
        }

        if (parsingThread != null) {
            parsingThread.mRun = false;
            parsingThread = null;
        }

        // A failure to close one channel is printed, and the remaining channels are still closed.
        for (SocketChannel socket : mSocketChannels) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        try {
            mSelector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The queue is a singleton, so this drops pending sends and receives for every TCPClient.
        TCPMessageQueue tMsgQ = TCPMessageQueue.getInstance();
        tMsgQ.clearQ();

        TCPProcessWrapper pw = TCPProcessWrapper.getInstance();
        pw.clearRemainTcpData();
    }

    public void sendMessage(String message) {
        // Writes only when an output writer has been set; afterwards it schedules message code
        // 1537 one second later on the handler.
        if (out != null) {
            try {
                out.write(message);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                MainApplication.appendLogWithId(
                        MainApplication.getContext().getString(R.string.IDALERT_SEND_TCP_COMMAND_FAIL), "20031001");
            }
            mHandler.sendEmptyMessageDelayed(1537, 1000);
            Log.d(TAG, "Sent Message: " + message);
        }
    }

    public void stopClient() {
        Log.d(TAG, "Client stopped!");
    }

    public interface MessageCallback {
        public void callbackMessageReceiver(ProtocolInfo protInfo);
    }

    /**
     * Builds a ProtocolInfo tagged with ipNumber and fills it from the response text through
     * ProtocolWrapper.
     */
    public ProtocolInfo parseResponse(String resVal) {
        ProtocolWrapper protocolWrapper = ProtocolWrapper.getInstance();
        ProtocolInfo prot = new ProtocolInfo();
        prot.setIp(ipNumber);

        Log.d("VK", "RUNPROG MSG:" + resVal);
        protocolWrapper.parseHttpData(prot, resVal);

        return prot;
    }
}
