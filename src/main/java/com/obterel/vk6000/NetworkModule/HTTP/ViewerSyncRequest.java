/*
 * Sends the viewer-sync POST to one device and turns its line-oriented reply into a list of
 * ProtocolInfo records. The form body carries fixed id, ttl and interval values plus a short
 * per-installation pid. The ProtocolWrapper singleton parses each reply line. Each record is
 * stamped with the device's resolved address, then kept, converted or dropped according to its
 * data type, and some types fail the whole reply. The list reaches the listener through
 * deliverResponse, and failures go to the error listener as VKParseError.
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
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewerSyncRequest extends Request<ArrayList<ProtocolInfo>> {

    private final int REQUEST_TIMEOUT = 15; //in sec
    private final int MILLISECOND = 1000;
    public static final String ID = "id";
    public static final String PID = "pid";
    public static final String TIME_TO_LIVE = "ttl";
    public static final String INTERVAL = "inv";
    public static final String id = "all";
    public static final int ttl = 2;
    public static final int inv = 100;
    private final Response.Listener<ArrayList<ProtocolInfo>> mListener;

    public ViewerSyncRequest(int method, String url, Response.Listener<ArrayList<ProtocolInfo>> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        // Each attempt gets 15 s, with Volley's default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT * MILLISECOND,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<ArrayList<ProtocolInfo>> parseNetworkResponse(NetworkResponse response) {
        ProtocolWrapper instance = ProtocolWrapper.getInstance();
        // Builds the address stored on every record. The host is resolved to a numeric IP, and the
        // port is appended only when the URL names one. A URL with host:8443 gives that host's IP
        // followed by ":8443", while a URL without a port gives the IP alone. If the URL cannot be
        // parsed or the host cannot be resolved, the string stays empty and parsing still goes on.
        String ip_port = "";
        try {
            String ip = InetAddress.getByName(new URL(this.getUrl()).getHost()).getHostAddress();
            ip_port += ip;
            int port = new URL(this.getUrl()).getPort();
            if (port != -1) {
                String portStr = Integer.toString(port);
                ip_port = ip + ":" + portStr;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            ArrayList<ProtocolInfo> cmdInfoList = new ArrayList<>();
            String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Splits on LF or CRLF; blank lines between entries are skipped below.
            String[] responseList = responseString.split("\\r?\\n");
            Log.d("responseString!!", responseString);
            StringTransformer transformer = new StringTransformer();
            for (int i = 0; i < responseList.length; i++) {
                ProtocolInfo protocolInfo = new ProtocolInfo();
                protocolInfo.setIp(ip_port);
                Log.d("!!VIEWER SYNC:", responseList[i]);
                if (!responseList[i].isEmpty()) {
                    // parseHttpData fills protocolInfo from the line and returns 0 on success. Any
                    // other code makes the loop drop this line and move on to the next.
                    int errCode = instance.parseHttpData(protocolInfo, responseList[i]);
                    Log.d("!!errCode ", errCode + "");
                    int type = protocolInfo.getDataType();
                    if (errCode != 0) {
                        VKParseError error = new VKParseError();
                        error.setErrorCode(errCode);
                        error.setErrorMessage(instance.getJniErrorMsg(errCode));
                        continue;
                    }
                    // Types 1, 2, 3, 4 and 16 are kept unchanged. Every other type goes through
                    // the switch, and types it does not list are dropped.
                    if ((type != 1)
                            && (type != 2)
                            && (type != 3)
                            && (type != 4)
                            && (type != 16)

                            ) {
                        switch (type) {
                            case 6:
                            case 9:
                                Log.d("!!protocolInfo ", protocolInfo + "");
                                cmdInfoList.add(protocolInfo);
                                break;
                            case 7:
                            // Returning here discards records already collected from earlier
                            // lines, so a single failure line fails the whole reply.
                            case 8: {
                                // these data types report a failure result from the device
                                VKParseError error = new VKParseError();
                                error.setErrorCode(protocolInfo.getResult());
                                return Response.error(error);
                            }
                            // The content arrives as msg= followed by hex. The prefix is removed
                            // before hex decoding, and type 27 does the same with the Unicode
                            // decoder.
                            case 26:
                                protocolInfo.setDataContent(transformer.hexToString(protocolInfo.getDataContent().replace("msg=", "")));
                                cmdInfoList.add(protocolInfo);
                                break;
                            case 27:
                                protocolInfo.setDataContent(transformer.hexToStringUnicode(protocolInfo.getDataContent().replace("msg=", "")));
                                cmdInfoList.add(protocolInfo);
                                break;
                            case 28:
                            case 29:
                                cmdInfoList.add(protocolInfo);
                                break;
                        }
                    } else {
                        Log.d("!!protocolInfo ", protocolInfo + "");
                        cmdInfoList.add(protocolInfo);
                        continue;
                    }
                }
            }
            return Response.success(cmdInfoList, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new VKParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ArrayList<ProtocolInfo> response) {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {

        Map<String, String> params = new HashMap<String, String>();
        String pid = Installation.id(MainApplication.getContext()).substring(0, 8);
        params.put(ID, id);
        params.put(PID, pid);
        params.put(TIME_TO_LIVE, Integer.toString(ttl));
        params.put(INTERVAL, Integer.toString(inv));
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The User-agent entry is the only header set on each request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("User-agent", "VK6000 Android Viewer");
        return params;
    }
}
