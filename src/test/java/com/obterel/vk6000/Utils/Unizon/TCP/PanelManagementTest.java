package com.obterel.vk6000.Utils.Unizon.TCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Utils.EthernetSettings;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import cms.CmsCoapClient;
import cms.CmsRegistrationListener;
import cms.CmsTcpClient;

/**
 * The panel as a device that a CMS manages: the app started on a panel runs the management TCP
 * server (13346) and the CoAP server (Californium's default port 5683 on the panel's address);
 * the CMS stand-in (stubs/cms) talks to them from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelManagementTest {
    private static final int COAP_PORT = 5683;
    private static final String CMS_ADDRESS = "127.0.0.1";

    private String panel;
    private CmsCoapClient coap;
    private CmsRegistrationListener listener;

    @Before
    public void startAsAPanel() throws Exception {
        ShadowBuild.setManufacturer("ATEN");
        ShadowBuild.setModel("VK330");
        // servers that an earlier class's panel screens started (AppLifecycleHandler) free their ports
        MainApplication.stopUDPServer();
        MainApplication.stopTCPServer();
        MainApplication.m_coapModule.destroy();
        RuntimeEnvironment.getApplication().onCreate();
        // The CoAP server binds the device's first non-loopback IPv4 address (the wildcard when
        // there is none); a CMS reaches the panel there.
        Method deviceIp = EthernetSettings.class.getDeclaredMethod("getDeviceIpAddress");
        deviceIp.setAccessible(true);
        String ip = (String) deviceIp.invoke(null);
        panel = ip.isEmpty() ? "127.0.0.1" : ip;
    }

    @After
    public void stopPanel() throws Exception {
        if (coap != null)
            coap.close();
        if (listener != null)
            listener.close();
        MainApplication.stopUDPServer();
        MainApplication.stopTCPServer();
        MainApplication.m_coapHandler.destroy();
    }

    /** LOGIN, then SET of this CMS (answered with errorCode 0), as the CMS adds a panel. */
    private void addCmsOverTcp(int registrationPort) throws Exception {
        try (CmsTcpClient tcp = connect()) {
            assertEquals(0, tcp.login().getInt("errorCode"));
            // a panel with no CMS yet answers with an empty list
            assertEquals(0, new JSONObject(tcp.command(CmsTcpClient.GET_CMS, "")).getJSONArray("cms").length());
            assertEquals(0, new JSONObject(tcp.command(CmsTcpClient.SET_CMS, cms(registrationPort))).getInt("errorCode"));
            JSONArray list = new JSONObject(tcp.command(CmsTcpClient.GET_CMS, "")).getJSONArray("cms");
            assertEquals(1, list.length());
            assertEquals(CMS_ADDRESS, list.getJSONObject(0).getString("ip4Addr"));
            JSONObject info = new JSONObject(tcp.command(CmsTcpClient.GET_INFO, ""));
            assertEquals("VK330", info.getJSONObject("deviceInfo").getJSONObject("deviceInfo").getString("model"));
        }
        coap = new CmsCoapClient(CMS_ADDRESS, panel, COAP_PORT);
    }

    private static String cms(int registrationPort) throws Exception {
        return new JSONObject().put("id", "1").put("macAddr", "00:10:74:00:00:09")
                .put("ip4Addr", CMS_ADDRESS).put("port", registrationPort).put("httpsPort", 443).put("ip6Addr", "").toString();
    }

    private CmsTcpClient connect() throws Exception {
        String key = new UnizonDataHandler().m_loginKey;
        for (int i = 0; ; i++) {
            try {
                return new CmsTcpClient(panel, UnizonValueDefine.SERVER_PORT, key);
            } catch (ConnectException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void cmsAddedOverTcp_readsStatusAndInfoOverCoap_otherAddressesRefused() throws Exception {
        addCmsOverTcp(0);

        String identity = EthernetSettings.getMacAddress();
        for (String resource : new String[]{"status", "info"}) {
            Response response = coap.get(resource);
            assertEquals(CoAP.ResponseCode.CONTENT, response.getCode());
            assertEquals(identity, new JSONObject(response.getPayloadString()).getString("identity"));
        }

        // The same request from an address not in the CMS list is refused.
        CmsCoapClient stranger = new CmsCoapClient("127.0.0.2", panel, COAP_PORT);
        try {
            assertTrue(stranger.isRefused("status"));
        } finally {
            stranger.close();
        }
    }

    /** Commands that TCP splits or joins on the way are each answered. */
    @Test
    public void commandsSplitOrJoinedOnTheWayAreEachAnswered() throws Exception {
        try (CmsTcpClient tcp = connect()) {
            tcp.login();
            // a header in two reads
            byte[] getCms = tcp.frame(CmsTcpClient.GET_CMS, "");
            tcp.write(Arrays.copyOf(getCms, 6));
            Thread.sleep(300);
            tcp.write(Arrays.copyOfRange(getCms, 6, 12));
            assertEquals(0, new JSONObject(tcp.reply(CmsTcpClient.GET_CMS)).getJSONArray("cms").length());

            // a body read together with the next command
            byte[] setCms = tcp.frame(CmsTcpClient.SET_CMS, cms(0));
            tcp.write(Arrays.copyOf(setCms, 12));
            Thread.sleep(300);
            tcp.write(ByteBuffer.allocate(setCms.length).put(setCms, 12, setCms.length - 12).put(getCms).array());
            assertEquals(0, new JSONObject(tcp.reply(CmsTcpClient.SET_CMS)).getInt("errorCode"));
            assertEquals(1, new JSONObject(tcp.reply(CmsTcpClient.GET_CMS)).getJSONArray("cms").length());

            // two commands in one read
            tcp.write(ByteBuffer.allocate(24).put(getCms).put(getCms).array());
            assertEquals(1, new JSONObject(tcp.reply(CmsTcpClient.GET_CMS)).getJSONArray("cms").length());
            assertEquals(1, new JSONObject(tcp.reply(CmsTcpClient.GET_CMS)).getJSONArray("cms").length());
        }
    }

    private static CoapObserveRelation observeStatus(CmsCoapClient client, BlockingQueue<String> notifications) {
        return client.observe("status", new CoapHandler() {
            @Override
            public void onLoad(CoapResponse response) {
                notifications.add(response.getResponseText());
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * The viewer's change reaches the observing CMS. When the CMS stops observing, the panel
     * registers with it again (RetryTCPClient); answered with errcode 1, the panel forgets it.
     */
    @Test
    public void viewerChangeIsNotified_lostObserverIsRegisteredAgain() throws Exception {
        listener = new CmsRegistrationListener(1);
        addCmsOverTcp(listener.getPort());

        BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
        CoapObserveRelation relation = observeStatus(coap, notifications);
        assertNotNull("not observing", notifications.poll(5, TimeUnit.SECONDS));
        MainApplication.m_coapModule.notifyViewerChanged(new JSONObject().put("viewerName", "Lobby").toString());
        JSONObject status;
        do {
            String text = notifications.poll(10, TimeUnit.SECONDS);
            assertNotNull("no viewer notification", text);
            status = new JSONObject(text);
        } while (!status.has("attributeList"));
        JSONObject item = status.getJSONArray("attributeList").getJSONObject(0);
        assertEquals("viewerInfo", item.getString("key"));
        assertEquals("Lobby", item.getJSONObject("viewerInfo").getString("viewerName"));

        relation.proactiveCancel();
        // CoapHandler's retry runs 10 s after the start, then every 30 s
        JSONObject registration = listener.next(40000);
        assertNotNull("no registration", registration);
        assertEquals(EthernetSettings.getMacAddress(), registration.getString("identity"));
        for (int i = 0; i < 50 && !VKPreferenceManager.getInstance().getPreference(27).isEmpty(); i++)
            Thread.sleep(100);
        assertEquals("", VKPreferenceManager.getInstance().getPreference(27));
    }

    /** A CMS that still observes from its address when one of its relations ends is not registered again. */
    @Test
    public void aCmsStillObservingIsNotRegisteredAgain() throws Exception {
        listener = new CmsRegistrationListener(1);
        addCmsOverTcp(listener.getPort());
        BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
        CoapObserveRelation relation = observeStatus(coap, notifications);
        CmsCoapClient console = new CmsCoapClient(CMS_ADDRESS, panel, COAP_PORT);
        try {
            observeStatus(console, notifications);
            assertNotNull("not observing", notifications.poll(5, TimeUnit.SECONDS));
            assertNotNull("not observing", notifications.poll(5, TimeUnit.SECONDS));
            relation.proactiveCancel();
            for (int i = 0; i < 50 && MainApplication.m_coapModule.getObserverList().size() != 1; i++)
                Thread.sleep(100);
            assertEquals(1, MainApplication.m_coapModule.getObserverList().size());

            MainApplication.m_coapHandler.startRetryCms();
            assertNull(listener.next(3000));
        } finally {
            console.close();
        }
    }
}
