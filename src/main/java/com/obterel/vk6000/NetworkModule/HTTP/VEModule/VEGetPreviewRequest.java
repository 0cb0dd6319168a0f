package com.obterel.vk6000.NetworkModule.HTTP.VEModule;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterel.vk6000.NetworkModule.HTTP.VKParseError;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A VE request whose form parameters (e.g. the login's username and password) go in the body.
 * Otherwise it behaves like VEApiRequest: timeout in seconds, no retries, no cache, text reply.
 */
public class VEGetPreviewRequest extends Request<String> {

    private final int MILLISECOND = 1000;
    private final Map<String, String> mParams;
    private final Response.Listener<String> mListener;

    public VEGetPreviewRequest(int method, String url, Map<String, String> params, int timeout, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(timeout * MILLISECOND,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String result;
        try {
            result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new VKParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
