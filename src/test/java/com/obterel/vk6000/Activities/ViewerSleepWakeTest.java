package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.HTTP.ConnectRequest;
import com.obterel.vk6000.Utils.RadarHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sleep mode of a demo viewer as preferences 9 (minutes), 13 (sleep option) and 29 (wake option)
 * set it: SleepModeTimer dims the window to half at 30 s before the set time and to the minimum at
 * it; a touch, or on the VK330A panel five radar readings, bring the system brightness back. The
 * timer is a java.util.Timer, so these tests wait real time (one minute is the shortest setting).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerSleepWakeTest {

    private static final int SYSTEM_BRIGHTNESS = 200;
    private ActivityController<ViewerActivity> controller;
    private RadarHandler radar;
    private File feed;

    @After
    public void tearDown() {
        if (controller != null) {
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainApplication.setDemo(false);
        if (radar != null) {
            radar.stopRadarHandler();
            ReflectionHelpers.setStaticField(MainApplication.class, "m_radarHandler", null);
            System.clearProperty("serialport:/dev/ttyS4");
            feed.delete();
        }
    }

    private ViewerActivity openDemoViewer(String sleepMinutes, String sleepOption, String wakeOption) throws Exception {
        MainApplication.setDemo(false); // a demo stores no preferences
        VKPreferenceManager prefs = VKPreferenceManager.getInstance();
        prefs.putPreference(VKPreferenceManager.SLEEP_MODE_TIME_IDX, sleepMinutes);
        prefs.putPreference(VKPreferenceManager.SLEEP_MODE_OPTION_IDX, sleepOption);
        prefs.putPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX, wakeOption);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, SYSTEM_BRIGHTNESS);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        MainApplication.setDemo(true);
        ViewerListActivity list = Robolectric.buildActivity(ViewerListActivity.class).setup().get();
        list.openViewer(0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static float brightness(ViewerActivity viewer) {
        shadowOf(Looper.getMainLooper()).idle();
        return viewer.getWindow().getAttributes().screenBrightness;
    }

    /** Waits until the window has this brightness (of 255); returns the milliseconds waited. */
    private static long waitForBrightness(ViewerActivity viewer, int level, long timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (Math.abs(brightness(viewer) - level / 255f) > 0.001f && System.currentTimeMillis() - start < timeoutMs) {
            Thread.sleep(200);
        }
        assertEquals(level / 255f, brightness(viewer), 0.001f);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void screenDimsAfterTheSetTimeAndATouchWakesIt() throws Exception {
        ViewerActivity viewer = openDemoViewer("1", "0", "1");
        assertEquals(SYSTEM_BRIGHTNESS / 255f, brightness(viewer), 0.001f);
        // the viewer dims the screen itself, so the system must not turn it off
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        long halfDim = waitForBrightness(viewer, SYSTEM_BRIGHTNESS / 2, 40000);
        assertTrue("dimmed after " + halfDim + " ms", halfDim > 25000);
        waitForBrightness(viewer, 1, 40000);

        long now = System.currentTimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(SYSTEM_BRIGHTNESS / 255f, brightness(viewer), 0.001f);
    }

    @Test
    public void deviceSettingSleepLeavesTheScreenToTheSystem() throws Exception {
        ViewerActivity viewer = openDemoViewer("1", "1", "1");
        assertNull(viewer.m_sleepTimer);
        assertEquals(0, viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void fiveRadarReadingsWakeTheDimmedPanel() throws Exception {
        String[] identity = ConnectRequest.VK330A_IDENTIFY.split(" ", 2);
        ShadowBuild.setManufacturer(identity[0]);
        ShadowBuild.setModel(identity[1]);
        feed = File.createTempFile("ttyS4", null);
        System.setProperty("serialport:/dev/ttyS4", feed.getPath());
        // as MainApplication starts it on the VK330A, and the Set button of the settings turns it on
        radar = new RadarHandler();
        ReflectionHelpers.setStaticField(MainApplication.class, "m_radarHandler", radar);
        MainApplication.EnableRadarPIR(true);

        // wake mode unset: the panel's default, wake by sensor
        ViewerActivity viewer = openDemoViewer("1", "0", "");
        waitForBrightness(viewer, SYSTEM_BRIGHTNESS / 2, 40000);

        try (FileOutputStream port = new FileOutputStream(feed, true)) {
            for (int i = 0; i < 4; i++) {
                port.write("1\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(300);
            }
            assertEquals(SYSTEM_BRIGHTNESS / 2 / 255f, brightness(viewer), 0.001f);
            port.write("1\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        waitForBrightness(viewer, SYSTEM_BRIGHTNESS, 3000);
    }
}
