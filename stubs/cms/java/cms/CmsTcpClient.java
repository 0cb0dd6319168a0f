package cms;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (test side) for the CMS, the management server that commands panels: the TCP client of
 * the panel's management channel (port 13346). A frame is a 12-byte header (version 1, command on
 * 2 bytes, body length on 8 bytes, checksum = low byte of the sum of the 11 bytes before it, all
 * big-endian) and the body, XORed with the 16-byte key (stubs/README.md §4). Replies carry the
 * command 0xC000 + cmd.
 */
public class CmsTcpClient implements Closeable {
    public static final int LOGIN = 0x0001;
    public static final int GET_INFO = 0x0002;
    public static final int SET_CMS = 0x0401;
    public static final int GET_CMS = 0x0402;
    public static final int DELETE_CMS = 0x0403;

    private final Socket socket;
    private byte[] key;

    /** Connects from 127.0.0.1 to the panel; key is the login key shared with the panel. */
    public CmsTcpClient(String panelHost, int port, String key) throws IOException {
        socket = new Socket(panelHost, port, InetAddress.getByName("127.0.0.1"), 0);
        socket.setSoTimeout(5000);
        socket.setTcpNoDelay(true);
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    /** Logs in and goes on with the session key of the reply. */
    public JSONObject login() throws Exception {
        JSONObject reply = new JSONObject(command(LOGIN, ""));
        key = reply.getString("sessionKey").getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    /** Sends one command and returns the body of the reply. */
    public String command(int cmd, String body) throws IOException {
        write(frame(cmd, body));
        return reply(cmd);
    }

    /** The frame of one command. */
    public byte[] frame(int cmd, String body) {
        byte[] data = xor(body.getBytes(StandardCharsets.UTF_8));
        ByteBuffer frame = ByteBuffer.allocate(12 + data.length);
        frame.put((byte) 1).putShort((short) cmd).putLong(data.length);
        int sum = 0;
        for (int i = 0; i < 11; i++)
            sum += frame.get(i) & 0xFF;
        frame.put((byte) sum).put(data);
        return frame.array();
    }

    /** Writes bytes as they are, in one piece (TCP may still deliver them in several reads or join them with others). */
    public void write(byte[] bytes) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /** Reads the reply to cmd and returns its body. */
    public String reply(int cmd) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[12];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header);
        h.get();
        int replyCmd = h.getShort() & 0xFFFF;
        if (replyCmd != (0xC000 | cmd))
            throw new IOException("reply to " + Integer.toHexString(cmd) + " has command " + Integer.toHexString(replyCmd));
        byte[] reply = new byte[(int) h.getLong()];
        in.readFully(reply);
        return new String(xor(reply), StandardCharsets.UTF_8);
    }

    private byte[] xor(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++)
            out[i] = (byte) (in[i] ^ key[i % key.length]);
        return out;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
