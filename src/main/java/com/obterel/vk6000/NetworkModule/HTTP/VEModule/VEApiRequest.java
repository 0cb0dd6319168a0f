/*
 * Issues a Volley request and decodes its body to a String with the charset named in the response
 * headers. The String goes to the listener given at construction; the caller chooses method, URL
 * and a timeout in seconds.
 */
package com.obterel.vk6000.NetworkModule.HTTP.VEModule;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterel.vk6000.NetworkModule.HTTP.VKParseError;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class VEApiRequest extends Request<String> {

    private final int MILLISECOND = 1000;
    public Map<String, String> mParam;
    private final Response.Listener<String> mListener;
    private final Response.ErrorListener mErrorListener;

    /**
     * timeout is in seconds, so a value of 5 gives a 5000 ms socket timeout. The request is sent
     * once with no retries, and its response is never cached.
     */
    public VEApiRequest(int method, String url, int timeout, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mErrorListener = errorListener;
        setRetryPolicy(new DefaultRetryPolicy(timeout * MILLISECOND,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setShouldCache(false);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String result;
        try {
            // An unsupported charset name produces a VKParseError for the error listener instead
            // of a body.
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
