/*
 * Checks how GetInfoRequest parses a getinfo reply and, through
 * ProtocolWrapper.extractControlBoxInfo, the ControlBox built from it. The reply body is built in
 * code and handed straight to parseNetworkResponse, so no network is involved.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A box's getinfo.cgi reply (stubs/README.md §1) as GetInfoRequest parses it, and on into the
 * ControlBox that GetInfoThread adds to the box list.
 */
@RunWith(RobolectricTestRunner.class)
public class GetInfoRequestTest {

    private static Response<ProtocolInfo> parse(String body) {
        GetInfoRequest request = new GetInfoRequest(Request.Method.POST, "https://127.0.0.1:8443/cgi/getinfo.cgi", null, null);
        return request.parseNetworkResponse(new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false));
    }

    /**
     * Builds a reply with the given CgiVersion. License 3/10 splits into usage 3 and limit 10, and
     * RList holds a non-ASCII room name to check UTF-8 decoding.
     */
    private static String reply(int cgiVersion) {
        return "{\"Data\":{\"CgiVersion\":" + cgiVersion + ",\"DeviceId\":7,\"EnAccKeyType\":2,\"FwVersion\":\"V1.2.3\","
                + "\"License\":\"3/10\",\"MacAddress\":\"00:10:74:00:00:07\",\"ModelName\":\"VK2100\","
                + "\"RList\":\"Salle \u00e9t\u00e9,Hall\",\"VList\":\"1_0056,2_0057\"},\"Result\":0}";
    }

    @Test
    public void replyBecomesAControlBoxAtTheAddressAsked() {
        Response<ProtocolInfo> response = parse(reply(2));
        ControlBox box = ProtocolWrapper.getInstance().extractControlBoxInfo(response.result);

        assertEquals("127.0.0.1:8443", box.getIp());
        assertEquals(7, box.getDeviceId());
        assertEquals(2, box.getCgiVersion());
        assertEquals(2, box.getEnAccKeyType());
        assertEquals("00:10:74:00:00:07", box.getMac());
        assertEquals("VK2100", box.getModelName());
        assertEquals(Arrays.asList("1_0056", "2_0057"), box.getvList());
        assertEquals(Arrays.asList("Salle \u00e9t\u00e9", "Hall"), box.getrList());
        assertEquals(3, box.getLicenseCurrentUsage());
        assertEquals(10, box.getLicenseLimitNumber());
    }

    @Test
    public void protocolVersionOutsideOneToTwoAndUnreadableRepliesAreErrors() {
        // CgiVersion 0 gives error code -2 and CgiVersion 3 gives -3. A body that is not JSON
        // gives code 301, no result and a non-empty message.
        assertEquals(-2, ((VKParseError) parse(reply(0)).error).getErrorCode());
        assertEquals(-3, ((VKParseError) parse(reply(3)).error).getErrorCode());

        Response<ProtocolInfo> response = parse("<html>502 Bad Gateway</html>");
        assertNull(response.result);
        VKParseError error = (VKParseError) response.error;
        assertEquals(301, error.getErrorCode());
        assertFalse(error.getErrorMessage().isEmpty());
    }
}
