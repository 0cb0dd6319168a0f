/*
 * A Volley request that posts a viewer name as vName with a fixed User-agent header, and parses
 * the reply into a ProtocolInfo that carries the result code and GUI checksum read by
 * GuiChksumThread. Each attempt waits 15 × 1000 = 15000 ms, with Volley's default retries and
 * backoff. The URL host is resolved to record the answering address with any explicit port. A
 * nonzero code from ProtocolWrapper.parseHttpData, or an unsupported charset, is returned as a
 * VKParseError.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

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

public class GuiChksumRequest extends Request<ProtocolInfo>
{
    private final Response.Listener<ProtocolInfo> mListener;
    private String mViewerName;

    private final int REQUEST_TIMEOUT = 15;
    private final int MILLISECOND = 1000;

    private String V_NAME = "vName";

    public GuiChksumRequest(int method, String url, String viewername, Response.Listener<ProtocolInfo> listener, Response.ErrorListener
                                     errorListener)
    {
        super(method, url, errorListener);

        mListener = listener;
        mViewerName = viewername;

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
            // Unlike GetStreamUriRequest, the host goes to the resolver without punycode
            // conversion. If the lookup fails, the IP stays unset and parsing continues.
            inetAddr = InetAddress.getByName(new URL(getUrl()).getHost());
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
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            int result = protocol.parseHttpData(info, parsed);

            // A nonzero result is wrapped with the matching getJniErrorMsg text, so the error
            // listener gets both the code and its message.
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
            // Decoding failures also arrive as VKParseError, so callers handle them on the
            // parse-error branch.
            return Response.error(new VKParseError(e));
        }

    }
    
    @Override
    protected void deliverResponse(ProtocolInfo response)
    {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError
    {
        Map<String, String> params = new HashMap<>();

        params.put(V_NAME, mViewerName);

        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        Map<String, String> params = new HashMap<>();

        params.put("User-agent", "VK6000 Android Viewer");

        return params;
    }


}
