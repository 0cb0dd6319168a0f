/*
 * Runs the control box in a separate JVM through BoxStandIn and walks the app's screens against it
 * as a user would, checking the dialogs and files each step leaves. startBox and stopBox own that
 * process; setUp joins the box network before each test and tearDown stops the process after it.
 * Screens move on through openNext, which takes the next activity from the application's
 * started-activity queue and keeps controller and current on the screen on top; the other helpers
 * act on current. waitFor and dialogWith poll the main looper, since search and download results
 * are only delivered as it runs.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obterel.vk6000.NetworkModule.BoxStandIn;
import com.obterel.vk6000.NetworkModule.ControlBoxJobsTest;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.IPHistory;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Finding the control box stand-in (stubs/box, on 127.0.0.1) and downloading its two viewers, from
 * the launcher through the welcome, download and viewer list screens, and the errors those screens
 * report on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadViewersTest {

    /**
     * Passed to the box as -Dbox.host, and the IP the messages checked below name.
     */
    private static final String BOX = "127.0.0.1";
    /** the box by its host name, as a user may type it */
    private static final String NAME = "localhost";
    /**
     * Folder under the app's files directory that the downloaded viewers are stored in, as the
     * file checks expect.
     */
    private static final String FOLDER = "VK2100_1_00:10:74:00:00:01";
    /**
     * Name of the second viewer, shared with ControlBoxJobsTest.
     */
    private static final String LOBBY = ControlBoxJobsTest.LOBBY;

    private Process box;
    /**
     * Controller and activity of the screen on top; openNext replaces both.
     */
    private ActivityController<? extends Activity> controller;
    private Activity current;

    /**
     * The box in its own JVM (BoxStandIn.launch), with the given -D options; tried again
     * while another box still holds its ports.
     */
    private void startBox(String... options) throws Exception {
        // Stops any box left running so its ports can be freed.
        BoxStandIn.stop();
        List<String> all = new ArrayList<>(List.of("-Dbox.host=" + BOX));
        all.addAll(Arrays.asList(options));
        // Retries once a second for up to two minutes while launch returns null.
        long end = System.currentTimeMillis() + 120000;
        do {
            box = BoxStandIn.launch("controlbox.ControlBox", "Control box stand-in", System.out::println, all.toArray(new String[0]));
            if (box == null)
                Thread.sleep(1000);
        } while (box == null && System.currentTimeMillis() < end);
        assertNotNull("the box did not start", box);
    }

    private void stopBox() throws InterruptedException {
        if (box != null) {
            box.destroy();
            // Waits for the process to end so the next test's box can take the ports.
            box.waitFor();
            box = null;
        }
    }

    @Before
    public void setUp() throws Exception {
        BoxStandIn.joinTheBoxNetwork();
    }

    @After
    public void tearDown() throws InterruptedException {
        stopBox();
    }

    /** Lets the main looper run (Volley replies, task results) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails after 40 s of wall time; the first idle lets a condition already met by queued
        // work pass without sleeping.
        long end = System.currentTimeMillis() + 40000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen the current one started, as Android would bring it to the front. */
    private void openNext(Class<? extends Activity> expected) throws Exception {
        // peek leaves the intent on the queue, so getNextStartedActivity below takes the same one.
        waitFor("a screen to open", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The old screen is paused before the new one is set up and stopped after, the order
        // Android uses when one activity covers another.
        if (controller != null)
            controller.pause();
        ActivityController<? extends Activity> previous = controller;
        // Builds the class the intent names, with that intent, so its extras reach the new screen.
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        current = controller.get();
        if (previous != null)
            previous.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher intent, as the app starts, up to the welcome screen. */
    private void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity resolved for the launcher intent, which must be
        // ModeSelectActivity.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(ModeSelectActivity.class.getName(), launcher);
        main.setClassName(RuntimeEnvironment.getApplication(), launcher);
        controller = Robolectric.buildActivity(ModeSelectActivity.class, main).setup();
        current = controller.get();
        // ModeSelect goes on to StartActivity at once, so launch ends on the welcome screen.
        openNext(StartActivity.class);
    }

    /** The latest dialog on screen that holds the given view. */
    private static AlertDialog dialogWith(int viewId) throws InterruptedException {
        // A one-element array lets the lambda hand the dialog back.
        AlertDialog[] found = {null};
        waitFor("a dialog", () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searches newest first and skips dialogs no longer showing, so an earlier dialog with
            // the same view is not returned.
            for (int i = shown.size() - 1; i >= 0; i--)
                if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                    found[0] = (AlertDialog) shown.get(i);
                    return true;
                }
            return false;
        });
        return found[0];
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private String string(int id) {
        return current.getString(id);
    }

    private void search(String typed) throws Exception {
        ((TextView) current.findViewById(R.id.ipText)).setText(typed);
        current.findViewById(R.id.ipCheckBtn).performClick();
    }

    private ExpandableListView table() {
        return (ExpandableListView) current.findViewById(R.id.downloadViewerListView);
    }

    private void tick(int child) {
        ExpandableListView list = table();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        // getChildAt counts only rows on screen, so the first visible position is taken off the
        // flat one; for example child 1 of the expanded group 0 sits at flat position 2, and with
        // row 1 at the top it is view 1.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, child);
        // the next frame lays the rows out, which hands their checked state to the adapter
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void enterKey(String key) throws InterruptedException {
        AlertDialog dialog = dialogWith(R.id.accessKeyField);
        ((TextView) dialog.findViewById(R.id.accessKeyField)).setText(key);
        // dialogWith waits for the access key dialog to show before the key is typed and
        // submitted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void startFindsTheBoxAndBothViewersAreDownloadedAfterAWrongAccessKey() throws Exception {
        startBox();
        launch();
        current.findViewById(R.id.startBtn).performClick();
        // two viewers: no quick download, the download screen lists the box found
        openNext(DownloadActivity.class);
        // One group for the one box found, labelled by model and ID.
        assertEquals(1, table().getExpandableListAdapter().getGroupCount());
        assertEquals("VK2100 - ID 1", ((java.util.Map<?, ?>) table().getExpandableListAdapter().getGroup(0)).get("group"));

        // searched again by its name, which joins the IP history
        search(NAME);
        // The download mode layout hides once the search has returned, which marks its end.
        waitFor("the search", () -> !current.findViewById(R.id.downloadModeLayout).isShown());
        assertEquals(2, table().getExpandableListAdapter().getChildrenCount(0));

        tick(0);
        tick(1);
        current.findViewById(R.id.downloadBtn).performClick();
        // the box wants an access key; the lobby's is refused when wrong and asked again
        enterKey("1357");
        // The retry comes as a new access key dialog, found as the latest one showing.
        AlertDialog retry = dialogWith(R.id.accessKeyField);
        assertTrue(text(retry, R.id.accessKeyMsg).startsWith(string(R.string.IDALERT_ACCESS_ALERT_RETRY)));
        // The retry message names the box by the host name typed, not by its IP.
        assertTrue(text(retry, R.id.accessKeyMsg).contains("IP:" + NAME));
        enterKey("2468");

        // After the accepted key the download finishes and the success alert shows.
        AlertDialog done = dialogWith(R.id.alertMsg);
        assertEquals(string(R.string.IDS_DOWNLOAD_SUCCESS), text(done, R.id.alertMsg));
        // Its neutral button closes the alert and opens the viewer list.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        openNext(ViewerListActivity.class);

        ListView list = (ListView) current.findViewById(R.id.viewerListView);
        // Both viewers are listed by room name, meeting room first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Meeting room", list.getAdapter().getItem(0));
        assertEquals("Lobby", list.getAdapter().getItem(1));

        // the files stored: each zip, unpacked with its GUI file and hardware checksum, and the viewer map
        File files = current.getFilesDir();
        // One box in the book, holding both viewers.
        assertEquals(1, DownloadViewerBook.boxList.size());
        List<ViewerInfo> stored = DownloadViewerBook.boxList.get(0).getViewerInfos();
        assertEquals(2, stored.size());
        for (ViewerInfo info : stored) {
            assertTrue(new File(files, FOLDER + "/" + info.getViewerName() + ".zip").isFile());
            assertTrue(new File(info.getXmlPath()).isFile());
            assertTrue(new File(info.getHwChksumPath()).isFile());
        }
        // The second viewer stored is the lobby.
        assertEquals(LOBBY, stored.get(1).getViewerName());
        assertEquals("Lobby", stored.get(1).getRoomName());
        assertTrue(new File(files, "VIEWER_MAP").isFile());
        assertTrue(new File(files, "IP_MAPPING_TABLE").isFile());
        assertTrue(new File(files, "IP_HISTORY").isFile());
        // Only the typed host name is in the history; the start screen's search added nothing.
        assertEquals("[" + NAME + "]", IPHistory.getInstance().getHistory().toString());
    }

    @Test
    public void aBoxWhoseFirmwareTheAppCannotUseIsReportedAfterTheSearch() throws Exception {
        // The box is started with a box.cgiVersion option the app refuses, so the search ends in
        // the new-firmware alert naming the box's IP.
        startBox("-Dbox.cgiVersion=3");
        launch();
        current.findViewById(R.id.startBtn).performClick();
        AlertDialog alert = dialogWith(R.id.alertMsg);
        assertEquals(string(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP) + string(R.string.IDS_IP_ADDRESS) + ": " + BOX + "\n",
                text(alert, R.id.alertMsg));
        // Dismissing the alert still leads on to the download screen.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        openNext(DownloadActivity.class);
    }

    @Test
    public void anIpTypedWrongAndABoxThatStopsAnsweringAreReported() throws Exception {
        startBox();
        // Starts on the download screen directly, without the launcher.
        controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        current = controller.get();

        // The last part is over 255, so the app refuses the format before any search.
        search("127.0.0.300");
        AlertDialog wrong = dialogWith(R.id.alertMsg);
        assertEquals(string(R.string.IDALERT_IP_FORMAT_INCORRECT), text(wrong, R.id.alertMsg));
        wrong.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        search(BOX);
        waitFor("the search", () -> !current.findViewById(R.id.downloadModeLayout).isShown());
        assertEquals(1, table().getExpandableListAdapter().getGroupCount());
        tick(0);
        // Stopped after the search and the tick, so the download finds no box; the alert then
        // names it by ID and IP.
        stopBox();
        current.findViewById(R.id.downloadBtn).performClick();
        AlertDialog gone = dialogWith(R.id.alertMsg);
        assertEquals(string(R.string.IDS_CHK_CONNECTION_N_ID) + "\n" + string(R.string.IDALERT_NO_BOX) + "\nID:1, IP:" + BOX + "\n",
                text(gone, R.id.alertMsg));
    }
}
