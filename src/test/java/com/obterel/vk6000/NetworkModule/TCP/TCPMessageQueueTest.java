package com.obterel.vk6000.NetworkModule.TCP;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The box channel's two queues: packets read from the socket wait for the parsing thread, commands
 * wait for the send thread, each in arrival order; closing the client empties both.
 */
public class TCPMessageQueueTest {

    @Test
    public void receivedAndOutgoingPacketsKeepTheirOwnOrderUntilCleared() {
        // The queue is a singleton shared with other tests, so it is emptied first.
        TCPMessageQueue q = TCPMessageQueue.getInstance();
        q.clearQ();
        TCPMessage in1 = new TCPMessage("127.0.0.1", new byte[] {1}, 0, 1, 0);
        TCPMessage in2 = new TCPMessage("127.0.0.1", new byte[] {2}, 0, 1, 0);
        TCPMessage out1 = new TCPMessage("127.0.0.1", new byte[] {3}, 0x80, 1, 2);
        q.offerRecvMsg(in1);
        q.offerSendMsg(out1);
        q.offerRecvMsg(in2);

        assertSame(in1, q.pollRecvMsg());
        assertSame(in2, q.pollRecvMsg());
        // Polling an empty queue returns null rather than blocking.
        assertNull(q.pollRecvMsg());
        assertSame(out1, q.pollSendMsg());
        assertNull(q.pollSendMsg());

        // clearQ empties both queues at once, as closing the client needs.
        q.offerRecvMsg(in1);
        q.offerSendMsg(out1);
        q.clearQ();
        assertNull(q.pollRecvMsg());
        assertNull(q.pollSendMsg());
    }
}
