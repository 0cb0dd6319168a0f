package com.obterel.vk6000.Utils.Unizon.TCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Utils.EthernetSettings;

import java.lang.reflect.Method;
import java.net.ConnectException;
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
        // The manufacturer and model make onCreate start the app as a panel. The model comes back
        // in GET_INFO.
        ShadowBuild.setManufacturer("ATEN");
        ShadowBuild.setModel("VK330");
        // servers that an earlier class's panel screens started (AppLifecycleHandler) free their ports
        MainApplication.stopUDPServer();
        MainApplication.stopTCPServer();
        MainApplication.m_coapModule.destroy();
        // Robolectric has already run onCreate under the default Build values. It runs again here
        // so the panel's servers start.
        RuntimeEnvironment.getApplication().onCreate();
        // The CoAP server binds the device's first non-loopback IPv4 address (the wildcard when
        // there is none); a CMS reaches the panel there.
        Method deviceIp = EthernetSettings.class.getDeclaredMethod("getDeviceIpAddress");
        // getDeviceIpAddress is private and static, hence the reflection and invoke(null).
        deviceIp.setAccessible(true);
        String ip = (String) deviceIp.invoke(null);
        // An empty result means there is no non-loopback address, and the server is then on the
        // wildcard, so loopback reaches it.
        panel = ip.isEmpty() ? "127.0.0.1" : ip;
    }

    @After
    public void stopPanel() throws Exception {
        // The clients are closed before the servers stop. Either may be null when a test failed
        // early.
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
            // registrationPort is where the panel registers with this CMS. The first test passes
            // 0, as it runs no listener.
            JSONObject cms = new JSONObject().put("id", "1").put("macAddr", "00:10:74:00:00:09")
                    .put("ip4Addr", CMS_ADDRESS).put("port", registrationPort).put("httpsPort", 443).put("ip6Addr", "");
            assertEquals(0, new JSONObject(tcp.command(CmsTcpClient.SET_CMS, cms.toString())).getInt("errorCode"));
            JSONArray list = new JSONObject(tcp.command(CmsTcpClient.GET_CMS, "")).getJSONArray("cms");
            assertEquals(1, list.length());
            assertEquals(CMS_ADDRESS, list.getJSONObject(0).getString("ip4Addr"));
            JSONObject info = new JSONObject(tcp.command(CmsTcpClient.GET_INFO, ""));
            // The model is nested under deviceInfo twice and must match the value set in
            // startAsAPanel.
            assertEquals("VK330", info.getJSONObject("deviceInfo").getJSONObject("deviceInfo").getString("model"));
        }
        coap = new CmsCoapClient(CMS_ADDRESS, panel, COAP_PORT);
    }

    private CmsTcpClient connect() throws Exception {
        String key = new UnizonDataHandler().m_loginKey;
        // The TCP server starts asynchronously, so connecting is retried up to 51 times, 100 ms
        // apart (about 5 s). Idling the main looper lets any work onCreate posted there run.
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

        // The panel's MAC is the identity that both CoAP resources report.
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

    /**
     * The viewer's change reaches the observing CMS. When the CMS stops observing, the panel
     * registers with it again (RetryTCPClient); answered with errcode 1, the panel forgets it.
     */
    @Test
    public void viewerChangeIsNotified_lostObserverIsRegisteredAgain() throws Exception {
        listener = new CmsRegistrationListener(1);
        addCmsOverTcp(listener.getPort());

        BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
        CoapObserveRelation relation = coap.observe("status", new CoapHandler() {
            @Override
            public void onLoad(CoapResponse response) {
                notifications.add(response.getResponseText());
            }

            @Override
            public void onError() {
            }
        });
        // The first notification is the reply to the observe request itself. Waiting for it makes
        // sure the relation exists before the viewer changes.
        assertNotNull("not observing", notifications.poll(5, TimeUnit.SECONDS));
        MainApplication.m_coapModule.notifyViewerChanged(new JSONObject().put("viewerName", "Lobby").toString());
        JSONObject status;
        // Notifications without attributeList, such as plain status repeats, are skipped until the
        // viewer change arrives.
        do {
            String text = notifications.poll(10, TimeUnit.SECONDS);
            assertNotNull("no viewer notification", text);
            status = new JSONObject(text);
        } while (!status.has("attributeList"));
        JSONObject item = status.getJSONArray("attributeList").getJSONObject(0);
        assertEquals("viewerInfo", item.getString("key"));
        assertEquals("Lobby", item.getJSONObject("viewerInfo").getString("viewerName"));

        // proactiveCancel sends the cancel to the panel, so the panel sees its observer gone.
        relation.proactiveCancel();
        // CoapHandler's retry runs 10 s after the start, then every 30 s
        JSONObject registration = listener.next(40000);
        // The 40 s wait covers the first retry at 10 s and the repeat at 40 s.
        assertNotNull("no registration", registration);
        assertEquals(EthernetSettings.getMacAddress(), registration.getString("identity"));
        // The panel forgets the CMS only after the errcode 1 reply, so preference 27 is polled for
        // up to 5 s before the assertion.
        for (int i = 0; i < 50 && !VKPreferenceManager.getInstance().getPreference(27).isEmpty(); i++)
            Thread.sleep(100);
        assertEquals("", VKPreferenceManager.getInstance().getPreference(27));
    }
}
