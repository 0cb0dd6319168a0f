/*
 * Checks that GetFeatureRequest turns an unparsable HTTP 200 reply into a VKParseError carrying
 * the parser's code and a message.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A box's getfeature.cgi reply as GetFeatureRequest parses it for GetFeatureThread. */
@RunWith(RobolectricTestRunner.class)
public class GetFeatureRequestTest {

    @Test
    public void unreadableReplyReachesTheErrorListenerWithTheParsersCode() {
        // parseNetworkResponse is called directly, with no request queue, so the null listeners
        // are never used.
        GetFeatureRequest request = new GetFeatureRequest(Request.Method.POST, "https://127.0.0.1:8443/cgi/getfeature.cgi", null, null);
        // A 200 status with an HTML body, so the failure must come from parsing, not from HTTP.
        Response<ProtocolInfo> response = request.parseNetworkResponse(new NetworkResponse(200,
                "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "text/html; charset=utf-8"), false));

        VKParseError error = (VKParseError) response.error;
        // The code must be 301 and the message non-empty.
        assertEquals(301, error.getErrorCode());
        assertFalse(error.getErrorMessage().isEmpty());
    }
}
