package licenceserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the licence server (license.vendor.example), which can't be had. It refuses every
 * request: HTTP 403 with {"returnCode":10005}, the code LicenseUploadTask and LicenseCheckTask turn
 * into their failure messages. It never hands out a SID or a licence file.
 *
 * It listens on 127.0.0.1 as an HTTPS proxy would: the JVM's https.proxyHost/https.proxyPort point
 * the app's connections at it, a CONNECT opens the tunnel and the stand-in itself answers inside it
 * over TLS with its self-signed certificate (stubs/licence/licence-server.p12, CN and SAN
 * license.vendor.example), which the app trusts as it trusts the boxes.
 */
public class LicenceServer implements Closeable {
    public static final int RETURN_CODE_REFUSED = 10005;
    private static final String KEYSTORE = "stubs/licence/licence-server.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final ServerSocket server;
    private final SSLContext tls;
    /** Each request received: request line, headers and body, as text. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenceServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "licence-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client), "licence-server-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            String connect = readHead(plain.getInputStream());
            if (!connect.startsWith("CONNECT ")) {
                plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            plain.getOutputStream().flush();
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true)) {
                ssl.setUseClientMode(false);
                InputStream in = ssl.getInputStream();
                String head = readHead(in);
                byte[] body = in.readNBytes(contentLength(head));
                requests.add(head + new String(body, StandardCharsets.UTF_8));
                byte[] refusal = ("{\"returnCode\":" + RETURN_CODE_REFUSED + ",\"message\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
                OutputStream out = ssl.getOutputStream();
                out.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\nContent-Length: " + refusal.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(refusal);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The request line and headers, up to the empty line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n"))
                return text;
        }
        throw new IOException("connection closed in the request head");
    }

    private static int contentLength(String head) {
        for (String line : head.split("\r\n"))
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                return Integer.parseInt(line.substring(15).trim());
        return 0;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
