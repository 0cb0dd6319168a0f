/*
 * Writes a sid file where the task looks for it, then starts an HTTP server on the loopback
 * address that records the request and answers 403. The test then calls doInBackground directly.
 * The result arrives as a message posted to a main-looper handler, so the test pumps that looper
 * until the message appears, then checks its code and the exact multipart body.
 */
package com.obterel.vk6000.Task.LicenseTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obterel.vk6000.MainApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence check uploads the panel's sid file as a multipart part to a licence server on
 * 127.0.0.1, which refuses it; the refusal's return code becomes the handler's message.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTaskTest {

    @Test
    public void sidFileReachesTheServerAndItsRefusalIsReported() throws Exception {
        // The sid file is vk_app_pro.sid in VKLicense under the app's external files folder.
        // mkdirs creates the folder on first use and leaves an existing one alone.
        File dir = new File(MainApplication.getContext().getExternalFilesDir(null), "VKLicense");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "vk_app_pro.sid"))) {
            out.write("SID-DATA".getBytes(StandardCharsets.UTF_8));
        }
        AtomicReference<String> contentType = new AtomicReference<>();
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler captures the Content-Type header and the body before it answers, so both are
        // set by the time the task reads the refusal.
        server.createContext("/license/check", exchange -> {
            contentType.set(exchange.getRequestHeaders().getFirst("Content-Type"));
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] refusal = "{\"returnCode\":10007}".getBytes(StandardCharsets.UTF_8);
            // The reply is 403 with returnCode 10007 in a JSON body. For this reply the test
            // expects message 1571 on the handler.
            exchange.sendResponseHeaders(403, refusal.length);
            exchange.getResponseBody().write(refusal);
            exchange.close();
        });
        server.start();
        try {
            AtomicReference<Integer> what = new AtomicReference<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    what.set(msg.what);
                }
            };

            // The task runs directly on the test thread rather than through execute, with null as
            // the third constructor argument.
            new LicenseCheckTask(MainApplication.getContext(), handler, null)
                    .doInBackground("http://127.0.0.1:" + server.getAddress().getPort() + "/license/check");
            // Messages posted to the main looper run only when the test idles it. The loop stops
            // once the message has arrived or after 400 rounds of 25 ms, about 10 seconds.
            for (int i = 0; i < 400 && what.get() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(Integer.valueOf(1571), what.get());
            assertTrue(contentType.get(), contentType.get().startsWith("multipart/form-data;boundary="));
            // The boundary is everything after the first '=' in Content-Type, which the header
            // places right after boundary with no space.
            String boundary = contentType.get().substring(contentType.get().indexOf('=') + 1);
            // The exact body is one part named sidFile with an empty filename, a CRLF, the file's
            // bytes, and then the closing boundary with its two trailing dashes.
            assertEquals("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"sidFile\"; filename=\"\"\r\n"
                    + "Content-Type: multipart/form-data\r\n\r\n"
                    + "SID-DATA\r\n"
                    + "--" + boundary + "--\r\n", body.get());
        } finally {
            server.stop(0);
        }
    }
}
