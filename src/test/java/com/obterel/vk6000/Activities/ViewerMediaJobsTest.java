package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.UIWebComponent;
import com.obterel.vk6000.Model.ObjectBook.UIQRCode;
import com.obterel.vk6000.Model.ObjectBook.UIVideo;
import com.obterel.vk6000.Model.ObjectBook.VKTextureView;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.HeaderInfo;
import com.obterel.vk6000.Module.HeaderParser;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.BoxStandIn;
import com.obterel.vk6000.Task.ConnectTask;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.ViewerSyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The meeting-room viewer of the control box stand-in (stubs/box), downloaded and connected over HTTP:
 * its QR code, video tile, web views and control-assist views against the stand-ins on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerMediaJobsTest {

    private static final String BOX = BoxStandIn.HOST;
    private static final String MEETING_ROOM = "1_004D0065006500740069006E006700200072006F006F006D_GUI";

    private ViewerActivity viewer;
    private LinkedList<String> ips;

    /** A stand-in in its own JVM (Robolectric's Conscrypt provider stops the JDK's TLS server in this one). */
    private static Process startProcess(String mainClass, String readyLine) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                mainClass).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith(readyLine)) {
            System.out.println(line);
        }
        assertNotNull(mainClass + " did not start", line);
        return p;
    }

    @BeforeClass
    public static void startBox() throws Exception {
        BoxStandIn.start();
    }

    /** Runs a blocking job off the main thread while the main looper delivers Volley's replies. */
    private static void runWhileIdling(Runnable job) throws InterruptedException {
        Thread t = new Thread(job);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("job did not finish", !t.isAlive());
    }

    /** Downloads the meeting-room viewer, parses it as ViewerActivity does and connects to the box over HTTP. */
    @Before
    public void openViewer() throws Exception {
        ips = new LinkedList<>();
        ips.add(BOX);
        runWhileIdling(() -> new GetInfoTask(ips, ControlBoxBook.DOWNLOAD_Q_IDX, GetInfoTask.Type.IP_MANAGE, null).startTask());
        ControlBox cb = ControlBoxBook.getInstance().getBoxByIp(BOX, ControlBoxBook.DOWNLOAD_Q_IDX).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] done = {null};
        Map<String, ArrayList<String>> boxInfo = new HashMap<>();
        boxInfo.put(BOX, new ArrayList<>(List.of(MEETING_ROOM)));
        new DownloadTask(activity, new ProgressDialog(activity), result -> done[0] = result, "").execute(boxInfo, new HashMap<>());
        long end = System.currentTimeMillis() + 30000;
        while (done[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("", done[0]);
        String folder = cb.getModelName() + "_" + cb.getDeviceId() + "_" + cb.getMac();
        ViewerInfo info = DownloadViewerBook.getInstance().getViewerInfo(folder,
                MainApplication.getContext().getFilesDir().getPath() + "/" + folder + "/" + MEETING_ROOM + "/");

        byte[] file = Files.readAllBytes(new File(info.getXmlPath()).toPath());
        HeaderInfo header = new HeaderParser().parseScrambleHeader(file);
        byte[] xml = ScrambleWrapper.getInstance().getXMLDataFromFile(info.getXmlPath(), header.getScrambleKeyMap().x,
                header.getScrambleKeyMap().y, header.getScrambleDataMap().x, header.getScrambleDataMap().x,
                (int) header.getStructureVer()[0], header.getApVersion());

        viewer = Robolectric.buildActivity(ViewerActivity.class).get();
        viewer.viewerInfo = info;
        viewer.mConnectQ.add(BOX);
        viewer.objectBook = new VKXmlParser().parseXml2(new String(xml, StandardCharsets.UTF_8), info.getResPath());
        ReflectionHelpers.setStaticField(ViewerActivity.class, "instance", viewer);
        ConnectTask connect = new ConnectTask(ips, info.getHwChksumPath(), new ProgressDialog(viewer));
        runWhileIdling(connect::startTask);
    }

    @After
    public void closeViewer() {
        ReflectionHelpers.setStaticField(ViewerActivity.class, "instance", null);
    }

    private static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrCodeDrawsItsTextAndTheBoxsSyncReplacesIt() throws Exception {
        UIQRCode qr = (UIQRCode) viewer.objectBook.lookupUIObject("fe00000c");
        qr.createObject();
        ImageView view = (ImageView) qr.getObjView();
        assertEquals("https://127.0.0.1/booking", decodeQr(view));

        // the viewer sync carries the box's state for the code (stubs/box/viewers/meeting-room.xml)
        ViewerSyncTask sync = new ViewerSyncTask(ips, viewer.objectBook, new ProgressDialog(viewer));
        runWhileIdling(sync::startTask);
        assertEquals("https://127.0.0.1/booking/room1", decodeQr(view));
    }

    private static String alertText() {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        return ((android.widget.TextView) dialog.findViewById(com.obterel.vk6000.R.id.alertMsg)).getText().toString();
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Builds a video tile, gives it its surface as the window would and taps it to start. */
    private static VKTextureView startVideo(UIVideo tile) {
        tile.createObject();
        VKTextureView view = (VKTextureView) ((android.widget.FrameLayout) tile.getObjView()).getChildAt(1);
        view.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
        tile.setTerminate(false);
        tile.start();
        return view;
    }

    @Test
    public void videoTilePlaysTheBoxsStreamAndAStreamThatCannotBeOpenedShowsTheAlert() throws Exception {
        VKTextureView camera = startVideo((UIVideo) viewer.objectBook.lookupUIObject("fe00000d"));
        // getStreamUri.cgi gives the camera's rtsp address; the renderer opens it and plays
        assertTrue(waitFor(() -> Boolean.TRUE.equals(ReflectionHelpers.getField(camera, "bStart"))));
        assertEquals("rtsp://admin:cam@127.0.0.1:8554/stream1", ReflectionHelpers.getField(camera, "videoUri"));
        assertEquals(null, alertText());

        // the second camera's address (stubs/box/box.xml, cam2) accepts no connection
        VKTextureView hall = startVideo((UIVideo) viewer.objectBook.lookupUIObject("fe00000f"));
        assertTrue(waitFor(() -> alertText() != null));
        assertEquals(viewer.getString(com.obterel.vk6000.R.string.IDALERT_VIDEO_INIT_FAIL), alertText());
        assertEquals(false, ReflectionHelpers.getField(hall, "bStart"));
        camera.stop();
    }

    @Test
    public void buttonVideoTileShowsThePreviewOfItsVideoExtender() throws Exception {
        Process ve = startProcess("videoextender.VideoExtender", "Video extender stand-in");
        try {
            MainApplication.setCurrentPage(viewer.objectBook.getPageList().get(0));
            UIButtonVideo tile = (UIButtonVideo) viewer.objectBook.lookupUIObject("fe000014");
            tile.createObject();
            // ethernetDevInfo.cgi names the extender and its password, then login, device list and preview
            viewer.startVEPreviewTask();
            assertTrue(waitFor(() -> tile.getSourceImage() != null));
            Bitmap preview = tile.getSourceImage();
            int pixel = preview.getPixel(preview.getWidth() - 4, preview.getHeight() / 2);
            // channel 1 (the tile's vechannelid) is the extender's blue "Lectern PC" picture
            assertTrue(Integer.toHexString(pixel), android.graphics.Color.blue(pixel) > 0x90 && android.graphics.Color.red(pixel) < 0x50);
            assertTrue(tile.getButton().getBackground() instanceof BitmapDrawable);
            viewer.stopVEPreviewTask();
        } finally {
            MainApplication.setCurrentPage(null);
            ve.destroy();
            ve.waitFor();
        }
    }

    @Test
    public void webComponentOpensItsPageAndControlAssistLoadsThePageTheBoxNames() throws Exception {
        UIWebComponent web = (UIWebComponent) viewer.objectBook.lookupUIObject("fe000011");
        web.createObject();
        assertEquals("https://127.0.0.1/agenda.html", shadowOf(web.webComponentUI.m_webView).getLastLoadedUrl());

        // controlAssist.cgi gives the assist host and its login (stubs/box/box.xml, HTTP device "web")
        UIAssistControlTemplate slides = (UIAssistControlTemplate) viewer.objectBook.lookupUIObject("fe000013");
        slides.createObject();
        viewer.startCtrlAssist(viewer.objectBook.getObjects());
        android.webkit.WebView assist = ReflectionHelpers.getField(ReflectionHelpers.getField(slides, "ctrlAssistTemplateUI"), "m_webView");
        assertTrue(waitFor(() -> "https://127.0.0.1:8443/preview/ppt".equals(shadowOf(assist).getLastLoadedUrl())));
        assertEquals("ControlAssistBasic " + java.util.Base64.getEncoder().encodeToString("user:web".getBytes(StandardCharsets.UTF_8)),
                shadowOf(assist).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
