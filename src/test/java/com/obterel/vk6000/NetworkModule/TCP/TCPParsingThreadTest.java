/*
 * Feeds TCPParsingThread one refused-handshake reply from the box at 127.0.0.1. The reply is
 * scrambled with the box's key table, framed with control code 513, and offered to the shared
 * receive queue after a whole frame from an unknown address, split into 7 bytes and then the rest.
 * The parser runs on its own thread until the Handler has been given a message. The book's
 * download index, the message queue and the wrapper's leftover bytes are cleared before and after,
 * since all three are shared singletons.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A box's reply on the TCP channel (stubs/README.md §3, §4) arriving in two reads, decrypted with
 * the box's key table and handed to the viewer as TCPParsingThread does it.
 */
@RunWith(RobolectricTestRunner.class)
public class TCPParsingThreadTest {

    private static final String IP = "127.0.0.1";

    @Before
    @After
    public void clear() {
        ControlBoxBook.getInstance().clearAllItem(ControlBoxBook.DOWNLOAD_Q_IDX);
        TCPMessageQueue.getInstance().clearQ();
        TCPProcessWrapper.getInstance().clearRemainTcpData();
    }

    @Test
    public void refusedConnectReplySplitOverTwoReadsReachesTheViewer() throws Exception {
        byte[] keyTable = {0x3C, 0x5A, (byte) 0x96, 0x0F};
        ControlBox box = new ControlBox();
        box.setIp(IP);
        box.setKeyTable(keyTable);
        ControlBoxBook.getInstance().addItem(ControlBoxBook.DOWNLOAD_Q_IDX, box);

        List<Message> sent = new ArrayList<>();
        // Every Handler send ends in sendMessageAtTime, so overriding it captures the message on
        // the parser's thread without running the looper. The list is synchronized because the
        // parser writes to it while the test thread reads it.
        Handler viewer = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                synchronized (sent) {
                    sent.add(Message.obtain(msg));
                }
                return true;
            }
        };
        Queue<String> connectQ = new ArrayDeque<>();
        connectQ.add(IP);
        TCPClient client = new TCPClient(viewer, connectQ);

        // the box refuses the handshake: licence full (4)
        byte[] reply = "{\"Result\":4,\"Data\":{\"DataType\":163}}\n".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = ScrambleWrapper.getInstance().encryptData(reply, keyTable);
        // Frame with control code 513 and the payload length, built by the same wrapper that
        // parses it.
        byte[] frame = TCPProcessWrapper.getInstance().setSendInformation(encrypted, 513, 1, encrypted.length);
        TCPMessageQueue queue = TCPMessageQueue.getInstance();
        // a whole frame from an address that is no box in the book is skipped, not the end of parsing
        queue.offerRecvMsg(new TCPMessage("127.0.0.2", Arrays.copyOf(frame, 4096), 0, frame.length, 1));
        // Each buffer is 4096 bytes, and the TCPMessage's offset and length mark the part that
        // holds data: the first 7 frame bytes here, then the remaining frame.length - 7 bytes from
        // the second buffer.
        queue.offerRecvMsg(new TCPMessage(IP, Arrays.copyOf(frame, 4096), 0, 7, 1));
        queue.offerRecvMsg(new TCPMessage(IP, Arrays.copyOfRange(frame, 7, 7 + 4096), 0, frame.length - 7, 1));

        TCPParsingThread parser = new TCPParsingThread(client);
        Thread thread = new Thread(parser);
        thread.start();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (sent) {
                if (!sent.isEmpty()) break;
            }
            Thread.sleep(20);
        }
        // Clearing mRun lets the parser loop end; join waits up to 2 s for it.
        parser.mRun = false;
        thread.join(2000);

        assertEquals(1, sent.size());
        assertEquals(513, sent.get(0).what);
        ArrayList<CGIResult> results = (ArrayList<CGIResult>) sent.get(0).obj;
        assertEquals(IP, results.get(0).getIp());
        assertEquals(4, results.get(0).getErrCode());
        // The parser consumed all three queued messages.
        assertNull(queue.pollRecvMsg());
    }
}
