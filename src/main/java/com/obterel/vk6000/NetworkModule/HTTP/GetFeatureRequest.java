/*
 * Builds the Volley request that fetches a device's feature information and parses the reply into
 * a ProtocolInfo. Unlike the status and info requests, its timeout is a fixed 3000 ms regardless
 * of weak Wi-Fi, and the host is resolved without a punycode conversion. parseNetworkResponse
 * stores the resolved address, decodes and logs the body, then lets ProtocolWrapper.parseHttpData
 * decide between success and a VKParseError.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class GetFeatureRequest extends Request<ProtocolInfo> {

    private final Response.Listener<ProtocolInfo> mListener;

    private final int REQUEST_TIMEOUT = 3;
    private final int MILLISECOND = 1000;


    public GetFeatureRequest(int method, String url, Response.Listener<ProtocolInfo> listener, Response.ErrorListener errorListener) {

        super(method, url, errorListener);

        this.mListener = listener;

        // 3 * 1000 = 3000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        setRetryPolicy(
                new DefaultRetryPolicy(REQUEST_TIMEOUT * MILLISECOND,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<ProtocolInfo> parseNetworkResponse(NetworkResponse response) {

        String jsonString = null;
        ProtocolInfo protoInfo = new ProtocolInfo();
        ProtocolWrapper protocolWrapper = ProtocolWrapper.getInstance();

        try {
            try {
                String host = new URL(getUrl()).getHost();
                String strIP = InetAddress.getByName(host).getHostAddress();
                int port = new URL(getUrl()).getPort();
                if (port != -1) {
                    strIP = strIP + ":" + Integer.toString(port);
                }
                protoInfo.setIp(strIP);
            } catch (UnknownHostException | MalformedURLException e) {
                e.printStackTrace();
            }
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            Log.d("GET_FEATURE", jsonString);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("VK", "GET_FEATURE ERROR: UnsupportedEncodingException");
        }

        int result = protocolWrapper.parseHttpData(protoInfo, jsonString);
        // Any nonzero parser result goes to the error listener as a VKParseError with its code.
        switch (result) {
            case 0:
                return Response.success(protoInfo, HttpHeaderParser.parseCacheHeaders(response));
            default:
                VKParseError error = new VKParseError(response);
                error.setErrorCode(result);
                error.setErrorMessage(protocolWrapper.getJniErrorMsg(result));
                return Response.error(error);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("User-agent", "VK6000 Android Viewer");
        return params;
    }

    @Override
    protected void deliverResponse(ProtocolInfo response) {

        // Volley calls this only for results built with Response.success, handing the ProtocolInfo
        // to the listener given at construction.
        mListener.onResponse(response);
    }

}
