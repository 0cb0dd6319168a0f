/*
 * Sends one long-poll keepalive POST to a device and turns its line-oriented reply into a list of
 * ProtocolInfo records. The constructor sets a single attempt whose timeout is two seconds past
 * the requested ttl, and it turns caching off; getParams and getHeaders supply the form body and
 * the user agent. parseNetworkResponse, which Volley runs off the UI thread, parses each body line
 * with the ProtocolWrapper singleton. It posts display updates for known object ids to
 * ViewerActivity's UI thread and returns either the collected records or an error for certain data
 * types, which discards the whole reply. deliverResponse then hands the list to the listener.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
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
import java.util.StringTokenizer;

public class KeepAliveRequest extends Request<ArrayList<ProtocolInfo>> {
    /**
     * Seconds the device is asked to hold the request open; it is sent as the ttl parameter and
     * also sets the timeout.
     */
    public int ttl;
    private final Response.Listener<ArrayList<ProtocolInfo>> mListener;
    private final Response.ErrorListener mErrorListener;
    /**
     * Converts seconds to the milliseconds that DefaultRetryPolicy expects.
     */
    private final int MILLISECOND = 1000;
    /**
     * Fixed value sent as the inv parameter on every keepalive.
     */
    public static final int inv = 100;

    /**
     * Form field names used by getParams.
     */
    public static final String PID = "pid";
    public static final String INTERVAL = "inv";
    public static final String TIME_TO_LIVE = "ttl";

    public KeepAliveRequest(int method, String url, int time_to_live,
                            Response.Listener<ArrayList<ProtocolInfo>> listener,
                            Response.ErrorListener errorListener) {

        super(method, url, errorListener);
        mListener = listener;
        mErrorListener = errorListener;
        ttl = time_to_live;
        // The timeout is ttl plus two seconds, so ttl 30 gives 32000 ms, and there are zero
        // retries, so a late reply fails once instead of being resent; KeepAliveThread does its
        // own resending.
        setRetryPolicy(
                new DefaultRetryPolicy(
                        (time_to_live + 2) * MILLISECOND,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each reply carries fresh device state, so it must not be served from Volley's cache.
        setShouldCache(false);
    }

    @Override
    protected Response<ArrayList<ProtocolInfo>> parseNetworkResponse(NetworkResponse response) {
        ProtocolWrapper pw = ProtocolWrapper.getInstance();
        // Stays empty if the host cannot be resolved or the URL is malformed; records then carry
        // an empty ip, but parsing still goes on.
        String target_ip = "";

        try {
            // The host is resolved to a numeric address, so records carry an ip rather than a host
            // name.
            target_ip = InetAddress.getByName(new URL(getUrl()).getHost()).getHostAddress();
            int port = new URL(getUrl()).getPort();
            if (port != -1) {
                target_ip += ":" + Integer.toString(port);
            }
        } catch (UnknownHostException | MalformedURLException e) {
            e.printStackTrace();
        }

        try{
            ArrayList<ProtocolInfo> resultList = new ArrayList<>();
            // The body is decoded with the charset from the Content-Type header, or with Volley's
            // default when the header names none.
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("VK", "KEEPALIVE MSG:" + parsed);
            ArrayList<String> list = new ArrayList<>();

            // Each newline-separated line is one protocol record; StringTokenizer drops the empty
            // pieces between consecutive newlines.
            StringTokenizer token = new StringTokenizer(parsed, "\n", false);
            while (token.hasMoreElements()) {
                list.add(token.nextToken());
            }
            String[] datas = list.toArray(new String[list.size()]);
            ArrayList<String> errList = new ArrayList<>();
            StringTransformer st = new StringTransformer();
            // Records are handled in body order, and each one gets a fresh ProtocolInfo stamped
            // with the target ip before parsing.
            for (int i = 0; i < datas.length; i++) {
                ProtocolInfo info = new ProtocolInfo();
                info.setIp(target_ip);
                if (!datas[i].isEmpty()) {

                    // A nonzero code from the native parser leaves this line out of the result,
                    // and later lines are still parsed.
                    int err_code = pw.parseHttpData(info, datas[i]);
                    int data_type = info.getDataType();

                    if (err_code != 0) {
                        VKParseError vkParseError = new VKParseError();
                        vkParseError.setErrorCode(err_code);
                        vkParseError.setErrorMessage(pw.getJniErrorMsg(err_code));
                    } else {
                        // Data types that are not listed below fall to default and are dropped.
                        switch (data_type) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 9:
                            case 17:
                            case 18:
                            case 132:
                                // These types keep their content as sent. An object id of 0 means
                                // the record has no display target, so it is only returned.
                                resultList.add(info);

                                if (0 != info.getObjId()) {
                                    // Object ids are compared as lowercase hex without leading
                                    // zeros, as Integer.toHexString produces them; the id equal to
                                    // fd000001 goes to the application log instead of to a UI
                                    // object. For example, id 0x1A2B becomes the key "1a2b" for
                                    // lookupUIObject.
                                    if ("fd000001".equalsIgnoreCase(Integer.toHexString(info.getObjId()))) {
                                        MainApplication.appendLog(info.getDataContent());
                                    } else {
                                        // The lookup runs on this parsing thread, but
                                        // updateContent is posted to the activity's UI thread; ids
                                        // that are not found are skipped.
                                        final UIObject object =
                                                ViewerActivity.getInstance().objectBook.lookupUIObject(Integer.toHexString(info.getObjId()));
                                        final ProtocolInfo tmpInfo = info;
                                        if (null != object) {
                                            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    object.updateContent(tmpInfo);
                                                }
                                            });
                                        }
                                    }
                                }

                                break;
                            case 10:
                                // Same routing as above, except that the content is hex-decoded by
                                // hexToString on the UI thread before the object sees it.
                                resultList.add(info);

                                if (0 != info.getObjId()) {
                                    if ("fd000001".equalsIgnoreCase(Integer.toHexString(info.getObjId()))) {
                                        MainApplication.appendLog(info.getDataContent());
                                    } else {
                                        final UIObject object =
                                                ViewerActivity.getInstance().objectBook.lookupUIObject(Integer.toHexString(info.getObjId()));
                                        final ProtocolInfo tmpInfo = info;
                                        if (null != object) {
                                            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // Decoding replaces the content of the same
                                                    // ProtocolInfo that is already in resultList.
                                                    String result = new StringTransformer().hexToString(tmpInfo.getDataContent());
                                                    tmpInfo.setDataContent(result);
                                                    object.updateContent(tmpInfo);
                                                }
                                            });

                                        }
                                    }
                                }

                                break;
                            case 11:
                                // Same as type 10, but the content is decoded with
                                // hexToStringUnicode.
                                resultList.add(info);

                                if (0 != info.getObjId()) {
                                    if ("fd000001".equalsIgnoreCase(Integer.toHexString(info.getObjId()))) {
                                        MainApplication.appendLog(info.getDataContent());
                                    } else {
                                        final UIObject object = ViewerActivity.getInstance().objectBook.lookupUIObject(Integer.toHexString(info.getObjId()));
                                        final ProtocolInfo tmpInfo = info;
                                        if (null != object) {
                                            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    String result = new StringTransformer().hexToStringUnicode(tmpInfo.getDataContent());
                                                    tmpInfo.setDataContent(result);
                                                    object.updateContent(tmpInfo);
                                                }
                                            });
                                        }
                                    }
                                }

                                break;
                            case 12:
                                // errList is shared across lines and cleared before each type 12
                                // line, so the size check of 2 applies to every such line.
                                // Element 0 is parsed as the alert level and element 1 replaces
                                // the content.
                                errList.clear();
                                // convertErrorString splits the content into errList and reports
                                // whether it is an error; a split that yields other than two parts
                                // drops the record.
                                boolean isErr = st.convertErrorString(info.getDataContent(), errList);
                                if (2 == errList.size()) {
                                    info.setAlertLevel(Integer.valueOf(errList.get(0)));
                                    if (isErr) {
                                        // Error records are logged with their raw content before
                                        // the message part replaces it.
                                        MainApplication.appendLog(info.getDataContent());
                                    }
                                    info.setDataContent(errList.get(1));
                                    if (0 != info.getObjId()) {
                                        if ("fd000001".equalsIgnoreCase(Integer.toHexString(info.getObjId()))) {
                                            // A type 12 record is returned only when its object id
                                            // is the fd000001 one; any other is consumed here and
                                            // never reaches the listener. A positive alert level
                                            // also logs the message.
                                            resultList.add(info);
                                            if (info.getAlertLevel() > 0) {
                                                MainApplication.appendLog(info.getDataContent());
                                            }
                                        }
                                    }
                                }
                                break;
                            case 7:
                            case 8:
                            case 133:
                                // These data types abort the whole response with an error
                                VKParseError vkParseError = new VKParseError();
                                vkParseError.setErrorCode(data_type);
                                // Records collected so far are discarded, but UI updates already
                                // posted for earlier lines still run. The error code is the data
                                // type itself, for example 133.
                                return Response.error(vkParseError);
                            default:
                                break;
                        }
                    }
                }
            }

            // An empty or fully skipped body still succeeds with an empty list, which
            // KeepAliveThread treats as a reply and follows with the next request.
            return Response.success(resultList, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unsupported charset is reported as a VKParseError that wraps the exception, so
            // KeepAliveThread does not retry it.
            return Response.error(new VKParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ArrayList<ProtocolInfo> response) {
        // Receives the list built in parseNetworkResponse, on Volley's delivery thread.
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        Map<String,String> params = new HashMap<String,String>();
        // pid is the first 8 characters of the installation id; ttl and inv follow as decimal
        // strings, for example "30" and "100". Volley form-encodes this map as the POST body.
        params.put(PID,Installation.id(MainApplication.getContext()).substring(0, 8));
        params.put(TIME_TO_LIVE, Integer.toString(ttl));
        params.put(INTERVAL, Integer.toString(inv));
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> headers = new HashMap<String,String>();
        // Only the user agent is sent; no other custom header is added.
        headers.put("User-agent", "VK6000 Android Viewer");
        return headers;
    }


}
