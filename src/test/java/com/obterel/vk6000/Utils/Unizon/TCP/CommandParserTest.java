/*
 * Tests CommandParser on ConnectedClientInfo buffers, which accumulate raw header bytes and a hex
 * body. A helper builds 12-byte headers byte by byte with any checksum, so both valid and invalid
 * frames can be fed, whole or split, through appendHeaderBuffer. parseHeader is then expected to
 * validate the checksum and fill version, command and length. The body travels as hex in the
 * client's JSON, and the hex helpers must round-trip every byte value.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The management server's frame: 12-byte header (version, command, 8-byte length, checksum = low
 * byte of the sum of the 11 bytes before it), then the body, as ClientHandler reassembles it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the parser needs no app; MainApplication is not needed here
public class CommandParserTest {

    /**
     * Byte 0 is the version, bytes 1-2 the command high byte first, and bytes 3-10 the length most
     * significant first (i = 0 shifts by 56). For 0x80FE only h[9] = 0x80 and h[10] = 0xFE are
     * nonzero. Byte 11 is written as given, unchecked.
     */
    private static byte[] header(int version, int cmd, long len, int checksum) {
        byte[] h = new byte[CommandParser.HEADER_LEN];
        h[0] = (byte) version;
        h[1] = (byte) (cmd >> 8);
        h[2] = (byte) cmd;
        for (int i = 0; i < 8; i++) {
            h[3 + i] = (byte) (len >> (56 - 8 * i));
        }
        h[11] = (byte) checksum;
        return h;
    }

    /**
     * A fresh client per case, since appended header bytes accumulate in it.
     */
    private static ConnectedClientInfo newClient() {
        return new ConnectedClientInfo("/127.0.0.1", "header", 0, 0, 1, 0);
    }

    @Test
    public void setCmsFrameIsParsedAndItsBodyReachesTheHandlerJson() throws Exception {
        byte[] body = "{\"macAddr\":\"00:10:74:AA:BB:CC\"}".getBytes("UTF-8");
        // The body is 31 bytes, so the length sits in the last length byte alone: 1 + 0x04 + 0x01
        // + 31 = 37.
        int sum = 1 + 0x04 + 0x01 + body.length;
        byte[] hdr = header(1, UnizonValueDefine.CMD_SET_CMS, body.length, sum & 0xFF);

        ConnectedClientInfo client = newClient();
        // the header may arrive in pieces
        client.appendHeaderBuffer(Arrays.copyOfRange(hdr, 0, 5));
        client.appendHeaderBuffer(Arrays.copyOfRange(hdr, 5, 12));
        assertTrue(CommandParser.parseHeader(client));
        assertEquals(1, client.getVersion());
        assertEquals(UnizonValueDefine.CMD_SET_CMS, client.getCmd());
        assertEquals(body.length, client.getDataLen());

        // ClientHandler passes the body on as hex inside the client's JSON; UnizonDataHandler
        // reads it back with hexToBytes
        client.appendRemainedBuffer(CommandParser.bytesToHex(body));
        JSONObject json = new JSONObject(client.toJSON());
        assertEquals(UnizonValueDefine.CMD_SET_CMS, json.getInt("cmd"));
        assertEquals(1, json.getInt("version"));
        assertArrayEquals(body, CommandParser.hexToBytes(json.getString("remainedBuffer")));
    }

    @Test
    public void wrongChecksumIsRejected() throws Exception {
        // 1 + 0x00 + 0x01 + 0x20 = 34; writing 35 must be refused, and 34 accepted.
        int sum = 1 + 0x00 + 0x01 + 0x20;
        ConnectedClientInfo client = newClient();
        client.appendHeaderBuffer(header(1, UnizonValueDefine.CMD_LOGIN, 0x20, (sum + 1) & 0xFF));
        assertFalse(CommandParser.parseHeader(client));

        // A new client, so the valid header is not appended after the 12 bytes already buffered.
        client = newClient();
        client.appendHeaderBuffer(header(1, UnizonValueDefine.CMD_LOGIN, 0x20, sum));
        assertTrue(CommandParser.parseHeader(client));
    }

    @Test
    public void checksumAndLengthBytesAbove0x7FAreUnsigned() throws Exception {
        // length 0x80FE: its low byte reads as -2 when signed; checksum 1+4+2+0x80+0xFE = 0x185 -> 0x85
        ConnectedClientInfo client = newClient();
        client.appendHeaderBuffer(header(1, UnizonValueDefine.CMD_GET_CMS, 0x80FE, 0x85));
        assertTrue(CommandParser.parseHeader(client));
        // Read unsigned, the length bytes 0x80 and 0xFE give 0x80FE and the checksum 0x85 stays
        // positive.
        assertEquals(0x80FE, client.getDataLen());
        assertEquals(0x85, client.getChecksum());
    }

    @Test
    public void shortHeaderIsNotCheckedYet() throws Exception {
        ConnectedClientInfo client = newClient();
        // Three of twelve bytes: parseHeader returns true, which is not a failure, and leaves the
        // command at 0 until the header is complete.
        client.appendHeaderBuffer(new byte[] {1, 0, 1});
        assertTrue(CommandParser.parseHeader(client));
        assertEquals(0, client.getCmd());
    }

    @Test
    public void replyHeaderBuiltWithStringChecksumPassesTheParser() throws Exception {
        // the reply's header as UnizonDataHandler.sendCommandAck writes it: "01" + "C402" + length
        String hdr = "01" + "C402" + "00000000000000F0";
        // 0x01 + 0xC4 + 0x02 + 0xF0 = 439 = 0x1B7, whose low byte 0xB7 is the checksum.
        int chk = CommandParser.getStringChecksum(hdr);
        assertEquals((0x01 + 0xC4 + 0x02 + 0xF0) & 0xFF, chk);

        ConnectedClientInfo client = newClient();
        // The checksum is appended as "%02X", here "B7", making 24 hex digits, which decode to a
        // 12-byte header.
        client.appendHeaderBuffer(CommandParser.hexToBytes(hdr + String.format("%02X", chk)));
        assertTrue(CommandParser.parseHeader(client));
        assertEquals(0xF0, client.getDataLen());
    }

    @Test
    public void hexCodingKeepsEveryByteValue() {
        // Every byte value from 0 to 255 in order.
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        String hex = CommandParser.bytesToHex(all);
        assertEquals("000102", hex.substring(0, 6));
        // Hex offsets 254 to 258 hold bytes 0x7F and 0x80, where the signed byte value turns
        // negative.
        assertEquals("7F80", hex.substring(0x7F * 2, 0x81 * 2));
        // 256 bytes give 512 characters; the last two are byte 0xFF.
        assertEquals("FF", hex.substring(510));
        assertArrayEquals(all, CommandParser.hexToBytes(hex));
        // Lowercase hex input is decoded too, though bytesToHex writes uppercase.
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x0C}, CommandParser.hexToBytes("ab0c"));
    }
}
