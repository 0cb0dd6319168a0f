/*
 * Volley reads getHeaders, getBodyContentType and getBody to send the request, then passes the
 * reply through parseNetworkResponse and deliverResponse. getBody assembles the whole body in
 * memory from the DataPart map. Each part is framed by the boundary fixed when the request was
 * made, and the body ends with a closing boundary line.
 */
package com.obterel.vk6000.NetworkModule.HTTP.LicenseModule;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data POST: each DataPart goes out as one file part under its map key, with the
 * given headers (e.g. Basic auth). The raw reply is delivered as the NetworkResponse.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * The boundary is built once per request from the clock. The Content-Type header and the body
     * both read this field, so they always agree.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private final Map<String, String> mHeaders;
    private final Map<String, DataPart> mByteData;
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Map<String, String> headers, Map<String, DataPart> byteData,
                                  Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mHeaders = headers;
        mByteData = byteData;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With null headers, Volley's default is used, which is an empty map. A given map is
        // returned as it is.
        return (mHeaders != null) ? mHeaders : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (mByteData != null) {
                // Parts follow the map's iteration order: a HashMap gives none in particular,
                // while a LinkedHashMap keeps insertion order.
                for (Map.Entry<String, DataPart> entry : mByteData.entrySet()) {
                    DataPart part = entry.getValue();
                    StringBuilder head = new StringBuilder();
                    // Each part is written as: the boundary line, a Content-Disposition line, an
                    // optional Content-Type line, a blank line, the raw bytes, then CRLF. For
                    // example, key "file" with file name "a.lic" gives name="file";
                    // filename="a.lic".
                    head.append(twoHyphens).append(boundary).append(lineEnd);
                    head.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                            .append("\"; filename=\"").append(part.getFileName()).append("\"").append(lineEnd);
                    // A null or blank MIME type leaves out the Content-Type line.
                    if (part.getType() != null && !part.getType().trim().isEmpty()) {
                        head.append("Content-Type: ").append(part.getType()).append(lineEnd);
                    }
                    head.append(lineEnd);
                    bos.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    // Content is written as raw bytes. A null content array throws
                    // NullPointerException here, which is not an IOException.
                    bos.write(part.getContent());
                    bos.write(lineEnd.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing boundary, which has hyphens on both sides, is written even when there
            // are no parts, so an empty map gives a body of just this line.
            bos.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write. The catch is here only because the
            // inherited write(byte[]) declares IOException.
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed on untouched, with cache entry data parsed from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // mListener must not be null. It receives the full response, including the status code and
        // the body bytes.
        mListener.onResponse(response);
    }

    /**
     * One file part: its file name, its bytes and its MIME type.
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String name, byte[] data, String mimeType) {
            fileName = name;
            content = data;
            type = mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
