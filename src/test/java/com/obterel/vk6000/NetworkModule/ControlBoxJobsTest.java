/*
 * Drives the app's network jobs end to end against the box at BoxStandIn.HOST, which is started
 * once for the whole class. A discovery round and getinfo fill ControlBoxBook. DownloadTask stores
 * and unpacks viewers under the app's files directory. The TCP channel's keep-alive handshake and
 * a runprog are checked against what a later viewer sync reports. The helpers chain: download
 * first runs a getinfo round into the download queue index, and the TCP test later reads the box's
 * key table from that index. Blocking jobs run on their own thread while the test thread idles
 * Robolectric's main looper, where Volley delivers its replies.
 */
package com.obterel.vk6000.NetworkModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.NetworkModule.HTTP.ViewerSyncRequest;
import com.android.volley.Request;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.HeaderInfo;
import com.obterel.vk6000.Module.HeaderParser;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.RunProgTCPTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's box jobs against the control box stand-in (stubs/box) on 127.0.0.1: discovery and
 * getinfo, download and unpack of a viewer, and the TCP channel's handshake and runprog.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlBoxJobsTest {

    /**
     * Every request and every ControlBoxBook lookup uses this one address, so the box's entries in
     * each queue index are found under it.
     */
    private static final String BOX = BoxStandIn.HOST;
    /**
     * First viewer the box lists. Its download needs no access key, and its GUI holds the button
     * fe000001 that the runprog test presses.
     */
    public static final String MEETING_ROOM = "1_004D0065006500740069006E006700200072006F006F006D_GUI";
    /**
     * Second viewer the box lists. Its project asks for an access key: a download with an empty
     * key leaves it in the not-completed map, and the key 2468 lets it through.
     */
    public static final String LOBBY = "2_004C006F006200620079_GUI";

    /**
     * Runs once before any test. Later tests reuse the box and whatever earlier jobs left in
     * ControlBoxBook and the files directory.
     */
    @BeforeClass
    public static void startBox() throws Exception {
        BoxStandIn.start();
    }

    /** Runs a blocking job off the main thread while the main looper delivers Volley's replies. */
    public static void runWhileIdling(Runnable job) throws InterruptedException {
        // The job gets a plain thread so that a job blocking on a Volley reply does not block the
        // looper that delivers that reply.
        Thread t = new Thread(job);
        t.start();
        // 30-second deadline: once it passes, the loop stops and the assertion below fails instead
        // of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            // Each pass runs the messages posted to the main looper so far, then sleeps 20 ms so
            // the worker and Volley's network threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("job did not finish", !t.isAlive());
    }

    /**
     * Runs one IP_MANAGE getinfo round for BOX into the given queue index and returns the first
     * box the book holds at that address. get(0) throws if the round added none.
     */
    private static ControlBox getInfo(int queueIdx) throws InterruptedException {
        LinkedList<String> ips = new LinkedList<>();
        ips.add(BOX);
        runWhileIdling(() -> new GetInfoTask(ips, queueIdx, GetInfoTask.Type.IP_MANAGE, null).startTask());
        return ControlBoxBook.getInstance().getBoxByIp(BOX, queueIdx).get(0);
    }

    @Test
    public void discoveryFindsTheBoxAndGetInfoReadsItsViewers() throws Exception {
        // the broadcast address the task computes from the DHCP info is the box's own address
        BoxStandIn.joinTheBoxNetwork();

        // Discovery runs with the getinfo queue index, so the box it finds is read back from that
        // index below.
        runWhileIdling(() -> new DiscoveryTask(null, ControlBoxBook.GETINFO_Q_IDX).startDiscovery());

        ControlBox found = ControlBoxBook.getInstance().getBoxByIp(BOX, ControlBoxBook.GETINFO_Q_IDX).get(0);
        // Model, id, viewer and room lists, licence limit and key type all come from the box's
        // getinfo reply on the discovered address.
        assertEquals("VK2100", found.getModelName());
        assertEquals(1, found.getDeviceId());
        assertEquals("1_004D0065006500740069006E006700200072006F006F006D_GUI", found.getvList().get(0)); // "Meeting room"
        assertEquals(2, found.getvList().size());
        assertEquals("Lobby", found.getrList().get(1));
        assertEquals(4, found.getLicenseLimitNumber());
        assertEquals(2, found.getEnAccKeyType());
    }

    /**
     * Fetches one viewer from BOX with the given access key and returns its stored ViewerInfo.
     * getInfo first puts the box in the download queue index. DownloadTask then runs with a
     * one-entry map from BOX to the viewer, and the main looper is idled until the task's callback
     * stores a non-null result. notCompleted goes straight to the task; the next test shows it
     * keyed by BOX when a viewer waits for its key.
     */
    public static ViewerInfo download(String viewer, String accessKey, Map<String, ArrayList<String>> notCompleted) throws Exception {
        ControlBox cb = getInfo(ControlBoxBook.DOWNLOAD_Q_IDX);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-slot array so the lambda can write the result; null means the task has not called
        // back yet.
        String[] done = {null};
        DownloadTask task = new DownloadTask(activity, new ProgressDialog(activity), result -> done[0] = result, accessKey);
        Map<String, ArrayList<String>> boxInfo = new HashMap<>();
        boxInfo.put(BOX, new ArrayList<>(java.util.List.of(viewer)));
        task.execute(boxInfo, notCompleted);
        long end = System.currentTimeMillis() + 30000;
        while (done[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The test takes an empty result string as success. Any other value, or null after the 30
        // s deadline, fails here.
        assertEquals("", done[0]);
        // Viewers are stored under filesDir/<model>_<deviceId>_<mac>/<viewer>/. DownloadViewerBook
        // is looked up with that folder name and that path, trailing slash included.
        String folder = cb.getModelName() + "_" + cb.getDeviceId() + "_" + cb.getMac();
        String viewerPath = MainApplication.getContext().getFilesDir().getPath() + "/" + folder + "/" + viewer + "/";
        return DownloadViewerBook.getInstance().getViewerInfo(folder, viewerPath);
    }

    @Test
    public void downloadTaskStoresAndUnpacksAViewerAndAskingForTheAccessKeyWhenTheProjectHasOne() throws Exception {
        // First viewer with an empty key, and nothing expected to be left incomplete.
        ViewerInfo info = download(MEETING_ROOM, "", new HashMap<>());

        assertNotNull(info);
        assertEquals("Room1", info.getRoomName());
        // The download leaves the GUI file, a resource folder with main.png, and a hardware
        // checksum file of 8 ASCII characters; the GUI checksum also has 8 characters.
        assertTrue(new File(info.getXmlPath()).isFile());
        assertTrue(new File(info.getResPath(), "main.png").isFile());
        assertEquals(8, new String(Files.readAllBytes(new File(info.getHwChksumPath()).toPath()), StandardCharsets.US_ASCII).length());
        assertEquals(8, info.getGuiChksum().length());
        // One connection with two extenders, as read from the downloaded project.
        assertEquals(1, info.getConnectionList().size());
        assertEquals(2, info.getConnectionList().get(0).getExtenderInfoList().size());

        // the viewer reads the stored GUI file as ViewerActivity does
        ObjectBook book = parseGui(info);
        assertEquals(2, book.getPageList().size());
        assertEquals("00000001", book.getViewerId());
        assertTrue(book.lookupUIObject("fe000002") instanceof UIButton);

        // the second project asks for an access key: without one the viewer is left for the key dialog
        Map<String, ArrayList<String>> notCompleted = new HashMap<>();
        String[] done = {null};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, ArrayList<String>> boxInfo = new HashMap<>();
        boxInfo.put(BOX, new ArrayList<>(java.util.List.of(LOBBY)));
        // This runs without download() so its empty-result assertion does not apply. Only the
        // not-completed map is checked for this fetch.
        new DownloadTask(activity, new ProgressDialog(activity), result -> done[0] = result, "").execute(boxInfo, notCompleted);
        long end = System.currentTimeMillis() + 30000;
        while (done[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The task leaves the box's address as a key in notCompleted for the viewer held back for
        // its key.
        assertTrue(notCompleted.containsKey(BOX));
        // A second fetch of the same viewer with key 2468 completes and yields stored viewer info.
        assertNotNull(download(LOBBY, "2468", new HashMap<>()));
    }

    /**
     * Reads a stored GUI file the way the viewer does. The scramble header gives the key and data
     * maps, the first entry of the structure version and the app version. ScrambleWrapper
     * descrambles the file with them, and VKXmlParser builds the ObjectBook from the UTF-8 XML and
     * the viewer's resource path.
     */
    public static ObjectBook parseGui(ViewerInfo info) throws Exception {
        byte[] file = Files.readAllBytes(new File(info.getXmlPath()).toPath());
        HeaderInfo header = new HeaderParser().parseScrambleHeader(file);
        byte[] xml = ScrambleWrapper.getInstance().getXMLDataFromFile(info.getXmlPath(), header.getScrambleKeyMap().x,
                header.getScrambleKeyMap().y, header.getScrambleDataMap().x, header.getScrambleDataMap().x,
                (int) header.getStructureVer()[0], header.getApVersion());
        return new VKXmlParser().parseXml2(new String(xml, StandardCharsets.UTF_8), info.getResPath());
    }

    @Test
    public void tcpHandshakeGivesTheKeyTableAndARunprogIsAnswered() throws Exception {
        // A fresh download puts the box in the download queue index; the handshake's key table is
        // read from that index below.
        ViewerInfo info = download(MEETING_ROOM, "", new HashMap<>());
        ObjectBook book = parseGui(info);
        // the viewer screen as far as the channel's threads read it: the current viewer and its objects
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).get();
        viewer.viewerInfo = info;
        viewer.objectBook = new ObjectBook();
        // The static instance field is set by reflection so the channel's threads find this
        // activity. The finally block sets it back to null so later tests do not see it.
        Field instance = ViewerActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, viewer);

        // Each message is copied with Message.obtain before it is queued, because Android may
        // recycle the original once handleMessage returns.
        LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        // The handler runs on its own HandlerThread, not the main looper, so replies still arrive
        // while the test thread blocks in poll.
        HandlerThread thread = new HandlerThread("box-test");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        LinkedList<String> ips = new LinkedList<>();
        ips.add(BOX);
        TCPClient client = new TCPClient(handler, ips);
        client.openConnection();
        // Executing this keep-alive task starts the handshake that fills the box's key table.
        KeepAliveTCPTask keepAlive = new KeepAliveTCPTask(client, ips, 10, 1);
        try {
            keepAlive.execute(handler);
            ControlBox cb = ControlBoxBook.getInstance().getBoxByIp(BOX, ControlBoxBook.DOWNLOAD_Q_IDX).get(0);
            // Waits up to 10 s for the handshake. If the key table is still null afterwards, the
            // length check below throws rather than failing an assertion.
            long end = System.currentTimeMillis() + 10000;
            while (cb.getKeyTable() == null && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(16, cb.getKeyTable().length);

            UIButton lights = (UIButton) book.lookupUIObject("fe000001");
            // The script path is the viewer name without _GUI, then _Action/Script/, then the file
            // name of the button's press action.
            String script = info.getViewerName().replace("_GUI", "") + "_Action/Script/" + lights.getPressProperty().getFileName();
            new RunProgTCPTask(client, ips, script, "1", lights, "-1").execute(handler);
            Message reply = null;
            // Polls in 10 s slices, skipping other messages, until the runprog reply with what 514
            // arrives.
            while (reply == null || reply.what != 514)
                reply = messages.poll(10, TimeUnit.SECONDS);
            assertEquals("fe000001", reply.getData().getString("objId"));
            // obj holds the reply's result list, which is expected to be empty here.
            assertTrue(((ArrayList<?>) reply.obj).isEmpty());

            // the state the script changed is what the next viewer sync reports
            ArrayList<ProtocolInfo> synced = new ArrayList<>();
            // The sync goes through the app's Volley queue. The main looper is idled below until
            // the listener adds the parsed list or the error listener adds a single null.
            MainApplication.getRequestQueue().add(new ViewerSyncRequest(Request.Method.POST, "https://" + BOX + "/cgi/viewersync.cgi",
                    synced::addAll, error -> synced.add(null)));
            end = System.currentTimeMillis() + 20000;
            while (synced.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            String statics = null;
            // Object ids are compared as lowercase hex. toHexString treats an int as unsigned, so
            // the negative id 0xfe00000b still prints as fe00000b.
            for (ProtocolInfo p : synced)
                if (p != null && "fe00000b".equals(Integer.toHexString(p.getObjId())))
                    statics = p.getDataContent();
            assertEquals("msg=Lights on", statics);
        } finally {
            // Cleanup runs even after a failed assertion: it stops the keep-alive, closes the
            // socket, ends the handler thread and clears the activity instance.
            keepAlive.stop();
            client.closeConnection();
            thread.quit();
            instance.set(null, null);
        }
    }
}
