package com.obterel.vk6000.NetworkModule.HTTP;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * A VolleyError that carries the controller's result code and its message; the message is "" until set.
 */
public class VKParseError extends VolleyError {

    private int m_errorCode = 0;
    private String m_errorMessage = "";

    public VKParseError() {
        super();
    }

    public VKParseError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public VKParseError(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.m_errorCode = errorCode;
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.m_errorMessage = errorMessage;
    }
}
