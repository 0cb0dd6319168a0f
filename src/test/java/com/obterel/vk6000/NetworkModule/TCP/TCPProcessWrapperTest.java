/*
 * Checks TCPProcessWrapper's reassembly. addDataToQueue returns the frames completed so far and
 * keeps the bytes of an unfinished frame for the next call, and clearRemainTcpData drops those
 * kept bytes. Frames are built with the same wrapper's setSendInformation, so the tests depend on
 * no fixed header layout. The wrapper is a singleton, so each test starts by clearing it.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The framing of the box's TCP channel (stubs/README.md §3) where one read holds several frames,
 * and after a connection is closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the framing needs no app
public class TCPProcessWrapperTest {

    private final TCPProcessWrapper wrapper = TCPProcessWrapper.getInstance();

    @Before
    public void startWithAnEmptyQueue() {
        wrapper.clearRemainTcpData();
    }

    @Test
    public void oneReadWithTwoFramesAndTheStartOfAThird() {
        // Three frames with payloads of 3, 0 and 2 bytes. The read holds a and b whole and only
        // the first 4 bytes of c.
        byte[] a = wrapper.setSendInformation(new byte[] {1, 2, 3}, 132, 2, 3);
        byte[] b = wrapper.setSendInformation(new byte[0], 0x80, 1, 0);
        byte[] c = wrapper.setSendInformation(new byte[] {9, 9}, 133, 2, 2);
        byte[] read = new byte[a.length + b.length + 4];
        System.arraycopy(a, 0, read, 0, a.length);
        System.arraycopy(b, 0, read, a.length, b.length);
        System.arraycopy(c, 0, read, a.length + b.length, 4);

        TCPParseInfo[] infos = wrapper.addDataToQueue(read, read.length);
        assertEquals(2, infos.length);
        assertEquals(132, infos[0].ctrlCode);
        assertArrayEquals(new byte[] {1, 2, 3}, infos[0].dataContent);
        assertEquals(0x80, infos[1].ctrlCode);
        assertEquals(0, infos[1].dataContent.length);

        // The rest of c completes the 4 kept bytes into one frame with code 133.
        byte[] rest = Arrays.copyOfRange(c, 4, c.length);
        infos = wrapper.addDataToQueue(rest, rest.length);
        assertEquals(1, infos.length);
        assertEquals(133, infos[0].ctrlCode);
        assertArrayEquals(new byte[] {9, 9}, infos[0].dataContent);
    }

    @Test
    public void clearRemainTcpDataDropsAPartialFrameOfAClosedConnection() {
        byte[] old = wrapper.setSendInformation(new byte[] {7, 7, 7, 7}, 1, 1, 4);
        // Only 8 bytes of the frame are given, so no frame is complete: null comes back rather
        // than an empty array, and those bytes are kept.
        assertNull(wrapper.addDataToQueue(old, 8));
        wrapper.clearRemainTcpData();

        // Because of the clear, this frame parses on its own; without it, the kept 8 bytes would
        // be taken as its start.
        byte[] next = wrapper.setSendInformation(new byte[] {5}, 163, 1, 1);
        TCPParseInfo[] infos = wrapper.addDataToQueue(next, next.length);
        assertEquals(1, infos.length);
        assertEquals(163, infos[0].ctrlCode);
        assertArrayEquals(new byte[] {5}, infos[0].dataContent);
    }
}
