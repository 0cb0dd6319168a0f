/*
 * Robolectric tests of the maintenance screens started from the viewer list, run against
 * BoxStandIn on the loopback address. Each test first calls downloadBothViewers, which empties the
 * static books, runs GetInfoTask on its own thread and then a DownloadTask for each viewer, all
 * with LOBBY_KEY. The screens are opened by a button on ViewerListActivity, and typeAccessKey
 * answers each access-key prompt with that same key. Network replies arrive on the main looper, so
 * waitFor idles it until a condition holds. The box runs for the whole class and keeps uploaded
 * data, so a port edited by one test is what later tests of the class find.
 */
package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obterel.vk6000.NetworkModule.BoxStandIn;
import com.obterel.vk6000.NetworkModule.ControlBoxJobsTest;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.Model.IpMapping.ONVIFMappingData;
import com.obterel.vk6000.Model.IpMapping.PJLinkMappingData;
import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.GetInfoTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The maintenance screens opened from the viewer list, against the control box stand-in
 * (stubs/box) on 127.0.0.1: EditViewerActivity updates and removes downloaded viewers,
 * IpManagementActivity downloads the box's IP table and uploads a LAN device's edited port.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerManagementTest {

    /**
     * The box is reached on the loopback address, and the IP table's LAN IP is expected to match
     * it.
     */
    private static final String BOX = "127.0.0.1";
    private static final String MEETING_ROOM = ControlBoxJobsTest.MEETING_ROOM;
    private static final String LOBBY = ControlBoxJobsTest.LOBBY;
    /**
     * Used for the lobby download and for every access-key prompt in these tests.
     */
    private static final String LOBBY_KEY = "2468";

    @BeforeClass
    public static void startBox() throws Exception {
        BoxStandIn.start();
    }

    /** The next class gets a box as it starts: this one keeps the uploaded table. */
    @AfterClass
    public static void stopBox() {
        // Stopping the box here means its uploaded table does not carry over to the next class.
        BoxStandIn.stop();
    }

    /** Replies still under way (the extenders' status) reach this class's screens, not the next class. */
    @After
    public void deliverLateReplies() throws InterruptedException {
        // About 3 s of idling (100 passes of 30 ms), so replies for this class's screens are
        // handled before the next test starts.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper (Volley replies, task results) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is polled for up to 30 s, 20 ms apart.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so work posted by the step that met it has also
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Both viewers of the box, downloaded as the download screen does it (the lobby with its key). */
    private static void downloadBothViewers() throws Exception {
        // the books are static: a box or record of an earlier test (with its files dir) goes first
        DownloadViewerBook.boxList.clear();
        // The IP mapping records are static too, so they are emptied before a new download.
        IpMappingTable.getInstance().setIpMappingRecords(new ArrayList<>());
        LinkedList<String> ips = new LinkedList<>();
        ips.add(BOX);
        // GetInfoTask runs on its own thread while this thread keeps idling the main looper, so
        // anything the task posts there is handled; waitFor returns once that thread has ended.
        Thread getInfo = new Thread(() -> new GetInfoTask(ips, ControlBoxBook.DOWNLOAD_Q_IDX, GetInfoTask.Type.AUTO_SEARCH, null).startTask());
        getInfo.start();
        waitFor("getinfo", () -> !getInfo.isAlive());
        for (String viewer : new String[] {MEETING_ROOM, LOBBY}) {
            // A plain activity hosts each download's progress dialog.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A one-element array lets the callback record the result; a non-null entry marks the
            // download as finished.
            String[] done = {null};
            Map<String, ArrayList<String>> boxInfo = new HashMap<>();
            // Each run asks the box for a single viewer, the meeting room first and then the
            // lobby, both with LOBBY_KEY.
            boxInfo.put(BOX, new ArrayList<>(List.of(viewer)));
            new DownloadTask(activity, new ProgressDialog(activity), result -> done[0] = result, LOBBY_KEY)
                    .execute(boxInfo, new HashMap<>());
            waitFor("download of " + viewer, () -> done[0] != null);
        }
    }

    private static <T extends Activity> T startFromViewerList(int buttonId, Class<T> screen) {
        ViewerListActivity list = Robolectric.buildActivity(ViewerListActivity.class).setup().get();
        list.findViewById(buttonId).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The button must start the expected screen; that intent is then replayed to build the
        // screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View tile(GridView grid, int pos) {
        // A fresh view is built from the adapter on each call, so after a click the tile is
        // fetched again to see its new state.
        return grid.getAdapter().getView(pos, null, grid);
    }

    private static void typeAccessKey() {
        AlertDialog keyDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) keyDialog.findViewById(R.id.accessKeyField)).setText(LOBBY_KEY);
        keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editViewerUpdatesOneViewerRemovesTheOtherAndShowsDetails() throws Exception {
        downloadBothViewers();
        EditViewerActivity edit = startFromViewerList(R.id.editViewerBtn, EditViewerActivity.class);
        GridView grid = edit.findViewById(R.id.editViewerGridView);
        // Position 0 is the add tile, and the two viewers take positions 1 and 2.
        assertEquals(3, grid.getAdapter().getCount()); // the add tile and two viewers
        ViewerInfo meeting = (ViewerInfo) edit.getAdapter().getViewerList()[1];
        ViewerInfo lobby = (ViewerInfo) edit.getAdapter().getViewerList()[2];
        assertEquals(MEETING_ROOM, meeting.getViewerName());

        // details show the box the viewer came from, and hide again
        tile(grid, 1).findViewById(R.id.viewerDetailButton).performClick();
        // The tile is rebuilt to show the detail state the click switched on.
        View details = tile(grid, 1);
        assertEquals("VK2100", ((TextView) details.findViewById(R.id.modelNameView)).getText().toString());
        assertEquals(BOX, ((TextView) details.findViewById(R.id.ipContentTextView)).getText().toString());
        // Details show the model, the box's IP and the controller number the viewer came from.
        assertEquals("1", ((TextView) details.findViewById(R.id.controllerContentTextView)).getText().toString());
        details.findViewById(R.id.hideViewerDetailButton).performClick();
        // After hiding the details, the normal tile with its update button is shown again.
        assertNotNull(tile(grid, 1).findViewById(R.id.updateButton));

        // update: getinfo, the box asks for its access key, then the viewer is downloaded again
        File gui = new File(meeting.getXmlPath());
        assertTrue(gui.delete());
        tile(grid, 1).findViewById(R.id.updateButton).performClick();
        // The update first runs getinfo, and the box then asks for its access key through a dialog
        // that holds the key field.
        waitFor("the access key prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.accessKeyField) != null);
        typeAccessKey();
        waitFor("the updated viewer", gui::isFile);
        // The outcome is shown in a dialog with an alertMsg view, which must carry the
        // download-success text.
        waitFor("the success message", () -> ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg) != null);
        assertEquals(edit.getString(R.string.IDS_DOWNLOAD_SUCCESS),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg)).getText().toString());

        // remove: after the confirmation the files and the record are gone
        tile(grid, 2).findViewById(R.id.removeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lobby's files are deleted, and the grid drops to the add tile plus one viewer.
        assertFalse(new File(lobby.getViewerPath()).exists());
        assertEquals(2, grid.getAdapter().getCount());
        // The book is reloaded from its file, so the checks below test what was saved, not only
        // the copy in memory.
        DownloadViewerBook.loadViewerListFromFile();
        // The viewer's parent folder name is the key the book uses, together with the viewer path.
        String folder = new File(lobby.getViewerPath()).getParentFile().getName();
        assertNull(DownloadViewerBook.getInstance().getViewerInfo(folder, lobby.getViewerPath()));
        assertNotNull(DownloadViewerBook.getInstance().getViewerInfo(folder, meeting.getViewerPath()));

        // the add tile opens the download screen
        ListAdapter adapter = grid.getAdapter();
        // The add tile opens the download screen.
        grid.performItemClick(adapter.getView(0, null, grid), 0, 0);
        assertEquals(DownloadActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    private static IpManagementActivity openIpManagement() throws Exception {
        // The IP management screen asks for the box's access key before it reads the table.
        IpManagementActivity ip = startFromViewerList(R.id.ipManageBtn, IpManagementActivity.class);
        waitFor("the access key prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.accessKeyField) != null);
        typeAccessKey();
        // The record is fetched before the wait, and the check watches its mapping list until it
        // holds all 5 of the box's devices.
        IpMappingRecord record = IpMappingTable.getInstance().getMappingRecord(1);
        waitFor("the box's IP table", () -> record.getMappingDatas().size() == 5);
        return ip;
    }

    private static LanDeviceDetailDialog openProjector(IpManagementActivity ip) {
        ExpandableListView list = ip.findViewById(R.id.ipListView);
        // Child 0 of group 0 is the projector, opened directly through the screen's click handler.
        ip.onChildClick(list, null, 0, 0, 0);
        LanDeviceDetailDialog dialog = (LanDeviceDetailDialog) ShadowDialog.getLatestDialog();
        String port = ((PJLinkMappingData) IpMappingTable.getInstance().getMappingRecord(1).getMappingDatas().get(0)).getPort();
        // The read-only view shows the stored port before editing starts.
        assertEquals(port, ((TextView) dialog.findViewById(R.id.secondValue)).getText().toString());
        // The edit button switches the dialog to its edit fields.
        dialog.editBtn.performClick();
        return dialog;
    }

    @Test
    public void ipManagementDownloadsTheTableAndUploadsAnEditedPort() throws Exception {
        downloadBothViewers();
        IpManagementActivity ip = openIpManagement();
        IpMappingRecord record = IpMappingTable.getInstance().getMappingRecord(1);
        assertEquals(BOX, record.getLanIp());
        MappingData projector = record.getMappingDatas().get(0);
        assertTrue(projector instanceof PJLinkMappingData);
        // 4352 is the port as the box first serves it; a port uploaded by another test of this
        // class changes this value.
        assertEquals("4352", ((PJLinkMappingData) projector).getPort());
        // after the table, the status of the viewers' extenders (both online at the box)
        waitFor("the extenders' status", () -> {
            // Box 1 in the download queue must report status for both viewers' extenders.
            ArrayList<ControlBox> boxes = ControlBoxBook.getInstance().getBoxByDid(1, ControlBoxBook.DOWNLOAD_Q_IDX);
            return !boxes.isEmpty() && boxes.get(0).getExtList() != null && boxes.get(0).getExtList().size() == 2;
        });
        for (ExtenderInfo extender : ControlBoxBook.getInstance().getBoxByDid(1, ControlBoxBook.DOWNLOAD_Q_IDX).get(0).getExtList())
            assertTrue(extender.isOnline());

        // the controller's web icon opens the box's own page
        ExpandableListView list = ip.findViewById(R.id.ipListView);
        // The group row is built from the adapter to reach the controller's IP and web icon.
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals(BOX, ((TextView) group.findViewById(R.id.controllerIp)).getText().toString());
        group.findViewById(R.id.webButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof VKWebDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // the projector's port edited and applied: the box keeps it, as the next download shows
        LanDeviceDetailDialog dialog = openProjector(ip);
        ((EditText) dialog.findViewById(R.id.secondEditText)).setText("4353");
        dialog.applyBtn.performClick();
        // The dialog closes once the upload has finished.
        waitFor("the upload", () -> !dialog.isShowing());
        // then the screen reads the table again, asking for the key anew
        waitFor("the access key prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.accessKeyField) != null);
        typeAccessKey();
        // The same record is refilled in place, so it holds the box's table again.
        waitFor("the box's table again", () -> record.getMappingDatas().size() == 5);
        // The re-downloaded port is 4353, which shows that the box kept the upload.
        assertEquals("4353", ((PJLinkMappingData) record.getMappingDatas().get(0)).getPort());
    }

    @Test
    public void theDeviceDialogRefusesAnInvalidPort() throws Exception {
        downloadBothViewers();
        IpManagementActivity ip = openIpManagement();
        LanDeviceDetailDialog dialog = openProjector(ip);
        EditText port = dialog.findViewById(R.id.secondEditText);
        // The stored port may be 4352 or 4353, depending on whether the upload test ran first, so
        // it is read instead of assumed.
        String stored = port.getText().toString(); // the box keeps an upload of the other test

        // a letter typed into the port is taken back at once
        port.append("x");
        assertEquals(stored, port.getText().toString());
        assertNotNull(port.getError());

        // a port beyond 16 bits is refused on Apply: nothing is sent and the dialog stays open
        port.setText("70000");
        dialog.applyBtn.performClick();
        assertEquals(dialog.getContext().getString(R.string.IDALERT_PORT_FORMAT_INCORRECT), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // After the refusal, the stored port is unchanged.
        assertEquals(stored, ((PJLinkMappingData) IpMappingTable.getInstance().getMappingRecord(1).getMappingDatas().get(0)).getPort());
    }

    @Test
    public void aCameraOpenedForEditingKeepsItsStoredAddress() throws Exception {
        downloadBothViewers();
        IpManagementActivity ip = openIpManagement();
        List<MappingData> devices = IpMappingTable.getInstance().getMappingRecord(1).getMappingDatas();
        // The first ONVIF entry is located in the table; the loop assumes that the table holds
        // one.
        int camera = 0;
        while (!(devices.get(camera) instanceof ONVIFMappingData))
            camera++;
        // The camera's index is passed as both the child position and its id.
        ip.onChildClick(ip.findViewById(R.id.ipListView), null, 0, camera, camera);
        LanDeviceDetailDialog dialog = (LanDeviceDetailDialog) ShadowDialog.getLatestDialog();
        dialog.editBtn.performClick();
        // the row Apply saves the address from holds the camera's own
        assertEquals("/onvif/device_service", ((EditText) dialog.findViewById(R.id.fifthEditText)).getText().toString());
    }
}
