/*
 * Posts a clear-message request to one device and turns the device's reply into a ProtocolInfo.
 * The constructor stores the success listener and the type value and sets the retry policy. Volley
 * then calls getHeaders and getParams to build the form-encoded POST, and parseNetworkResponse on
 * the reply. deliverResponse runs only when that parse returned success. The resolved device
 * address is written into the ProtocolInfo, and every failure reaches the error listener as a
 * VKParseError.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ClearMsgRequest extends Request<ProtocolInfo> {
    private final Response.Listener<ProtocolInfo> mListener;
    /**
     * Timeout in seconds; it is multiplied by MILLISECOND because DefaultRetryPolicy takes
     * milliseconds.
     */
    private final int REQUEST_TIMEOUT = 15;
    private final int MILLISECOND = 1000;
    public final static String TYPE = "type";
    public final static String PID = "pid";
    private String mType = "";

    @Override
    protected Response<ProtocolInfo> parseNetworkResponse(NetworkResponse response) {
        ProtocolInfo info = new ProtocolInfo();
        ProtocolWrapper pw = ProtocolWrapper.getInstance();
        String ip;
        try {
            // Resolves the URL host to a numeric address; a literal address comes back unchanged.
            // On UnknownHostException or MalformedURLException the trace is printed, the ip is
            // left unset on the info, and parsing still goes on.
            ip = InetAddress.getByName(new URL(getUrl()).getHost()).getHostAddress();
            int port = new URL(getUrl()).getPort();
            if (port != -1)
                ip = ip + ":" + Integer.toString(port);
            info.setIp(ip);
        } catch (UnknownHostException | MalformedURLException e) {
            e.printStackTrace();
        }
        String jsonString;

        try {
            // Decodes with the charset from Content-Type; Volley's parser falls back to ISO-8859-1
            // when none is given.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("CLEAR MSG:", jsonString);
            int ret = pw.parseHttpData(info, jsonString);
            // Three outcomes. Parser code 0 with device result 0 is success. Parser code 0 with a
            // nonzero result becomes a VKParseError holding that result and no message. A nonzero
            // parser code becomes a VKParseError holding the code and the parser's message for it.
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
            // Wrapping the encoding failure in VKParseError sends it through ClearMsgThread's
            // VKParseError branch rather than its -1 branch.
            return Response.error(new VKParseError(e));
        }

    }
    @Override
    protected void deliverResponse(ProtocolInfo response) {
        mListener.onResponse(response);
    }
    public ClearMsgRequest(int method, String url, String type, Response.Listener<ProtocolInfo> listener,Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mType = type;
        // 15000 ms for the first attempt and one retry; with multiplier 1.0, Volley adds the
        // current timeout again, so the retry waits 30000 ms.
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT * MILLISECOND, 1, 1.0f));
    }
    @Override
    protected Map<String,String> getParams() throws AuthFailureError {
        Map<String,String> params = new HashMap<>();
        params.put(TYPE, mType);

        String my_id = Installation.id(MainApplication.getContext());
        // Only the first 8 characters of the installation id are sent as pid; substring throws if
        // the id is shorter than 8.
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
