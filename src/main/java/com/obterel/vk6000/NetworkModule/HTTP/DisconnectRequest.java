/*
 * Posts a disconnect request, whose only form field is a short id, to one device and parses the
 * reply into a ProtocolInfo. Parsing follows the same success and error rules as ConnectRequest
 * but with a 3 second timeout. The URL host is passed through
 * EthernetSettings.convertDomainNameToPunyCode before it is resolved, so the address stored in the
 * result comes from the converted name.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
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

public class DisconnectRequest extends Request<ProtocolInfo> {
    private final Response.Listener<ProtocolInfo> mListener;
    /**
     * 3 seconds, multiplied by MILLISECOND for DefaultRetryPolicy; with one retry and multiplier
     * 1.0, the second attempt waits 6000 ms.
     */
    private final int REQUEST_TIMEOUT = 3;
    private final int MILLISECOND = 1000;
    public final static String PID = "pid";

    @Override
    protected Response<ProtocolInfo> parseNetworkResponse(NetworkResponse response) {
        ProtocolInfo info = new ProtocolInfo();
        ProtocolWrapper pw = ProtocolWrapper.getInstance();
        String ip;
        try {
            // The host is converted before the DNS lookup; if the URL or the lookup fails, the ip
            // is left unset and parsing goes on.
            String host = EthernetSettings.convertDomainNameToPunyCode(new URL(getUrl()).getHost());
            ip = InetAddress.getByName(host).getHostAddress();
            int port = new URL(getUrl()).getPort();
            if (port != -1)
                ip = ip + ":" + Integer.toString(port);
            info.setIp(ip);
        } catch (UnknownHostException | MalformedURLException e) {
            e.printStackTrace();
        }
        String jsonString;

        try {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            int ret = pw.parseHttpData(info, jsonString);
            // Success needs parser code 0 and device result 0. A nonzero result alone gives a
            // VKParseError with that result. A nonzero parser code gives one with the code and the
            // parser's message.
            if(ret == 0 && info.getResult() == 0) {
                return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
            }
            else if(ret == 0 && info.getResult() != 0)
            {
                VKParseError e = new VKParseError();
                e.setErrorCode(info.getResult());
                return Response.error(e);
            }
            else {
                VKParseError e = new VKParseError();
                e.setErrorCode(ret);
                e.setErrorMessage(pw.getJniErrorMsg(ret));
                return Response.error(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A charset failure is reported as Volley's ParseError, not VKParseError.
            return Response.error(new ParseError(e));
        }
    }
    @Override
    protected void deliverResponse(ProtocolInfo response) {
        mListener.onResponse(response);
    }
    public DisconnectRequest(int method, String url, Response.Listener<ProtocolInfo> listener,Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT * MILLISECOND, 1, 1.0f));
    }

    @Override
    protected Map<String,String> getParams() throws AuthFailureError {
        Map<String,String> params = new HashMap<>();

        //proxy id
        String my_id = Installation.id(MainApplication.getContext());
        // Only the first 8 characters of the installation id are sent; substring throws if the id
        // is shorter than 8.
        String pid = my_id.substring(0,8);
        params.put(PID, pid);
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-agent", "VK6000 Android Viewer");
        return headers;
    }
}
