package com.obterel.vk6000.Utils.RBSUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.NetworkModule.BoxStandIn;
import com.obterel.vk6000.NetworkModule.ControlBoxJobsTest;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.GetRBSInfoTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Utils.FloatingService;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RBSActionData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Room booking through the box stand-in's TCP channel: the meeting data a viewer gets, the
 * actions of the RBS dialogs, the box's reminder and the PIN identification.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomBookingTest {

    /**
     * The viewer wired up in connect(); the TCP client, the object book and the dialogs all hang
     * off it.
     */
    private ViewerActivity viewer;
    /**
     * Kept so disconnect() can stop it before the connection closes.
     */
    private KeepAliveTCPTask keepAlive;
    /**
     * Reflective handle to ViewerActivity's static instance, kept to clear it after each test.
     */
    private Field instance;

    @BeforeClass
    public static void startBox() throws Exception {
        BoxStandIn.start();
    }

    @AfterClass
    public static void stopBox() {
        BoxStandIn.stop();
    }

    /**
     * Polls for up to 20 000 ms. Each round idles the main looper so the messages posted by the
     * TCP client and the tasks run on the test thread, then sleeps 20 ms. The final assertion
     * re-checks and fails with the given message.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The latest dialog once it is of the given type and not the one before. */
    private static <T extends Dialog> T awaitDialog(Class<T> type, Dialog before) throws InterruptedException {
        // Needs a dialog of the type that is not the same object as before; passing null accepts
        // the first one of that type.
        await("no " + type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog() != before);
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** A viewer connected over the TCP channel, with the floating RBS button, and its meeting data. */
    @Before
    public void connect() throws Exception {
        // Lets the floating service add its overlay.
        ShadowSettings.setCanDrawOverlays(true);
        // Both maps are static and filled by the previous test; they are cleared so the count of 3
        // below only counts this download.
        MainApplication.m_currentMeetingData.clear();
        MainApplication.m_meetingIndexData.clear();
        ViewerInfo info = ControlBoxJobsTest.download(ControlBoxJobsTest.MEETING_ROOM, "", new HashMap<>());
        // get() without setup(): the activity exists but onCreate never runs, so its fields are
        // set by hand below.
        viewer = Robolectric.buildActivity(ViewerActivity.class).get();
        viewer.viewerInfo = info;
        viewer.objectBook = ControlBoxJobsTest.parseGui(info);
        // The field is static and private, so it is set through reflection with a null target, so
        // code that reaches the viewer through it finds this one.
        instance = ViewerActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, viewer);
        MainApplication.setCurrentActivity(viewer);
        // Creates the floating service whose instance RBSInfoDialog is given in the first test,
        // with the UI switch that the class comment's floating RBS button needs.
        Robolectric.buildService(FloatingService.class).create().get().changeUI(true, false);

        // The address must be in the queue before TCPClient is built with that queue.
        viewer.getConnectQ().add("127.0.0.1");
        // The handler is on the main looper, so the client's callbacks run only when await idles
        // it.
        viewer.tcpClient = new TCPClient(new Handler(Looper.getMainLooper()), viewer.getConnectQ());
        viewer.tcpClient.openConnection();
        keepAlive = new KeepAliveTCPTask(viewer.tcpClient, viewer.getConnectQ(), 10, 1);
        keepAlive.execute((Handler) null);
        await("no key table", () -> ControlBoxBook.getInstance().getBoxByIp("127.0.0.1", ControlBoxBook.DOWNLOAD_Q_IDX).get(0).getKeyTable() != null);

        // Requests every room's data; the reply fills m_currentMeetingData.
        new GetRBSInfoTask(viewer.tcpClient, viewer.getConnectQ(), viewer.objectBook.getViewerId(), "", RBSValueDefine.RBS_CMS_INDEX_SELECT_ALL).execute((Handler) null);
        // Three rooms, R1 to R3 as the tests use them.
        await("no meeting data", () -> MainApplication.m_currentMeetingData.size() == 3);
    }

    @After
    public void disconnect() throws Exception {
        // Stops the keep-alive before the connection it writes to is closed, then drops the shared
        // dialog, the current activity and the static instance so the next test starts from
        // connect() alone.
        keepAlive.stop();
        viewer.tcpClient.closeConnection();
        MainApplication.DismissRbsInfoDialogSafety();
        MainApplication.setCurrentActivity(null);
        instance.set(null, null);
    }

    /**
     * Reads the status the box's replies left in the shared map; a room id that is not there
     * throws a NullPointerException.
     */
    private static int roomStatus(String roomId) {
        return MainApplication.m_currentMeetingData.get(roomId).getRoomStatus();
    }

    /** The floating button's room booking dialog opened again on the first room, and one of its buttons tapped. */
    private static void tapInInfoDialog(int button) {
        // Index 0 is reset before each show so every tap acts on the first room, R1.
        MainApplication.m_rbsInfoDialog.m_currentIndex = 0;
        MainApplication.m_rbsInfoDialog.show();
        MainApplication.m_rbsInfoDialog.findViewById(button).performClick();
    }

    @Test
    public void aMeetingIsCheckedInAndOutAndARoomBookedIsRemindedOfItsEndAndReleased() throws Exception {
        assertEquals(RBSValueDefine.ROOM_STATUS_RESERVED, roomStatus("R1"));
        assertEquals("Weekly review", MainApplication.m_currentMeetingData.get("R1").getMeetingInfo().getTitle());
        assertEquals(RBSValueDefine.ROOM_STATUS_AVAILABLE, roomStatus("R2"));
        // Stored in the static field that tapInInfoDialog and DismissRbsInfoDialogSafety use.
        MainApplication.m_rbsInfoDialog = new RBSInfoDialog(viewer, FloatingService.getInstance(), 11);

        tapInInfoDialog(R.id.btnCheckIn);
        // null as before: the first auto-close dialog of the test is accepted.
        RBSAutoCloseDialog checkedIn = awaitDialog(RBSAutoCloseDialog.class, null);
        assertEquals(RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, checkedIn.m_type);
        assertEquals(RBSValueDefine.ROOM_STATUS_OCCUPIED, roomStatus("R1"));

        tapInInfoDialog(R.id.btnCheckOut);
        // Passing the previous dialog keeps the check-in dialog, still the latest until the reply
        // arrives, from being taken for this one.
        RBSAutoCloseDialog checkedOut = awaitDialog(RBSAutoCloseDialog.class, checkedIn);
        // Check-out is reported with the auto-checkout alert type.
        assertEquals(RBSValueDefine.RBS_ALERT_AUTO_CHECKOUT, checkedOut.m_type);
        assertEquals(RBSValueDefine.ROOM_STATUS_AVAILABLE, roomStatus("R1"));

        // booked for the shortest time, 30 minutes: the box reminds of the end at once
        tapInInfoDialog(R.id.btnBooking);
        RBSAutoCloseDialog booked = awaitDialog(RBSAutoCloseDialog.class, checkedOut);
        // A booking is reported with the same success type as a check-in.
        assertEquals(RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, booked.m_type);
        assertEquals(RBSValueDefine.ROOM_STATUS_OCCUPIED, roomStatus("R1"));
        // The reminder arrives after the booking's dialog, so it is awaited relative to that one.
        RBSRemindDialog remind = awaitDialog(RBSRemindDialog.class, booked);

        // Checking out from the reminder releases the room just as the info dialog's button did.
        remind.findViewById(R.id.btnCheckOut).performClick();
        RBSAutoCloseDialog released = awaitDialog(RBSAutoCloseDialog.class, remind);
        assertEquals(RBSValueDefine.RBS_ALERT_AUTO_CHECKOUT, released.m_type);
        assertEquals(RBSValueDefine.ROOM_STATUS_AVAILABLE, roomStatus("R1"));
    }

    @Test
    public void aRoomWithPinIdentificationSendsThePinAndAWrongOneIsAnsweredAsAnError() throws Exception {
        RBSDialogHandler.CheckRBSIdentification(new RBSActionData(774, 30, 0, "R2", ""));
        RBSIdentityPinCodeDialog pin = awaitDialog(RBSIdentityPinCodeDialog.class, null);
        for (int key : new int[] {R.id.oneBtn, R.id.twoBtn, R.id.threeBtn, R.id.enterBtn})
            ((Button) pin.findViewById(key)).performClick();
        RBSAutoCloseDialog error = awaitDialog(RBSAutoCloseDialog.class, pin);
        assertEquals(RBSValueDefine.RBS_ALERT_ERROR, error.m_type);
        // The content is also the failure message, so a wrong prefix shows the actual text.
        assertTrue(error.m_content, error.m_content.startsWith("Quick booking failed."));
        assertEquals(RBSValueDefine.ROOM_STATUS_AVAILABLE, roomStatus("R2"));

        // A second attempt is awaited relative to the error dialog, which is the latest one until
        // the PIN dialog appears.
        RBSDialogHandler.CheckRBSIdentification(new RBSActionData(774, 30, 0, "R2", ""));
        pin = awaitDialog(RBSIdentityPinCodeDialog.class, error);
        // Enters 2, 4, 6, 8 and confirms, which books R2.
        for (int key : new int[] {R.id.twoBtn, R.id.fourBtn, R.id.sixBtn, R.id.eightBtn, R.id.enterBtn})
            ((Button) pin.findViewById(key)).performClick();
        RBSAutoCloseDialog booked = awaitDialog(RBSAutoCloseDialog.class, pin);
        assertEquals(RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, booked.m_type);
        assertEquals(RBSValueDefine.ROOM_STATUS_OCCUPIED, roomStatus("R2"));
    }

    @Test
    public void aCardTappedOnThePanelWithAReaderIdentifiesTheBooking() throws Exception {
        // the panel with a card reader: its viewer registers the reader's receiver
        ShadowBuild.setManufacturer("ATEN");
        // With manufacturer and model set first, registerReceiver takes the card reader's path.
        ShadowBuild.setModel("VK330");
        // The method is private and onCreate never ran, so it is called by reflection on the
        // hand-built viewer.
        Method register = ViewerActivity.class.getDeclaredMethod("registerReceiver");
        register.setAccessible(true);
        register.invoke(viewer);

        RBSDialogHandler.CheckRBSIdentification(new RBSActionData(774, 30, 0, "R3", ""));
        RBSIdentityCardDialog card = awaitDialog(RBSIdentityCardDialog.class, null);
        // A tag with UID 04A1B2C3, broadcast as the reader would send it, answers the card dialog
        // opened for R3.
        MainApplication.getContext().sendBroadcast(new Intent(RFIDReceiver.ACTION_TAG_DISCOVERED).putExtra("UID", "04A1B2C3"));
        RBSAutoCloseDialog booked = awaitDialog(RBSAutoCloseDialog.class, card);
        assertEquals(RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, booked.m_type);
        assertEquals(RBSValueDefine.ROOM_STATUS_OCCUPIED, roomStatus("R3"));
    }
}
