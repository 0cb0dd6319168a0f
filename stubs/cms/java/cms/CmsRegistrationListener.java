package cms;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in (test side) for the CMS, the management server that commands panels: the listener for
 * the registration a panel sends it (one JSON line {"identity":mac,"ipAddr":ip}), answered with
 * one JSON line {"errcode":n} (1: the CMS no longer knows the panel, which then forgets it).
 */
public class CmsRegistrationListener implements Closeable {
    private final ServerSocket server;
    private final BlockingQueue<JSONObject> registrations = new LinkedBlockingQueue<>();
    private final Thread thread;

    public CmsRegistrationListener(int errcode) throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket panel = server.accept()) {
                    panel.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(panel.getInputStream(), StandardCharsets.UTF_8));
                    registrations.add(new JSONObject(in.readLine()));
                    Writer out = new OutputStreamWriter(panel.getOutputStream(), StandardCharsets.UTF_8);
                    out.write(new JSONObject().put("errcode", errcode) + "\n");
                    out.flush();
                } catch (Exception e) {
                    // closed, or a panel that sent no line: wait for the next one
                }
            }
        }, "CmsRegistrationListener");
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next registration received, or null after the timeout. */
    public JSONObject next(long timeoutMs) throws InterruptedException {
        return registrations.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
