/*
 * Sends a run-program command with a script path to one device and parses the one-record reply.
 * The reply counts as a success only when both the native parser and the record's result field
 * return 0. Any other outcome becomes a VKParseError that carries either the result code or the
 * parser's code, and RunProgThread uses it to mark that target's CGIResult.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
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

public class RunProgRequest extends Request<ProtocolInfo> {

    private final Response.Listener<ProtocolInfo> mListener;
    private String mScriptPath;
    private final int MILLISECOND = 1000;
    /**
     * Timeout for each attempt, in seconds.
     */
    public static final int timeout = 15;

    public static final String PID = "pid";
    public static final String CMD = "cmd";
    public static final String SCRIPT_PARAM = "scriptParam";
    public static final String REPEAT = "repeat";
    public static final String DNAME = "dname";

    public RunProgRequest(int method, String url, String scr_path,
                          Response.Listener<ProtocolInfo> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mScriptPath = scr_path;
        // A 15 s timeout with one retry; with the default backoff multiplier of 1, the retry waits
        // up to 30000 ms (15000 + 15000 × 1).
        setRetryPolicy(
                new DefaultRetryPolicy(
                        timeout * MILLISECOND,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    @Override
    protected Response<ProtocolInfo> parseNetworkResponse(NetworkResponse response) {
        ProtocolInfo info = new ProtocolInfo();
        ProtocolWrapper pw = ProtocolWrapper.getInstance();

        try {
            // If the host cannot be resolved or the URL is malformed, the ip is left unset on the
            // record and parsing continues; an explicit port is appended as ip:port.
            String target_ip = InetAddress.getByName(new URL(getUrl()).getHost()).getHostAddress();
            int port = new URL(getUrl()).getPort();
            if (port != -1) {
                target_ip += ":" + Integer.toString(port);
            }
            info.setIp(target_ip);
        } catch (UnknownHostException | MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("VK","RUNPROG MSG:" + parsed);

            // The whole body is parsed as one record, unlike the line-by-line keepalive reply.
            int err_code = pw.parseHttpData(info, parsed);
            if (err_code == 0 && info.getResult() == 0) {
                return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
            } else if (err_code == 0 && info.getResult() != 0) {
                int result = info.getResult();
                VKParseError vkParseError = new VKParseError();
                vkParseError.setErrorCode(result);
                // For these results the script id identifies the failing object
                if(result == 1 || result == 2 || result == 3 || result == 131)
                {
                    vkParseError.setErrorMessage(info.getShId());
                }
                return Response.error(vkParseError);
            }
            // A nonzero err_code lands here whatever the result field holds, and the message is
            // the native error text for that code.
            VKParseError vkParseError = new VKParseError();
            vkParseError.setErrorCode(err_code);
            vkParseError.setErrorMessage(pw.getJniErrorMsg(err_code));
            return Response.error(vkParseError);



        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // This is a plain ParseError, not a VKParseError, so RunProgThread records it as a
            // transport failure with code -1.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ProtocolInfo response) {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        Map<String,String> params = new HashMap<String,String>();
        // cmd carries the script path and pid the first 8 characters of the installation id;
        // Volley form-encodes both as the POST body.
        params.put(CMD, mScriptPath);
        params.put(PID, Installation.id(MainApplication.getContext()).substring(0, 8));
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("User-agent", "VK6000 Android Viewer");
        return headers;
    }

}
