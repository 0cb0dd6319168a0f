/*
 * Exercises static services of MainApplication under Robolectric. The log tests write lines and
 * read them back from the external files folder. Other tests check the signature and emulator
 * detection, the stream-index pool, and the Volley queue against a local HTTPS server with a
 * self-signed certificate. The UDP discovery responder and the TCP server are started, queried
 * over loopback and then stopped in a finally block, so a later test can start them again. Work
 * the app posts to the main looper only runs when a test calls idle() on it, which the network
 * tests do while they wait.
 */
package com.obterel.vk6000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.obterel.vk6000.NetworkModule.UDP.DiscoveryThread;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.NetworkModule.SelfSignedBox;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /** The log lines as LoadLogActivity finds and reads them. */
    @Test
    public void appendLog_writesLinesThatTheLogScreenReads() throws Exception {
        MainApplication.appendLog("Exit Viewer: demo");
        MainApplication.appendLogWithId("Unizon online", NormalDefine.STRING_RBS_LOG_ID);
        // The file is read right after this call, so saveLog must have written the two appended
        // lines to disk by the time it returns.
        MainApplication.saveLog(false);

        File root = new File(MainApplication.getContext().getExternalFilesDir(null), "VK6KLogs");
        File[] days = root.listFiles();
        assertEquals(1, days.length);
        // A folder name that is not an integer throws NumberFormatException here and fails the
        // test.
        Integer.parseInt(days[0].getName());   // LoadLogFileListFragment sorts the folders by number
        File[] logs = days[0].listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".vklog"));

        // LoadLogContentFragment: a 23-character time stamp, one separator, the message
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals(2, lines.size());
        // The stamp spans 23 characters: "yyyy-MM-dd" is 10, the space 1, and "kk:mm:ss:SSS" 12.
        // The stamp must parse in that pattern, with kk being hours 1 to 24.
        new SimpleDateFormat("yyyy-MM-dd kk:mm:ss:SSS").parse(lines.get(0).substring(0, 23));
        // Index 24 skips the stamp plus its single separator character.
        assertEquals("Exit Viewer: demo", lines.get(0).substring(24));
        // The id appears in the message part, and the message text ends the line.
        assertTrue(lines.get(1).substring(24).contains(NormalDefine.STRING_RBS_LOG_ID));
        assertTrue(lines.get(1).endsWith("Unizon online"));
    }

    /** The package is signed with the project's key; another or no signer fails the check. */
    @Test
    public void checkAppSignature_acceptsOnlyTheProjectCertificate() {
        Context context = MainApplication.getContext();
        // The build's own signing passes the check.
        assertTrue(MainApplication.checkAppSignature(context));

        // Replacing the package's signers with one signature of other bytes must make the check
        // fail.
        TestMainApplication.installSigners(context, new Signature[]{new Signature("308201a2308201")});
        assertFalse(MainApplication.checkAppSignature(context));
        // An empty signer list must fail as well.
        TestMainApplication.installSigners(context, new Signature[0]);
        assertFalse(MainApplication.checkAppSignature(context));
    }

    @Test
    public void checkEmulator_emulatorBuildIsDetected() {
        // Robolectric's default build values are not reported as an emulator.
        assertFalse(MainApplication.checkEmulator());
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        ShadowBuild.setHardware("ranchu");
        // With both the fingerprint and the hardware overridden as above, the check reports an
        // emulator.
        assertTrue(MainApplication.checkEmulator());
    }

    /** Video objects beyond the free decoder slots get -1 (IDALERT_VIDEO_OBJECT_INVALID). */
    @Test
    public void streamSlots_runOutAndComeBack() {
        int first = MainApplication.acquireStreamIdx();
        int count = 1;
        // Slots are taken until the pool returns a negative value. count includes the first slot.
        while (MainApplication.acquireStreamIdx() >= 0)
            count++;
        assertTrue(count > 1);
        MainApplication.recycleStreamIdx(first);
        // Every other slot is still held, so the one just recycled is the only free slot and must
        // come back.
        assertEquals(first, MainApplication.acquireStreamIdx());
        // Returns indices 0 through count-1, so the pool is full again for later tests.
        for (int i = 0; i < count; i++)
            MainApplication.recycleStreamIdx(i);
    }

    /** CGI requests reach a box that serves HTTPS with a self-signed certificate. */
    @Test
    public void requestQueue_talksToABoxWithASelfSignedCertificate() throws Exception {
        // A local HTTPS server on the path answers 200 with the exact length of the body
        // "type=1;".
        HttpsServer box = SelfSignedBox.start("/cgi/getInfo.cgi", exchange -> {
            byte[] body = "type=1;".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // Both the success and the error listener store into the same reference, so it holds
            // either the body string or a Volley error.
            AtomicReference<Object> result = new AtomicReference<>();
            String url = "https://127.0.0.1:" + box.getAddress().getPort() + "/cgi/getInfo.cgi";
            MainApplication.getRequestQueue().add(new StringRequest(Request.Method.GET, url, result::set, result::set));
            // Polls for at most 200 × 50 ms = 10 s. The main looper is idled each time because the
            // queue's callbacks are posted to it.
            for (int i = 0; i < 200 && result.get() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Comparing to the body string fails if an error object arrived instead.
            assertEquals("type=1;", result.get());
        } finally {
            box.stop(0);
        }
    }

    /** The UDP server answers the discovery probe in the layout DiscoveryThread reads. */
    @Test
    public void udpServer_answersTheDiscoveryProbe() throws Exception {
        MainApplication.startUDPServer();
        // Binds an ephemeral loopback port to send the probe from and receive the answer on.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Without a timeout, a missing answer would block receive forever instead of failing
            // after 3 s.
            socket.setSoTimeout(3000);
            byte[] probe = DiscoveryTask.sendData;
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), DiscoveryTask.DISCOVERY_PORT));
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            socket.receive(answer);

            // The answer is read as a hex string. The model field sits at UDP_MODEL_NAME_IDX for
            // UDP_MODEL_NAME_LEN hex characters, and its decoded text must equal the device name.
            String hex = DiscoveryThread.getHex(Arrays.copyOf(answer.getData(), answer.getLength()));
            String model = hex.substring(DiscoveryThread.UDP_MODEL_NAME_IDX, DiscoveryThread.UDP_MODEL_NAME_IDX + DiscoveryThread.UDP_MODEL_NAME_LEN);
            assertEquals(DeviceInfo.getDeviceName(), new com.obterel.vk6000.Utils.StringTransformer().hexToString(model));
            // The two hex characters at UDP_CHKSUM_IDX must equal the checksum DiscoveryThread
            // computes over the whole hex string.
            assertTrue(hex.substring(DiscoveryThread.UDP_CHKSUM_IDX, DiscoveryThread.UDP_CHKSUM_IDX + 2)
                    .equalsIgnoreCase(new DiscoveryThread(null).getCheckSum(hex)));
            // The answer also begins with the exact probe bytes.
            assertArrayEquals(probe, Arrays.copyOf(answer.getData(), probe.length));
        } finally {
            MainApplication.stopUDPServer();
        }
    }

    /** The management (Unizon) server hands each connection to ClientHandler, which answers a login. */
    @Test
    public void tcpServer_answersALoginOnEachConnection() throws Exception {
        MainApplication.startTCPServer();
        try {
            // Two connections, one after the other, show that the server keeps accepting after the
            // first client closes.
            for (int client = 0; client < 2; client++) {
                // The server may not be listening yet right after start, hence the retries.
                try (Socket socket = connectWithRetry()) {
                    socket.setSoTimeout(5000);
                    // version 1, command 0x0001 (login), 8-byte length 0, checksum = sum of the 11 bytes
                    byte[] header = {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2};
                    // The only nonzero bytes before the last are the two 1s, so their sum 2 goes
                    // in the checksum byte.
                    socket.getOutputStream().write(header);
                    byte[] reply = new byte[12];
                    int n = 0;
                    // A single read may return fewer bytes than asked, so reads continue until all
                    // 12 have arrived.
                    while (n < reply.length)
                        n += socket.getInputStream().read(reply, n, reply.length - n);
                    // The reply must carry 1 in its first byte, 0xC0 in its second and 1 in its
                    // third.
                    assertEquals(1, reply[0]);
                    assertEquals((byte) 0xC0, reply[1]);
                    assertEquals(1, reply[2]);
                }
            }
        } finally {
            MainApplication.stopTCPServer();
        }
    }

    /**
     * Tries up to 51 connections (i from 0 to 50) 100 ms apart, idling the main looper between
     * tries so work posted there can run. After the last failure the ConnectException is rethrown.
     */
    private static Socket connectWithRetry() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 13346);
            } catch (java.net.ConnectException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
