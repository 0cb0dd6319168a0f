package com.obterel.vk6000.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The box's TCP channel with encryption type 2: TCPClientSendThread encodes a command with key
 * "5/4cj/6" and TCPParsingThread decodes the reply in place with the same key.
 */
public class CircleEncoderTest {

    private static final String KEY = "5/4cj/6";

    @Test
    public void encodeRotatesTheKeyPerBlockAndDecodeRestoresTheCommand() {
        // Nine bytes: one full seven-byte block and two bytes of the next.
        byte[] data = "ABCDEFGHI".getBytes(StandardCharsets.US_ASCII);
        // 'A' then 'E' encodes in place and returns 0; 'A' (0x41) XOR '5' (0x35) gives 't' (0x74),
        // and 'H', first of block 1, XOR '/' gives 'g'.
        assertEquals(0, CircleEncoder.circleEncodeHandle(KEY, data, data.length, 'A', 'E'));
        // block 0 XORs with "5/4cj/6", block 1 with the key shifted by one: "/4cj/65"
        assertEquals("tmw'/iqg}", new String(data, StandardCharsets.US_ASCII));

        // UTF-8 with a newline and a two-byte character, so the round trip covers bytes above
        // 0x7F.
        String cmd = "cmd=runprog;shid=/p/obj_12_3;table=0A0B0C\nline 2 \u00e9\n";
        byte[] wire = cmd.getBytes(StandardCharsets.UTF_8);
        CircleEncoder.circleEncodeHandle(KEY, wire, wire.length, 'A', 'E');
        assertFalse(Arrays.equals(cmd.getBytes(StandardCharsets.UTF_8), wire));
        // 'D' decodes with the same key and restores every byte.
        CircleEncoder.circleEncodeHandle(KEY, wire, wire.length, 'A', 'D');
        assertEquals(cmd, new String(wire, StandardCharsets.UTF_8));
    }

    @Test
    public void zeroBytesAndBytesEqualToTheKeyStayAsTheyAre() {
        // XOR would turn a key byte into 0 and end the C string on the box's side
        byte[] data = {'5', 0, '4', 'x'};
        CircleEncoder.circleEncodeHandle(KEY, data, data.length, 'A', 'E');
        // Key bytes are '5', '/', '4', 'c': bytes 0 to 2 are kept, only byte 3 changes.
        assertArrayEquals(new byte[] {'5', 0, '4', 'x' ^ 'c'}, data);
        CircleEncoder.circleEncodeHandle(KEY, data, data.length, 'A', 'D');
        assertArrayEquals(new byte[] {'5', 0, '4', 'x'}, data);
    }

    @Test
    public void badArgumentsReturnMinusOneAndLeaveTheDataUntouched() {
        byte[] data = {1, 2, 3};
        // Null key, null data, zero length, first mode 'B', second mode 'X' and an empty key are
        // all refused.
        assertEquals(-1, CircleEncoder.circleEncodeHandle(null, data, 3, 'A', 'E'));
        assertEquals(-1, CircleEncoder.circleEncodeHandle(KEY, null, 3, 'A', 'E'));
        assertEquals(-1, CircleEncoder.circleEncodeHandle(KEY, data, 0, 'A', 'E'));
        assertEquals(-1, CircleEncoder.circleEncodeHandle(KEY, data, 3, 'B', 'E'));
        assertEquals(-1, CircleEncoder.circleEncodeHandle(KEY, data, 3, 'A', 'X'));
        assertEquals(-1, CircleEncoder.circleEncodeHandle("", data, 3, 'A', 'E'));
        // None of the refused calls touched the array.
        assertArrayEquals(new byte[] {1, 2, 3}, data);
    }
}
