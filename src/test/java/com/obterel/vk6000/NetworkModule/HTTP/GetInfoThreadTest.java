/*
 * Runs one GetInfoThread round against three HTTPS boxes on loopback: one with a full CgiVersion 2
 * reply, one with CgiVersion 3 and one answering 500. Each box is a SelfSignedBox kept in a list
 * and stopped after the test. The getinfo queue of the box book and the weak Wi-Fi flag are reset
 * before and after each test. The thread runs on a worker while the main looper is idled. The test
 * then checks the book, the CGIResults in queue order and the queue left after removeOfflineBox.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.NetworkModule.SelfSignedBox;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A getinfo round of GetInfoThread over HTTPS to boxes on 127.0.0.1: a good box joins the box book,
 * the others stay as CGIResults with their error and removeOfflineBox drops them from the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class GetInfoThreadTest {

    /**
     * Every box a test starts is kept here so stopBoxes can shut them all down.
     */
    private final List<HttpsServer> boxes = new ArrayList<>();

    /**
     * The book and the weak Wi-Fi flag are app-wide, so each test starts from an empty getinfo
     * queue with the flag off.
     */
    @Before
    public void clearBook() {
        ControlBoxBook.getInstance().clearAllItem(ControlBoxBook.GETINFO_Q_IDX);
        MainApplication.setWeakWifi(false);
    }

    @After
    public void stopBoxes() {
        for (HttpsServer box : boxes)
            box.stop(0);
        MainApplication.setWeakWifi(false);
    }

    private String box(int status, String reply) throws Exception {
        HttpsServer box = SelfSignedBox.start(GetInfoThread.GETINFO_CGI_CMD, exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        boxes.add(box);
        return "127.0.0.1:" + box.getAddress().getPort();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 s in all, idling the main looper each time
     * so Volley replies reach the thread. A worker still alive after that fails the test.
     */
    private void runAndDeliver(GetInfoThread thread) throws Exception {
        Thread worker = new Thread(thread);
        worker.start();
        for (int i = 0; i < 400 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertFalse("getinfo round did not finish", worker.isAlive());
    }

    @Test
    public void getinfoRoundKeepsGoodBoxesAndReportsTheOthers() throws Exception {
        String good = box(200, "{\"Result\":0,\"Data\":{\"CgiVersion\":2,\"DeviceId\":7,\"MacAddress\":\"00:10:74:00:00:07\","
                + "\"ModelName\":\"VK2100\",\"FwVersion\":\"V1.2.3\",\"License\":\"3/10\",\"EnAccKeyType\":0,"
                + "\"VList\":\"1_0056\",\"RList\":\"Room1\"}}");
        String newer = box(200, "{\"Result\":0,\"Data\":{\"CgiVersion\":3,\"DeviceId\":8}}");
        String failing = box(500, "Internal Server Error");
        LinkedList<String> queue = new LinkedList<>(java.util.Arrays.asList(good, newer, failing));
        GetInfoThread thread = new GetInfoThread(queue, ControlBoxBook.GETINFO_Q_IDX, GetInfoTask.Type.AUTO_SEARCH);

        runAndDeliver(thread);

        List<ControlBox> book = ControlBoxBook.getInstance().getBoxList(ControlBoxBook.GETINFO_Q_IDX);
        assertEquals(1, book.size());
        assertEquals(good, book.get(0).getIp());
        assertEquals(7, book.get(0).getDeviceId());
        assertEquals("VK2100", book.get(0).getModelName());

        ArrayList<CGIResult> results = thread.getResults();
        // Only the two boxes that failed leave a CGIResult, in queue order: newer first, then
        // failing.
        assertEquals(2, results.size());
        CGIResult newerResult = results.get(0);
        assertEquals(newer, newerResult.getIp());
        assertEquals(-3, newerResult.getErrCode()); // PROTOCOL_OLD_APP
        assertEquals("", newerResult.getErrMsg());
        assertEquals("", newerResult.getAuxMsg());
        // a failure other than the reply's parse is taken for a weak Wi-Fi link
        CGIResult failingResult = results.get(1);
        assertEquals(failing, failingResult.getIp());
        assertEquals(-1, failingResult.getErrCode());
        assertTrue(MainApplication.isWeakWifi());

        // The queue handed to the thread is changed in place; after removeOfflineBox only the good
        // address is left in it.
        assertEquals(1, thread.removeOfflineBox());
        assertEquals(java.util.Collections.singletonList(good), queue);
    }
}
