package com.obterel.vk6000.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.UIWebComponent;
import com.obterel.vk6000.Model.ObjectBook.UIQRCode;
import com.obterel.vk6000.Model.ObjectBook.UIVideo;
import com.obterel.vk6000.Model.ObjectBook.VKTextureView;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.NetworkModule.BoxStandIn;
import com.obterel.vk6000.NetworkModule.ControlBoxJobsTest;
import com.obterel.vk6000.Task.ConnectTask;
import com.obterel.vk6000.Task.ViewerSyncTask;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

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
    private static final String MEETING_ROOM = ControlBoxJobsTest.MEETING_ROOM;

    private ViewerActivity viewer;
    private LinkedList<String> ips;

    @BeforeClass
    public static void startBox() throws Exception {
        BoxStandIn.start();
    }

    /** Downloads the meeting-room viewer, parses it as ViewerActivity does and connects to the box over HTTP. */
    @Before
    public void openViewer() throws Exception {
        ViewerInfo info = ControlBoxJobsTest.download(MEETING_ROOM, "", new HashMap<>());
        viewer = Robolectric.buildActivity(ViewerActivity.class).get();
        viewer.viewerInfo = info;
        viewer.mConnectQ.add(BOX);
        viewer.objectBook = ControlBoxJobsTest.parseGui(info);
        ReflectionHelpers.setStaticField(ViewerActivity.class, "instance", viewer);
        ips = new LinkedList<>(List.of(BOX));
        ConnectTask connect = new ConnectTask(ips, info.getHwChksumPath(), new ProgressDialog(viewer));
        ControlBoxJobsTest.runWhileIdling(connect::startTask);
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
        ControlBoxJobsTest.runWhileIdling(sync::startTask);
        assertEquals("https://127.0.0.1/booking/room1", decodeQr(view));
        // and a page drawn again shows the same
        qr.destroyObject(false);
        qr.createObject();
        assertEquals("https://127.0.0.1/booking/room1", decodeQr((ImageView) qr.getObjView()));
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
        Process ve = BoxStandIn.launch("videoextender.VideoExtender", "Video extender stand-in", System.out::println);
        assertNotNull("the video extender did not start", ve);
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
