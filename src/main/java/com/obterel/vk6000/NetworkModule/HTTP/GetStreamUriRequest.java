/*
 * A Volley request that posts a device name, a shortened installation ID and an object ID, and
 * turns the reply into a ProtocolInfo. parseNetworkResponse records the numeric address the URL
 * points at, plus any explicit port. It then decodes the body with the charset named in the
 * response headers and hands it to ProtocolWrapper.parseHttpData. A nonzero result becomes a
 * VKParseError for the error listener; zero delivers the ProtocolInfo to mListener.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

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

public class GetStreamUriRequest extends Request<ProtocolInfo>
{
    private final Response.Listener<ProtocolInfo> mListener;
    private String mObjectId;
    private String mDeviceName;
    private String DEVICE_NAME = "onvifDeviceName";
    private String DEVICE_ID = "deviceId";
    private String OBJECT_ID = "objectID";

    /**
     * 3 × 1000 = 3000 ms timeout per attempt, used with Volley's default retry count and backoff
     * multiplier.
     */
    private final int REQUEST_TIMEOUT = 3;
    private final int MILLISECOND = 1000;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param objectId      the object Id sent with the request
     * @param deviceName    the Name of the device to be gotten
     * @param listener      Listener to receive the {@link ProtocolInfo} response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GetStreamUriRequest(int method, String url, String objectId, String deviceName,
                               Response.Listener<ProtocolInfo> listener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        mListener = listener;
        mObjectId = objectId;
        mDeviceName = deviceName;
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT*MILLISECOND, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<ProtocolInfo> parseNetworkResponse(NetworkResponse response)
    {
        ProtocolInfo info = new ProtocolInfo();
        ProtocolWrapper protocol = ProtocolWrapper.getInstance();

        //update ESS__IP from NetworkResponse
        InetAddress inetAddr;
        int port;
        String ESS_IP = "";

        try {
            // The host is converted to punycode before lookup. If the lookup or URL parsing fails,
            // the IP stays unset and the body is still parsed.
            inetAddr = InetAddress.getByName(EthernetSettings.convertDomainNameToPunyCode(new URL(getUrl()).getHost()));
            ESS_IP  = inetAddr.getHostAddress();

            // append the port if the URL has one
            port = new URL(getUrl()).getPort();
            if(port != -1){
                ESS_IP = ESS_IP + ":" + Integer.toString(port);
            }

            info.setIp(ESS_IP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String parsed;
        try {
            // HttpHeaderParser.parseCharset falls back to ISO-8859-1 when the headers name no
            // charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            int result = protocol.parseHttpData(info, parsed);
            // Any nonzero code from parseHttpData counts as a failure, and its text comes from
            // getJniErrorMsg for that same code.
            if (result != 0)
            {
                VKParseError e = new VKParseError();
                e.setErrorCode(result);
                e.setErrorMessage(protocol.getJniErrorMsg(result));

                return Response.error(e);
            }
            
            return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unsupported charset also ends as a VKParseError, so listeners take the
            // parse-error path for it.
            return Response.error(new VKParseError(e));
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String,String> map = new HashMap<String,String>();

        map.put(DEVICE_NAME, mDeviceName);
        // Only the first 8 characters of the installation ID are sent, so that ID must be at least
        // 8 characters long.
        String androidId = Installation.id(MainApplication.getContext()).substring(0, 8);
        map.put(DEVICE_ID,androidId);
        map.put(OBJECT_ID, mObjectId);

        return map;
    }

    @Override
    protected void deliverResponse(ProtocolInfo response) {
        mListener.onResponse(response);
    }
}
