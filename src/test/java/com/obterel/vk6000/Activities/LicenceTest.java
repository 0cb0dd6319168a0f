/*
 * Opens the licence screens from the viewer list and checks the errors they show: a licence
 * request the server refuses, a form without an email, and enabling without a SID. open takes the
 * intent a button click starts and builds the expected activity from it, and awaitAlert runs the
 * main looper until the app's alert shows. The refused request goes to a local LicenceServer
 * through the JVM's HTTPS proxy setting, and the requests it recorded are checked afterwards.
 * licenceFile names the files a granted request would leave; the first and last tests expect them
 * to be missing.
 */
package com.obterel.vk6000.Activities;

import static com.obterel.vk6000.Activities.LoadLogActivityTest.openFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.R;

import java.io.File;
import java.util.List;

import licenceserver.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The about screen's licence part as the viewer list opens it. The licence server is its stand-in
 * (stubs/licence), which refuses every request; nothing passes the licence checks.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Clicks the button on from, checks the screen it starts and builds that screen from the
     * started intent.
     */
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> expected) {
        Intent intent = openFrom(from, buttonId);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static LicenseAppInfoActivity openAbout() {
        Activity list = Robolectric.buildActivity(ViewerListActivity.class).setup().get();
        return open(list, R.id.aboutBtn, LicenseAppInfoActivity.class);
    }

    /** The message of the app's alert (dialog_alert) once it shows, waiting for the tasks behind it. */
    private static String awaitAlert() throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s; each round first runs the main looper so the task
        // results behind the alert are delivered.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Newest dialog first, and only one still showing, so a dismissed earlier alert is not
            // read.
            for (int j = shown.size() - 1; j >= 0; j--) {
                TextView message = shown.get(j).findViewById(R.id.alertMsg);
                if (message != null && shown.get(j).isShowing())
                    return message.getText().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert shown");
    }

    private static File licenceFile(String name) {
        // Inside the VKLicense folder of the app's external files directory.
        return new File(MainApplication.getContext().getExternalFilesDir(null), "VKLicense" + File.separator + name);
    }

    @Test
    public void licenceRequest_isRefusedByTheServerAndTheRefusalShown() throws Exception {
        LicenseFormActivity form = open(openAbout(), R.id.button_apply, LicenseFormActivity.class);
        ((EditText) form.findViewById(R.id.companyEditText)).setText("Obterel Test");
        ((EditText) form.findViewById(R.id.emailEditText)).setText("admin@example.com");

        // try-with-resources closes the server even when an assertion fails.
        try (LicenceServer server = new LicenceServer()) {
            // The JVM's proxy setting points the app's HTTPS connections at this machine's stand-in.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
            try {
                form.findViewById(R.id.button_lic_form_confirm).performClick();
                assertEquals(form.getString(R.string.IDALERT_SEND_SID_FAIL), awaitAlert());
            } finally {
                // Cleared in finally so later tests do not go through the proxy.
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            }
            // The server records each request; the first must be the POST to the SID path and
            // carry the typed email.
            assertFalse(server.requests.isEmpty());
            String request = server.requests.get(0);
            assertTrue(request, request.startsWith("POST /rest/license/sid/raw "));
            assertTrue(request, request.contains("admin@example.com"));
        }
        // Once the refusal shows, the spinner is gone and neither the SID nor the licence file was
        // written.
        assertFalse(form.mSpinner.isShowing());
        assertFalse(licenceFile("vk_app_pro.sid").exists());
        assertFalse(licenceFile("vk_app_pro.lic").exists());
    }

    @Test
    public void emptyEmail_isRefusedByTheForm() throws Exception {
        LicenseFormActivity form = open(openAbout(), R.id.button_apply, LicenseFormActivity.class);
        ((EditText) form.findViewById(R.id.companyEditText)).setText("Obterel Test");

        form.findViewById(R.id.button_lic_form_confirm).performClick();

        assertEquals(form.getString(R.string.IDALERT_SOME_FIELDS_REQUIRED), awaitAlert());
        // The missing field's label turns red.
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.emailTextView)).getCurrentTextColor());
        assertFalse(form.mSpinner.isShowing());
    }

    /** Enabling needs the SID the server hands out; without one the app asks to apply first. */
    @Test
    public void enable_withoutASid_asksToApplyFirst() throws Exception {
        LicenseAppInfoActivity about = openAbout();
        about.findViewById(R.id.button_enable).performClick();
        // With no SID from the server, enabling stops at the apply-first alert and writes no
        // licence file.
        assertEquals(about.getString(R.string.IDALERT_APPLY_LICENSE_FIRST), awaitAlert());
        assertFalse(licenceFile("vk_app_pro.lic").exists());
    }
}
