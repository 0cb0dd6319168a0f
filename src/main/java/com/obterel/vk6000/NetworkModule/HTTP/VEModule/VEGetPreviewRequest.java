package com.obterel.vk6000.NetworkModule.HTTP.VEModule;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

/**
 * A VE request whose form parameters (e.g. the login's username and password) go in the body
 * (VEApiRequest's mParam). Otherwise it is a VEApiRequest: timeout in seconds, no retries, no cache,
 * text reply.
 */
public class VEGetPreviewRequest extends VEApiRequest {

    public VEGetPreviewRequest(int method, String url, Map<String, String> params, int timeout, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, timeout, listener, errorListener);
        mParam = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParam;
    }
}
