/*
 * Posts a connect request to one device and parses the reply into a ProtocolInfo. The POST carries
 * hardware setting text read from a file, a short id and the device name. For identities in
 * NONE_LICENSE_LIST it also carries a derived uselic value and a type field. The constructor keeps
 * the file path and sets the retry policy. Volley calls getParams and getHeaders to build the
 * POST, parseNetworkResponse on the reply, and deliverResponse only on success. Success needs both
 * the parser code and the device result to be 0; otherwise the error listener gets a VKParseError
 * with the code.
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
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.ProtocolWrapper;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ConnectRequest extends Request<ProtocolInfo> {
    private final Response.Listener<ProtocolInfo> mListener;
    /**
     * Path of the file whose contents become the hws field; the file is read anew each time
     * getParams runs.
     */
    private String mHwChksumPath;
    private final int REQUEST_TIMEOUT = 15;
    private final int MILLISECOND = 1000;
    public final static String HW_SETTING = "hws";
    public final static String PID = "pid";
    public final static String TYPE = "type";
    public final static String DNAME = "dname";
    public final static String USELIC = "uselic";
    private static final String TYPE_VIEWER = "0";
    private static final String TYPE_PANEL = "1";
    public final static String TYPE_VKT100 = "2";
    public final static String VKT100_IDENTIFY = "ATEN VKT100";
    public final static String VK430_IDENTIFY = "ATEN VK430";
    public final static String VK330_IDENTIFY = "ATEN VK330";
    public final static String VK320_IDENTIFY = "ATEN VK320";
    public final static String VK330A_IDENTIFY = "ATEN VK330A";
    /**
     * Device identities matched against DeviceInfo.getDeviceIdentify in getParams; a match adds
     * the uselic and type fields.
     */
    public final static String[] NONE_LICENSE_LIST = {VKT100_IDENTIFY, VK330_IDENTIFY, VK320_IDENTIFY, VK330A_IDENTIFY};

    @Override
    protected Response<ProtocolInfo> parseNetworkResponse(NetworkResponse response) {
        ProtocolInfo info = new ProtocolInfo();
        ProtocolWrapper pw = ProtocolWrapper.getInstance();
        String ip;
        try {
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
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            int ret = pw.parseHttpData(info, jsonString);
            // Parser code 0 with result 0 is success. Parser code 0 with a nonzero result is a
            // VKParseError holding that result. A nonzero parser code is a VKParseError holding
            // the code and the parser's message.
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
            // This uses Volley's ParseError, not VKParseError, so ConnectThread records this
            // failure as -1.
            return Response.error(new ParseError(e));
        }
    }
    @Override
    protected void deliverResponse(ProtocolInfo response) {
        mListener.onResponse(response);
    }
    public ConnectRequest(int method, String url, String path, Response.Listener<ProtocolInfo> listener,Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mHwChksumPath = path;
        // 15000 ms first attempt and one retry; multiplier 1.0 gives the retry 30000 ms.
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT * MILLISECOND, 1, 1.0f));
    }
    @Override
    protected Map<String,String> getParams() throws AuthFailureError {
        Map<String,String> params = new HashMap<>();

        File file = new File(mHwChksumPath);
        StringBuilder text = new StringBuilder();
        BufferedReader br;
        String line;
        try {
            br = new BufferedReader(new FileReader(file));
            // readLine strips CR and LF and a single '\n' is appended per line, so file text
            // "a\r\nb" becomes "a\nb\n".
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }catch (IOException e)
        {

        }
        // A missing or unreadable file is swallowed by the empty catch; hws then holds whatever
        // was read before the failure, possibly an empty string.
        params.put(HW_SETTING, text.toString());

        //proxy id
        String my_id = Installation.id(MainApplication.getContext());
        // Only the first 8 characters of the installation id go out as pid; substring throws if
        // the id is shorter than 8.
        String pid = my_id.substring(0,8);
        params.put(PID, pid);
        Log.d("VK Viewer", "pid:" + pid);

        //device name
        String dname = DeviceInfo.getDeviceName();
        params.put(DNAME,dname);
        Log.d("VK Viewer", "dname:" + dname);

        String type = DeviceInfo.getDeviceIdentify();
        boolean bVKT100 = false;
        // bVKT100 becomes true when the identify string equals any entry of NONE_LICENSE_LIST,
        // ignoring case; the loop does not stop at a match, but the outcome is the same.
        for (String i : NONE_LICENSE_LIST) {
            if (type.compareToIgnoreCase(i) == 0)
                bVKT100 = true;
        }
        if(bVKT100) {
            StringTransformer tr = new StringTransformer();
            // uselic is derived from the same hws text and pid already placed in params. When no
            // identity matched, neither uselic nor type is sent.
            String uselic = tr.xorTwoHexStringFirstFourDigits(text.toString(), pid);
            params.put(USELIC, uselic);
            Log.d("VK Viewer", "uselic:" + uselic );
            params.put(TYPE,TYPE_VKT100);
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-agent", "VK6000 Android Viewer");
        return headers;
    }
}
