/*
 * Feeds hand-built byte frames to VE8962WebSocketMessageParser and records each listener callback
 * in one list, so the test checks both which events fire and their order. Helpers build a message
 * body and wrap it between markers; the test first splits one framed image over two appends, then
 * packs a heartbeat and a second image into a single append.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Device previews from the VE8962 web socket: each message between two "WSD-MAGIC" markers, one
 * message split over frames or several in one frame.
 */
public class VE8962WebSocketMessageParserTest {

    private static final byte[] MARK = "WSD-MAGIC".getBytes(StandardCharsets.US_ASCII);

    /**
     * The expected image layout is four header bytes 1,0,0,0, then the transaction id zero-padded
     * or cut to 256 bytes, then 64 zero bytes, then the picture. For the 1000-byte picture that is
     * 4 + 256 + 64 + 1000 = 1324 bytes.
     */
    private static byte[] imageMessage(String txId, byte[] jpg) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(1);
        m.write(0);
        m.write(0);
        m.write(0);
        m.write(Arrays.copyOf(txId.getBytes(StandardCharsets.UTF_8), 256), 0, 256);
        m.write(new byte[64], 0, 64);
        m.write(jpg, 0, jpg.length);
        return m.toByteArray();
    }

    private static byte[] frame(byte[] message) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(MARK, 0, MARK.length);
        m.write(message, 0, message.length);
        m.write(MARK, 0, MARK.length);
        return m.toByteArray();
    }

    @Test
    public void imageSplitOverFramesAndHeartbeatReachTheListener() {
        final List<String> events = new ArrayList<>();
        final List<byte[]> images = new ArrayList<>();
        VE8962WebSocketMessageParser parser = new VE8962WebSocketMessageParser();
        parser.listener = new VE8962WebSocketMessageParser.Listener() {
            @Override
            public void onImage(String internalTxId, byte[] image) {
                events.add("image " + internalTxId);
                images.add(image);
            }

            @Override
            public void onHeartbeat() {
                events.add("heartbeat");
            }
        };

        // The i * 7 pattern wraps past 255, so a shifted or clipped copy fails assertArrayEquals.
        byte[] jpg = new byte[1000];
        for (int i = 0; i < jpg.length; i++) {
            jpg[i] = (byte) (i * 7);
        }
        // each message stands between two markers; the first one comes in two frames
        byte[] image = frame(imageMessage("tx-42", jpg));
        // The framed image is 9 + 1324 + 9 = 1342 bytes. The first 500 bytes lack the closing
        // marker, so no event may fire yet.
        parser.append(Arrays.copyOfRange(image, 0, 500));
        assertEquals(0, events.size());
        parser.append(Arrays.copyOfRange(image, 500, image.length));
        assertEquals(Arrays.asList("image tx-42"), events);
        assertArrayEquals(jpg, images.get(0));

        ByteArrayOutputStream next = new ByteArrayOutputStream();
        byte[] heartbeat = frame(new byte[] {0, 0, '@', 'h', 'e', 'a', 'r', 't', 'b', 'e', 'a', 't'});
        next.write(heartbeat, 0, heartbeat.length);
        byte[] image2 = frame(imageMessage("tx-43", new byte[] {1, 2, 3}));
        next.write(image2, 0, image2.length);
        // Both messages arrive in one chunk, so the parser must split them and report them in
        // arrival order.
        parser.append(next.toByteArray());
        assertEquals(Arrays.asList("image tx-42", "heartbeat", "image tx-43"), events);
        assertArrayEquals(new byte[] {1, 2, 3}, images.get(1));
    }
}
