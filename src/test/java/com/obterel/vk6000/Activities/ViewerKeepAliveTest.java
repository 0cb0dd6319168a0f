/*
 * Keeps a viewer session open against BoxStandIn while the viewer is hidden, and checks that it is
 * reused on return. The test downloads the meeting-room viewer, opens it from the first row of the
 * viewer list and polls the box until a "tcp 128" request shows that the session is live. It then
 * pauses the viewer, runs the KeepAliveService that the viewer asked to start, and tells the
 * shadow ActivityManager that the service is running. After that, it collects the box's requests
 * over two 7-second windows, one in the background and one after resuming. The received list
 * gathers the requests between polls and is emptied at each phase boundary.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.BoxStandIn;
import com.obterel.vk6000.NetworkModule.ControlBoxJobsTest;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.KeepAliveService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A viewer connected to the control box stand-in goes to the background and comes back: onPause
 * starts KeepAliveService, the session's TCP keep-alive goes on meanwhile, and the return resumes
 * the same session (no disconnect, getinfo or connect) and stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerKeepAliveTest {

    /**
     * Requests the box reported, gathered across polls; each phase clears it, so its checks see
     * only that phase's traffic.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Kept so that the teardown can close the viewer; it stays null if the test fails before the
     * viewer is built.
     */
    private ActivityController<ViewerActivity> controller;

    @BeforeClass
    public static void startBox() throws Exception {
        // One box is started for the whole class.
        BoxStandIn.start();
    }

    @After
    public void close() {
        // The test ends with the viewer resumed, so it is paused, stopped and destroyed in order
        // to release its session.
        if (controller != null)
            controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The current page is cleared, so a later test does not find this viewer registered.
        MainApplication.setCurrentPage(null);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition is polled for up to 30 s, with the main looper idled every 20 ms so that
        // callbacks and replies run between checks.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(what + " did not happen", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the viewer run for this long and returns what the box received meanwhile. */
    private List<String> boxReceivesDuring(long ms) throws Exception {
        // The viewer runs for the whole span, with the looper idled so its timers fire; the box is
        // read only once, at the end.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // An empty command is sent only to read the requests the box has logged.
        received.addAll(BoxStandIn.command(""));
        // The result is a copy, so clearing the buffer does not empty what is returned.
        List<String> got = new ArrayList<>(received);
        received.clear();
        return got;
    }

    private static boolean any(List<String> requests, String prefix) {
        for (String r : requests)
            if (r.startsWith(prefix))
                return true;
        return false;
    }

    @Test
    public void theSessionIsKeptInTheBackgroundAndResumedWithoutANewConnect() throws Exception {
        ActivityManager am = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Available and total memory are both set to 2L << 30 = 2,147,483,648 bytes, so the device
        // reports all of its memory free.
        memory.availMem = memory.totalMem = 2L << 30;
        shadowOf(am).setMemoryInfo(memory);
        // The meeting-room viewer is downloaded with an empty access key; it becomes row 0 of the
        // viewer list.
        ControlBoxJobsTest.download(ControlBoxJobsTest.MEETING_ROOM, "", new HashMap<>());

        VKPreferenceManager.getInstance().putPreference(26, "true");
        // The box's earlier log is read and discarded, so only this session's requests are
        // collected from here on.
        BoxStandIn.command("");
        ViewerListActivity list = Robolectric.buildActivity(ViewerListActivity.class).setup().get();
        shadowOf((ListView) list.findViewById(R.id.viewerListView)).performItemClick(0);
        // The intent that the list recorded is replayed to build the viewer itself.
        controller = Robolectric.buildActivity(ViewerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        controller.windowFocusChanged(true);
        waitFor("the keep-alive answer", () -> {
            try {
                received.addAll(BoxStandIn.command(""));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // A "tcp 128" request shows that the session's keep-alive is running.
            return any(received, "tcp 128");
        });
        // Keep-alive traffic from before the pause is dropped, so the background check sees only
        // new requests.
        received.clear();

        // to the background: the viewer starts the service, which Android runs in the foreground
        controller.pause();
        // Pausing must have started KeepAliveService; the recorded intent is taken to run the
        // service by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built from that intent, and
        // it must post a foreground notification.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        // The shadow ActivityManager now lists the service as running, as the system would while
        // the viewer is hidden.
        shadowOf(am).setServices(List.of(running));
        controller.stop();

        // the box pings every 5 s; the session answers while the viewer is hidden
        List<String> background = boxReceivesDuring(7000);
        assertTrue(background.toString(), any(background, "tcp 128"));

        // back to the front: the same session goes on
        controller.restart().resume();
        controller.windowFocusChanged(true);
        // Coming back to the front must stop the service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(KeepAliveService.class.getName(), stopped.getComponent().getClassName());
        // The running list is emptied to match the stop.
        shadowOf(am).setServices(List.of());
        List<String> after = boxReceivesDuring(7000);
        assertTrue(after.toString(), any(after, "tcp 128"));
        // None of these requests may appear after the return, which shows that the old session
        // went on instead of a new connection being made.
        for (String request : new String[]{"disconnect.cgi", "getinfo.cgi", "connect.cgi", "tcp 4"})
            assertTrue(after.toString(), !any(after, request));
    }
}
