/*
 * Builds the Volley request that asks a device for its general information and accepts the reply
 * only if its CGI protocol version is one the app supports. The constructor sets a 7000 ms
 * timeout, doubled while MainApplication reports weak Wi-Fi, and getParams and getHeaders fill the
 * POST body and user agent. parseNetworkResponse resolves the request host to an address, decodes
 * the body and runs ProtocolWrapper.parseHttpData. A parse failure or an out-of-range version
 * becomes a VKParseError with a code, and only a valid reply reaches the listener through
 * deliverResponse.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.content.Context;
import android.util.DisplayMetrics;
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
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class GetInfoRequest extends Request<ProtocolInfo> {

    /*===========================================================================*\
     *  Private Member Data
    \*===========================================================================*/
    private final Response.Listener<ProtocolInfo> mListener;

    private final int REQUEST_TIMEOUT = 7;
    private final int MILLISECOND = 1000;

    public static final String PARAM_PANEL_INFO = "PanelInfo";

    /*===========================================================================*\
     *  Constructor
    \*===========================================================================*/

    /**
     * Constructs a new Volley request.
     *
     * @param method        method code (GET, POST, PUT, DELETE, etc.)
     * @param url           URL endpoint to hit
     * @param listener      listener that gets called once the server responds
     * @param errorListener listener that gets called if an error occurs
     */
    public GetInfoRequest(int method, String url, Response.Listener<ProtocolInfo> listener, Response.ErrorListener errorListener) {

        super(method, url, errorListener);

        this.mListener = listener;

        // Read once per request: 7 * 1000 * 1 = 7000 ms normally, 7 * 1000 * 2 = 14000 ms once
        // weak Wi-Fi has been flagged, e.g. by a network failure during an extender status poll.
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

            // The version is checked only after a zero parser result, since getCgiVersion reads
            // from the ProtocolInfo that the parser filled.
            int result = protocolWrapper.parseHttpData(protoInfo, jsonString);
            if (result == 0) {
                int cgi_api = Integer.valueOf(protoInfo.getCgiVersion());
                //Check that the cgi protocol version in the getinfo response is compatible.
                if (cgi_api < 1) {
                    VKParseError error = new VKParseError();
                    error.setErrorCode(-2);
                    Log.e("VK", "GETINFO ERROR: PROTOCOL_OLD_FW");
                    return Response.error(error);
                } else if (cgi_api > 2) {
                    VKParseError error = new VKParseError();
                    error.setErrorCode(-3);
                    Log.e("VK", "GETINFO ERROR: PROTOCOL_OLD_APP");
                    return Response.error(error);
                } else {
                    return Response.success(protoInfo, HttpHeaderParser.parseCacheHeaders(response));
                }
            } else {
                // Here the parser's code and its message from getJniErrorMsg are both kept, unlike
                // the version errors above.
                VKParseError error = new VKParseError();
                error.setErrorCode(result);
                String msg = protocolWrapper.getJniErrorMsg(result);
                error.setErrorMessage(msg);
                Log.e("VK", "GETINFO ERROR: " + msg);
                return Response.error(error);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("VK", "GETINFO ERROR: UnsupportedEncodingException");
            // A charset the platform cannot decode ends the request with a VKParseError wrapping
            // the exception.
            return Response.error(new VKParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ProtocolInfo response) {

        // Volley calls this only for results returned with Response.success, so the listener sees
        // only replies that passed the version check.
        mListener.onResponse(response);
    }

    // POST parameters sent with the request
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        final WindowManager wm = (WindowManager) MainApplication.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        int width, height, dpi;
        float xdpi, ydpi;

        wm.getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        dpi = metrics.densityDpi;
        xdpi = metrics.xdpi;
        ydpi = metrics.ydpi;

        // PanelInfo, sent as the fixed string FFFFFFFF, is the only body field; Volley
        // form-encodes this map as the POST body.
        params.put(PARAM_PANEL_INFO, "FFFFFFFF");
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only the fixed User-agent header is added.
        Map<String, String> params = new HashMap<>();
        params.put("User-agent", "VK6000 Android Viewer");
        return params;
    }
}
