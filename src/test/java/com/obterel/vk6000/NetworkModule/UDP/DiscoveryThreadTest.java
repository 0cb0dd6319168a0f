package com.obterel.vk6000.NetworkModule.UDP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Discovery: the reply of a box is recognised by its zero-padded model name (decoded with
 * StringTransformer.hexToString) and its checksum, and the box's address is queued once.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryThreadTest {
    private DatagramSocket receiver;

    @Before
    public void setUp() throws Exception {
        UdpDiscoveryQueue.getInstance().clearAllItem();
        // The thread reads from this loopback socket on a free port.
        receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 1 s timeout on receive() is what ends DiscoveryThread's round.
        receiver.setSoTimeout(1000);
    }

    @After
    public void tearDown() {
        receiver.close();
        UdpDiscoveryQueue.getInstance().clearAllItem();
    }

    /** A reply as DiscoveryThread reads it: model name at byte 23 (16 bytes), sum at byte 39. */
    private static byte[] reply(String model, boolean goodChecksum) {
        // Layout: 23 filler bytes, a 16-byte zero-padded model name at byte 23, and the checksum
        // at byte 39.
        byte[] data = new byte[40];
        // The filler is non-zero so the checksum covers real values.
        for (int i = 0; i < 23; i++)
            data[i] = (byte) (i + 1);
        byte[] name = model.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, data, 23, name.length);
        int sum = 0;
        // The checksum is the low 8 bits of the sum of bytes 0..38. Adding 1 makes it wrong by
        // exactly one.
        for (int i = 0; i < 39; i++)
            sum += data[i] & 0xFF;
        data[39] = (byte) (goodChecksum ? sum : sum + 1);
        return data;
    }

    private void send(byte[] data) throws Exception {
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), receiver.getLocalPort()));
        }
    }

    @Test
    public void controllerReplyIsQueuedOnce_othersAreIgnored() throws Exception {
        send(reply("VK2100", true));
        // Model names match regardless of case. The same address is still queued only once.
        send(reply("vk2100", true));          // same box answering again, name case differs
        send(reply("VK9999", true));          // not a controller
        send(reply("VK1100", false));         // controller, bad checksum
        // receive() times out after the last packet, which ends the round
        new DiscoveryThread(receiver).run();

        UdpDiscoveryQueue q = UdpDiscoveryQueue.getInstance();
        assertEquals(1, q.size());
        assertEquals("127.0.0.1", q.popFront());
        // run() closes the socket when the round ends.
        assertTrue(receiver.isClosed());
    }
}
