/*
 * Runs DownloadTask's three steps directly on the test thread against a local HTTPS stub, so the
 * assertions see the finished result. The stub records the decoded request form and answers with
 * the A9 record. One box sits in ControlBoxBook's download queue at the requested address. The
 * checks cover the form sent, the not-completed map, the unused callback and the alert text.
 */
package com.obterel.vk6000.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.R;
import com.obterel.vk6000.NetworkModule.SelfSignedBox;
import com.sun.net.httpserver.HttpsServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * DownloadTask posts the viewer form to a box with a self-signed certificate (MySSLSocketFactory);
 * a busy box answers with an "A9" result record in place of the zip, which ends in an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskBoxReplyTest {

    @Test
    @SuppressWarnings("unchecked")
    public void busyBoxEndsTheDownloadWithAnAlert() throws Exception {
        AtomicReference<String> form = new AtomicReference<>();
        // The handler URL-decodes the whole body before storing it, so the access key's own &
        // appears unescaped in the expected form.
        HttpsServer box = SelfSignedBox.start(DownloadTask.DOWNLOAD_CGI_CMD, exchange -> {
            form.set(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] body = "A9{\"Result\":4}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // The address is host:port with the stub's ephemeral port. The same string keys
            // boxInfo and appears in the alert text.
            String ip = "127.0.0.1:" + box.getAddress().getPort();
            ControlBox controlBox = new ControlBox();
            controlBox.setIp(ip);
            controlBox.setModelName("VK2100");
            controlBox.setDeviceId(7);
            controlBox.setMac("00:10:74:00:00:07");
            // The download queue is a shared singleton, so it is cleared first and then holds only
            // this box.
            ControlBoxBook.getInstance().clearAllItem(ControlBoxBook.DOWNLOAD_Q_IDX);
            ControlBoxBook.getInstance().addItem(ControlBoxBook.DOWNLOAD_Q_IDX, controlBox);
            Map<String, ArrayList<String>> boxInfo = new HashMap<>();
            // Each box address maps to a list of file names, and this name becomes the form's
            // fileName field.
            boxInfo.put(ip, new ArrayList<>(Collections.singletonList("1_0056")));
            Map<String, ArrayList<String>> notCompleted = new HashMap<>();

            Activity activity = Robolectric.buildActivity(Activity.class).get();
            AtomicReference<String> completed = new AtomicReference<>();
            DownloadTask task = new DownloadTask(activity, new ProgressDialog(activity), completed::set, "key&1");
            // The three steps are called in the order an AsyncTask would call them, all on this
            // thread.
            task.onPreExecute();
            task.doInBackground(boxInfo, notCompleted);
            task.onPostExecute(null);

            assertEquals("fileName=1_0056&accKey=key&1", form.get());
            assertTrue(notCompleted.isEmpty());
            // The completion callback stores whatever it receives. It stays null, so the busy
            // reply reports no completion.
            assertNull(completed.get());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            String busy = MainApplication.getContext().getString(R.string.IDALERT_CONNECT_BUSY);
            // The expected text is the busy string, a newline, then ID:7, IP: followed by the
            // stub's host:port.
            assertEquals(busy + "\nID:7, IP:" + ip, ((TextView) alert.findViewById(R.id.alertMsg)).getText().toString());
        } finally {
            // Stopping with delay 0 frees the port even when an assertion has failed.
            box.stop(0);
        }
    }
}
