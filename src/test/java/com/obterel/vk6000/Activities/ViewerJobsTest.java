/*
 * Drives a downloaded viewer end to end against BoxStandIn, which starts once for the class, and
 * checks both the requests the box gets and what the screens show. Before each test the viewer is
 * downloaded; each test then opens it from the list and waits for the box's traffic with
 * boxReceives. boxReceives consumes the shared received list in order, so its calls in a test must
 * follow the order the box gets the requests. Taps and clicks drive the viewer, and waitFor runs
 * the main looper until the screen shows the box's answer. After each test the activity is torn
 * down and the current page cleared.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.ObjectBook.UIBar;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIIFrame;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ObjectBook.UIStatic;
import com.obterel.vk6000.Model.ObjectBook.UIWebComponent;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.BoxStandIn;
import com.obterel.vk6000.NetworkModule.ControlBoxJobsTest;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Operating a downloaded viewer against the control box stand-in (stubs/box): ViewerListActivity
 * opens it, ViewerActivity runs its connect chain over HTTP (preference 26 off) or the TCP channel
 * (on), and its buttons run their scripts on the box.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

    /**
     * Shared with ControlBoxJobsTest so both download the same viewer; the "_GUI"-less form of it
     * names the scripts and the vName below.
     */
    private static final String MEETING_ROOM = ControlBoxJobsTest.MEETING_ROOM;
    /** what the box received since the last check */
    private final List<String> received = new ArrayList<>();

    /**
     * Static and run once, so every test in the class talks to the same running box.
     */
    @BeforeClass
    public static void startBox() throws Exception {
        BoxStandIn.start();
    }

    /**
     * Kept so close() can take the viewer through pause, stop and destroy; it stays null until
     * open() has built the activity.
     */
    private ActivityController<ViewerActivity> controller;

    /** The meeting room viewer downloaded from the box through the app's DownloadTask, on a device with memory to spare. */
    @Before
    public void download() throws Exception {
        // Memory is set before the download so the app sees 2 GiB free of 2 GiB total (2L << 30 =
        // 2 * 1073741824 bytes).
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ControlBoxJobsTest.download(MEETING_ROOM, "", new HashMap<>());
    }

    /** The viewer leaves as Android ends it, so the next one starts alone. */
    @After
    public void close() {
        // Null when a test failed before open() reached buildActivity, and then there is nothing
        // to end.
        if (controller != null)
            controller.pause().stop().destroy();
        // Runs what the teardown posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
        // object() and several checks read MainApplication's current page, so a page left from
        // this test would be looked up in the next.
        MainApplication.setCurrentPage(null);
    }

    /**
     * Unlike BooleanSupplier, met() may throw, so checks can call code that declares exceptions.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    /** Lets the main looper run until the condition holds (at most 30 s). */
    private static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 30, condition);
    }

    /**
     * The condition is checked before any looper work, so one that already holds returns at once
     * without idling.
     */
    private static void waitFor(String what, int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!condition.met()) {
            // The deadline is checked only while the condition fails, so a slow last check still
            // passes if it succeeds.
            assertTrue(what + " did not happen", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper so far; results that other threads post
            // back only show up once it runs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the box has received a request that matches, and returns it. */
    private String boxReceives(String what) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] found = {null};
        waitFor("box receiving " + what + " after " + received, () -> {
            // Each poll appends what the box got since the last check, so nothing is lost between
            // polls.
            received.addAll(BoxStandIn.command(""));
            for (String r : received)
                if (r.startsWith(what)) {
                    found[0] = r;
                    return true;
                }
            return false;
        });
        // Drops the match and everything before it: with [getinfo, guichecksum, getfeature] and a
        // match on guichecksum, only [getfeature] is left. A later call therefore only matches
        // requests that came after this one, which checks the order.
        received.subList(0, received.indexOf(found[0]) + 1).clear();
        return found[0];
    }

    /** Opens the first viewer of ViewerListActivity with preference 26 set and waits for the keep-alive. */
    private ViewerActivity open(boolean tcp) throws Exception {
        VKPreferenceManager.getInstance().putPreference(26, String.valueOf(tcp));
        // Discards what the box got before this point, so earlier requests are not matched against
        // this viewer.
        BoxStandIn.command("");
        ViewerListActivity list = Robolectric.buildActivity(ViewerListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.viewerListView);
        // Clicking the first row makes the list start the viewer; Robolectric records the intent
        // instead of launching it.
        shadowOf(rows).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The viewer is built from the recorded intent, so it opens with what the list put in it.
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        // setup() does not give the window focus, so it is reported here as a shown window would
        // get it.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private static View view(ViewerActivity viewer, String objId) {
        UIObject object = viewer.objectBook.lookupUIObject(objId);
        // The id is the message, so a failing lookup names the missing object.
        assertNotNull(objId, object);
        return object.getObjView();
    }

    /** A finger down and up on the view, as the screen delivers them. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events are at (1,1) inside the view, with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up comes 50 ms after the down, well under Android's long-press timeout, so the view
        // reads a short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Handlers that the tap posted to the main looper run before tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button and waits for the window that its state machine shows and lays out on the
     * machine's own thread, with the main looper at rest meanwhile (Robolectric's views are not
     * laid out on two threads at once).
     */
    private static void clickAndWaitOffMain(View button, String what, Condition shown) throws Exception {
        // Unlike waitFor, this loop never idles the main looper while the other thread lays out
        // the window.
        button.performClick();
        long end = System.currentTimeMillis() + 30000;
        while (!shown.met()) {
            assertTrue(what + " did not happen", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // A showing window may still be laid out; the half second lets the machine's thread finish
        // before the test touches it.
        Thread.sleep(500);
    }

    /** Runs an action on the thread of the view's window, then gives that thread time to finish with it. */
    private static void onWindowThread(View view, Runnable action) throws InterruptedException {
        view.post(action);
        // A post gives no sign of completion, so the half second is the only wait for the action
        // and what it starts.
        Thread.sleep(500);
    }

    private void connectsAndRunsAButton(boolean tcp) throws Exception {
        ViewerActivity viewer = open(tcp);
        // Each boxReceives here must come after the one before it, so this sequence checks the
        // order of the whole connect chain.
        boxReceives("getinfo.cgi");
        boxReceives("guichecksum.cgi {vName=" + MEETING_ROOM.replace("_GUI", ""));
        boxReceives("getfeature.cgi");
        // Preference 26 on: the connection goes over the TCP channel, with no connect.cgi,
        // clearmsg.cgi, extConnStatus.cgi or viewersync.cgi.
        if (tcp) {
            boxReceives("tcp 4 {hws=");
        } else {
            boxReceives("connect.cgi {hws=");
            boxReceives("clearmsg.cgi");
            boxReceives("extConnStatus.cgi");
            boxReceives("viewersync.cgi");
            // the box runs scripts over TCP (getfeature), so the channel opens after the sync
            boxReceives("tcp 3 {pid=");
        }
        boxReceives("tcp 7 {type=keepalive");
        // Only the TCP connection asks for this after the keep-alive.
        if (tcp)
            boxReceives("tcp 5 {id=all");
        boxReceives("tcp 128"); // the answer to the box's keep-alive
        // Once connected, the viewer shows page fd100001.
        assertEquals("fd100001", MainApplication.getCurrentPage().getObjId());

        tap(view(viewer, "fe000001"));
        // The script path is the name without "_GUI", then _Action/Script/, then the object id and
        // _Press.
        boxReceives("tcp 1 {cmd=" + MEETING_ROOM.replace("_GUI", "") + "_Action/Script/fe000001_Press");
        TextView statics = ((UIStatic) viewer.objectBook.lookupUIObject("fe00000b")).getTextView();
        // The static changes only when the box reports back, so this waits rather than asserting
        // at once.
        waitFor("the static showing the box's state", () -> "Lights on".contentEquals(statics.getText()));
    }

    @Test
    public void overHttpTheViewerConnectsAndAButtonRunsItsScript() throws Exception {
        connectsAndRunsAButton(false);
    }

    @Test
    public void overTheTcpChannelTheViewerConnectsAndAButtonRunsItsScript() throws Exception {
        connectsAndRunsAButton(true);
    }

    /**
     * Looks objects up in the page now shown, not in the viewer's own book, so buttons on a page
     * reached by a jump are found too.
     */
    private static UIObject object(String objId) {
        return MainApplication.getCurrentPage().getObjectBook().lookupUIObject(objId);
    }

    /**
     * If MEETING_ROOM were "Room_GUI", this would be "Room_Action/Script/".
     */
    private static final String SCRIPTS = MEETING_ROOM.replace("_GUI", "") + "_Action/Script/";

    @Test
    public void toggleRadioAndPageJumpShowWhatTheBoxReports() throws Exception {
        ViewerActivity viewer = open(false);
        // Waiting for the answer to the keep-alive is enough here, because the whole chain comes
        // before it.
        boxReceives("tcp 128");
        UIButton power = (UIButton) object("fe000002");
        tap(power.getObjView());
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000002_Press");
        // The toggle is checked only after the box answers the script.
        waitFor("the toggle on", power::isChecked);

        UIButton hdmi1 = (UIButton) object("fe000003"), hdmi2 = (UIButton) object("fe000004");
        // The first input is checked from the start, before any tap.
        assertTrue(hdmi1.isChecked());
        tap(hdmi2.getObjView());
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000004_Press");
        // Both conditions together check that the radios exclude each other.
        waitFor("the second radio checked", () -> hdmi2.isChecked() && !hdmi1.isChecked());

        tap(view(viewer, "fe000006"));
        // This jump sends no script the test waits for; only the page change is checked.
        waitFor("the settings page", () -> "fd100002".equals(MainApplication.getCurrentPage().getObjId()));
    }

    /** A disabled button (enable type 1) takes no touch, so it does not even beep. */
    @Test
    public void aDisabledButtonTakesNoTouch() throws Exception {
        ViewerActivity viewer = open(false);
        boxReceives("tcp 128");
        // Button sound on, so a tap that reached the button would play a tone.
        VKPreferenceManager.getInstance().putPreference(VKPreferenceManager.BUTTON_SOUND_IDX, "true");
        ((UIButton) object("fe000001")).getButtonProperties().setEnableType(1);
        // Counts the tones played so far, since the recorder keeps earlier tests' tones.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        tap(view(viewer, "fe000001"));
        // An unchanged count shows the disabled button took no touch.
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
    }

    /** The text the box last put on the status static. */
    private static void staticShows(String text) throws Exception {
        TextView statics = ((UIStatic) object("fe00000b")).getTextView();
        waitFor("the static showing " + text, () -> text.contentEquals(statics.getText()));
    }

    @Test
    public void aButtonBehindAPasswordRunsOnlyWithTheRightOne() throws Exception {
        ViewerActivity viewer = open(true);
        boxReceives("tcp 128");
        enterButtonPassword(viewer, "1111");
        // The password typed goes to the box with the command; this first one is wrong.
        assertTrue(boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000007_Press").contains("pwd=1111"));
        // The loop keeps the last showing dialog whose message contains the password error.
        Dialog[] error = {null};
        waitFor("the password error", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                // alerts that come while one is showing are added to its text
                if (d.isShowing() && d.findViewById(R.id.alertMsg) != null
                        && ((TextView) d.findViewById(R.id.alertMsg)).getText().toString().contains(viewer.getString(R.string.IDALERT_PWD_ERROR)))
                    error[0] = d;
            return error[0] != null;
        });
        // Dismissed so the next prompt shows on its own and not under the error.
        error[0].dismiss();

        enterButtonPassword(viewer, "4321");
        // With the right password the script runs and the box updates the static.
        assertTrue(boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000007_Press").contains("pwd=4321"));
        staticShows("Shutting down");
    }

    /** Presses the shutdown button and answers its password prompt. */
    private static void enterButtonPassword(ViewerActivity viewer, String password) throws Exception {
        clickAndWaitOffMain(view(viewer, "fe000007"), "the password prompt", () -> viewer.passwordDialog != null && viewer.passwordDialog.isShowing());
        onWindowThread(viewer.passwordDialog.getWindow().getDecorView(), () -> {
            ((EditText) viewer.passwordDialog.findViewById(R.id.accessKeyField)).setText(password);
            viewer.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    @Test
    public void aProjectDialogIsAnsweredBeforeTheScriptRunsAndATimedMessageClosesItself() throws Exception {
        ViewerActivity viewer = open(false);
        boxReceives("tcp 128");
        clickAndWaitOffMain(view(viewer, "fe000008"), "the project dialog", () -> viewer.getCurrentDialog() != null && viewer.getCurrentDialog().isShowing());
        // The OK object lives in the dialog's own object book, not the page's.
        View ok = viewer.getCurrentDialog().getDialogData().getObjectBook().lookupUIObject("f9000083").getObjView();
        // The click runs on the dialog window's thread, where that window was laid out.
        onWindowThread(ok, ok::performClick);
        // The script goes to the box only after the dialog is answered.
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000008_Press");
        staticShows("Screen down");

        // performClick skips the touch path; this button only needs a click.
        view(viewer, "fe000009").performClick();
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000009_Press");
        waitFor("the message", () -> viewer.getCurrentMessage() != null && viewer.getCurrentMessage().isShowing());
        // its progress runs 2 s, then it closes
        waitFor("the message closing", () -> viewer.getCurrentMessage() == null);
    }

    @Test
    public void aSliderSendsItsValueAndALongPressSendsPressAndRelease() throws Exception {
        ViewerActivity viewer = open(true);
        boxReceives("tcp 128");
        UIBar volume = (UIBar) object("fe00000a");
        // the box's state, 30 (ASCII hex) on 0..100 in 11 steps
        waitFor("the box's volume on the slider", () -> volume.getProgress() == 3);
        // The slider calls run together on the UI thread, as a user's drag would deliver them.
        viewer.runOnUiThread(() -> {
            volume.onStartTrackingTouch(null);
            volume.setProgress(5);
            volume.onStopTrackingTouch(null);
        });
        // level 11 over 0..100: step 5 is 50, sent as ASCII hex
        assertTrue(boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe00000a_Press").contains("3530"));
        staticShows("Volume set");

        View plus = view(viewer, "fe000005");
        // The same down time t is kept for the up, so both events form one gesture held across the
        // waits below.
        long t = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Press is sent while the finger is still down.
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000005_Press");
        staticShows("Volume up");
        // The up event sends Release, and the box then updates the static again.
        plus.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000005_Release");
        staticShows("Volume held");
    }

    @Test
    public void aSubPageJumpShowsTheSubPageAndItsWebPageInItsFrame() throws Exception {
        ViewerActivity viewer = open(false);
        boxReceives("tcp 128");
        UIIFrame frame = (UIIFrame) object("fe000015");
        tap(view(viewer, "fe000016"));
        // The frame shows the subpage only after the jump runs, so the wait checks the subpage id.
        waitFor("the presets in the frame", () -> frame.currentSubPage != null && "fd200001".equals(frame.currentSubPage.getObjId()));
        UIWebComponent plan = (UIWebComponent) frame.currentSubPage.getObjectBook().lookupUIObject("fe000017");
        // The web component's shadowed WebView records the URL it was told to load.
        assertEquals("https://127.0.0.1/plan.html", shadowOf(plan.webComponentUI.m_webView).getLastLoadedUrl());
        // The button is found in the subpage's book and tapped there.
        tap(frame.currentSubPage.getObjectBook().lookupUIObject("fe00000e").getObjView());
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe00000e_Press");
        staticShows("Preset 1");
    }

    @Test
    public void leavingWithTheAdminPasswordDisconnects() throws Exception {
        ViewerActivity viewer = open(false);
        boxReceives("tcp 128");
        // Sets the admin password to the value typed into the dialog below.
        VKPreferenceManager.getInstance().putPreference(2, "1234");
        try {
            // Back asks for the admin password before the viewer can leave.
            viewer.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.adminPwdField)).setText("1234");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            boxReceives("disconnect.cgi {pid=");
            assertEquals(ViewerListActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
            assertTrue(viewer.isFinishing());
        } finally {
            // Clears preference 2 even when an assertion fails, so later tests do not get an admin
            // password.
            VKPreferenceManager.getInstance().putPreference(2, "");
        }
    }

    @Test
    public void aBusyBoxShowsTheBusySpinnerUntilItIsFreeAndTheButtonRunsAgain() throws Exception {
        ViewerActivity viewer = open(true);
        boxReceives("tcp 128");
        // The box is told to report itself busy to the script that runs next.
        BoxStandIn.command("busy=1");
        tap(view(viewer, "fe000001"));
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000001_Press");
        waitFor("the busy spinner", () -> viewer.mSpinner.isShowing());
        // The spinner closes only when the box is free again; the same tap then runs the script
        // normally.
        waitFor("the box free again", () -> !viewer.mSpinner.isShowing());
        tap(view(viewer, "fe000001"));
        boxReceives("tcp 1 {cmd=" + SCRIPTS + "fe000001_Press");
        TextView statics = ((UIStatic) object("fe00000b")).getTextView();
        waitFor("the script's state", () -> "Lights on".contentEquals(statics.getText()));
    }

    @Test
    public void aBoxThatGoesAwayIsReconnectedInTheBackgroundAndTheChainRunsAgain() throws Exception {
        ViewerActivity viewer = open(true);
        boxReceives("tcp 128");
        // Stopping the box stops its keep-alive pings.
        BoxStandIn.stop();
        try {
            // the keep-alive gives up after about 40 s without the box's pings
            waitFor("the background reconnect", 70, viewer::isBgReconnecting);
        } finally {
            // Restarted in finally so later tests have a box even if the wait fails.
            BoxStandIn.start();
        }
        // Drops requests from before the stop, so only the reconnect's chain is matched.
        received.clear();
        boxReceives("getinfo.cgi");
        boxReceives("guichecksum.cgi");
        boxReceives("tcp 4 {hws=");
        boxReceives("tcp 128");
        // Once the chain has run again, background reconnecting is over.
        assertTrue(!viewer.isBgReconnecting());
    }

    @Test
    public void aBoxGoingAwayToUpgradeShowsTheDisconnectDialogAndReconnectRunsTheChainAgain() throws Exception {
        ViewerActivity viewer = open(true);
        boxReceives("tcp 128");
        // The box pushes this notification; the test expects the disconnect dialog offering
        // reconnect.
        BoxStandIn.command("notify=133");
        waitFor("the disconnect dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && viewer.getString(R.string.IDS_RECONNECT).contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
        // The viewer disconnects as soon as it shows the dialog, before the user answers.
        boxReceives("disconnect.cgi");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        boxReceives("getinfo.cgi");
        boxReceives("tcp 4 {hws=");
        boxReceives("tcp 128");
    }

    @Test
    public void aDifferentGuiChecksumOffersToDownloadTheViewerAgain() throws Exception {
        // The box reports a checksum that differs from the downloaded viewer's.
        BoxStandIn.command("checksum=0BADF00D");
        try {
            open(false);
            // Here guichecksum.cgi comes before getinfo.cgi, not after it as in the normal chain.
            boxReceives("guichecksum.cgi");
            boxReceives("getinfo.cgi");
            // the box asks for an access key (EnAccKeyType 2), so the download again starts from the key dialog
            waitFor("the access key dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.accessKeyField) != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.accessKeyField)).setText("2468");
            // Confirming the key starts the download again, and the key goes with download.cgi.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(boxReceives("download.cgi {fileName=" + MEETING_ROOM).contains("accKey=2468"));
        } finally {
            // Restores the checksum of the viewer downloaded first, so later tests connect without
            // a new download.
            BoxStandIn.command("checksum=" + DownloadViewerBook.boxList.get(0).getViewerInfos().get(0).getGuiChksum());
        }
    }
}
