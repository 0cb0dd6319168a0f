/*
 * Builds the Volley request that asks one device for its extender connection status and turns the
 * reply into a ProtocolInfo. The constructor fixes the timeout from the shared weak Wi-Fi flag,
 * and getParams and getHeaders supply the body fields and user agent. parseNetworkResponse
 * resolves the request's host to an address, decodes the body with the charset named in the
 * headers, and hands it to ProtocolWrapper.parseHttpData. A zero parser result reaches the
 * listener through deliverResponse; any other result becomes a VKParseError carrying the parser's
 * code and message.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class GetExtStatusRequest extends Request<ProtocolInfo> {

    /**
     * Receives the parsed ProtocolInfo on success; errors go to the error listener held by the
     * Request base class.
     */
    private final Response.Listener<ProtocolInfo> mListener;

    private final int REQUEST_TIMEOUT = 3;
    private final int MILLISECOND = 1000;

    public static final String PARAM_DEVICE_ID = "deviceId";
    public static final String PARAM_STAT_OPT = "all";

    public GetExtStatusRequest(int method, String url, Response.Listener<ProtocolInfo> listener, Response.ErrorListener errorListener) {

        super(method, url, errorListener);

        this.mListener = listener;

        // Multiplier for the base timeout, read once at construction: 3 * 1000 * 1 = 3000 ms
        // normally, and 3 * 1000 * 2 = 6000 ms once MainApplication reports weak Wi-Fi.
        int timeout = 1;
        if (MainApplication.isWeakWifi()) {
            Log.d("VK", "WEAK WIFI");
            timeout = 2;
        }
        setRetryPolicy(
                new DefaultRetryPolicy(REQUEST_TIMEOUT * MILLISECOND * timeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<ProtocolInfo> parseNetworkResponse(NetworkResponse response) {

        // A status of 400 or more is only logged here; parsing still goes on with whatever body
        // came back.
        if (response.statusCode >= 400) {
            Log.i("VK", "CGI Not Found.");
        }

        String jsonString = null;
        ProtocolInfo protoInfo = new ProtocolInfo();
        ProtocolWrapper protocolWrapper = ProtocolWrapper.getInstance();

        try {
            try {
                String host = new URL(getUrl()).getHost();
                String unicodeHost = EthernetSettings.convertDomainNameToPunyCode(host);
                String strIP = InetAddress.getByName(unicodeHost).getHostAddress();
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

            int result = protocolWrapper.parseHttpData(protoInfo, jsonString);
            if (result != 0) {
                VKParseError error = new VKParseError(response);
                error.setErrorCode(result);
                String msg = protocolWrapper.getJniErrorMsg(result);
                error.setErrorMessage(msg);
                Log.e("VK", "GET_EXT_STATUS ERROR: " + msg);
                return Response.error(error);
            } else {
                return Response.success(protoInfo, HttpHeaderParser.parseCacheHeaders(response));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("VK", "GETINFO ERROR: UnsupportedEncodingException");
            return Response.error(new VKParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ProtocolInfo response) {

        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        final WindowManager wm = (WindowManager) MainApplication.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // deviceId is the first 8 characters of the installation id, so that id must be at least 8
        // characters long or substring throws; the parameter named by PARAM_STAT_OPT, all, is sent
        // with the value 1.
        params.put(PARAM_DEVICE_ID,  Installation.id(MainApplication.getContext()).substring(0, 8));
        params.put(PARAM_STAT_OPT, "1");
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("User-agent", "VK6000 Android Viewer");
        return params;
    }
}
