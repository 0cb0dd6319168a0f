package com.obterel.vk6000.NetworkModule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.obterel.vk6000.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The control box stand-in (stubs/box) for the tests, on 127.0.0.1 (ports 443, 18768, 33333), one
 * for the whole test JVM. It runs in its own JVM (launch), as the README starts it: in this one
 * Robolectric puts Conscrypt first among the security providers, which the JDK's TLS server cannot
 * start with.
 * Tests steer it and read what it received through its standard input (ControlBox.test).
 */
public final class BoxStandIn {

    /** 127.0.0.1, or another loopback address given as -Dbox.host */
    public static final String HOST = System.getProperty("box.host", "127.0.0.1");
    /**
     * Only one box process runs per test JVM; it is replaced only after it has died.
     */
    private static Process box;
    /**
     * Each "box: " line, with the prefix removed, is the answer to one command.
     */
    private static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private BoxStandIn() {
    }

    /** Starts the box unless it runs already. */
    public static synchronized void start() throws IOException {
        // A box that is still running is reused, so several test classes share one box.
        if (box != null && box.isAlive())
            return;
        // The shutdown hook is added on the first start only, so a restart after the box died does
        // not add a second one.
        if (box == null)
            Runtime.getRuntime().addShutdownHook(new Thread(BoxStandIn::stop));
        // Drops answers left from a box that died, so command does not return a stale one.
        replies.clear();
        Process started = launch("controlbox.ControlBox", "Control box stand-in", l -> {
            if (l.startsWith("box: "))
                replies.add(l.substring(5));
            else
                System.out.println(l);
        }, "-Dbox.host=" + HOST);
        if (started == null)
            throw new IOException("the box did not start");
        box = started;
    }

    /**
     * Starts a stand-in's main class in a JVM of its own on the test classpath, with the given -D
     * options, and returns it once it prints its ready line (null if it ends before that). Its later
     * lines go to the given consumer from a daemon thread.
     */
    public static Process launch(String mainClass, String readyLine, Consumer<String> lines, String... options) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(options));
        cmd.add(mainClass);
        // Stderr is merged into stdout, so a startup failure shows among the echoed lines before
        // the ready line.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Lines before the ready line are echoed. If the output ends first, line is null and the
        // launch counts as failed.
        while ((line = out.readLine()) != null && !line.startsWith(readyLine))
            System.out.println(line);
        if (line == null)
            return null;
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; )
                    lines.accept(l);
            } catch (IOException e) {
                // the stand-in stopped
            }
        });
        // A daemon thread does not keep the test JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    /**
     * The panel's Wi-Fi network is this machine's, with the box's address and no other host, as
     * a device always has its network: the discovery broadcast goes to the box.
     */
    public static void joinTheBoxNetwork() throws IOException {
        byte[] ip = InetAddress.getByName(HOST).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (ip[3] & 0xFF) << 24 | (ip[2] & 0xFF) << 16 | (ip[1] & 0xFF) << 8 | (ip[0] & 0xFF);
        // An all-ones netmask makes the broadcast address the box's own address.
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) MainApplication.getContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Stops the box, as a box that goes away. */
    public static synchronized void stop() {
        if (box == null)
            return;
        box.destroy();
        try {
            // Waits for the process to end, so its ports are free before a restart.
            box.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends the box a test command ("busy=1", "checksum=0BADF00D", or "" for none) and returns what
     * the panels sent it since the last command: "<cgi> {params}" or "tcp <ctrl> {fields}".
     */
    public static synchronized List<String> command(String query) throws IOException, InterruptedException {
        OutputStream in = box.getOutputStream();
        in.write((query + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // An answer that takes longer than 10 s fails the test with an IOException.
        String reply = replies.poll(10, TimeUnit.SECONDS);
        if (reply == null)
            throw new IOException("the box did not answer");
        // An empty answer gives an empty list; otherwise the entries are tab-separated.
        return reply.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(reply.split("\t")));
    }
}
