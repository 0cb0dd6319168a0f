/*
 * Downloads a file with a GET on the shared Volley queue and writes the raw bytes into VKLicense
 * under the app's external files directory, using the name given to the constructor.
 * doInBackground only builds and enqueues an InputStreamVolleyRequest and returns null, so
 * onPostExecute always receives null. The file is written later, in the response listener. The
 * stored Handler receives no messages here. A network error only prints its stack trace.
 */
package com.obterel.vk6000.Task.LicenseTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterel.vk6000.MainApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LicenseDownloadTask extends AsyncTask<URL, Void, File> {

    private final String mimeType = "multipart/form-data";
    private String mFileName;

    Handler mLicenseRequestHandler;
    Context mContext;
    InputStreamVolleyRequest mISRequest;

    public LicenseDownloadTask(Context context, String fileName, Handler handler) {
        mContext = context;
        mFileName = fileName;
        mLicenseRequestHandler = handler;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected File doInBackground(URL... params) {

        // Only the first URL is used. Callers pass (url, null, null).
        URL url = params[0];

        mISRequest = new InputStreamVolleyRequest(Request.Method.GET, url.toString(),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // A null body writes nothing and leaves any existing file untouched.
                        if (response!=null) {

                            try {
                                File sidDirct = new File(MainApplication.getContext()
                                        .getExternalFilesDir(null)+
                                        File.separator + "VKLicense");

                                File outputFile = new File(MainApplication.getContext()
                                        .getExternalFilesDir(null)+
                                        File.separator + "VKLicense" +
                                        File.separator + mFileName);

                                // mkdir creates only the VKLicense folder itself, not missing
                                // parents.
                                if (!sidDirct.exists()) {
                                    sidDirct.mkdir();
                                }

                                // FileOutputStream truncates an existing file, so a new download
                                // replaces the old one.
                                BufferedOutputStream bf = new BufferedOutputStream(
                                        new FileOutputStream(outputFile));
                                bf.write(response);
                                bf.close();

                                Log.e("VKLic","Download Complete");
                            } catch (Exception e) {

                            }

                        }
                    }
                } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        },null);
        MainApplication.getRequestQueue().add(mISRequest);
        return null;
    }

    @Override
    protected void onPostExecute(File result) {

    }

    /**
     * A Volley request whose result is the raw response body as byte[]. Caching is turned off, and
     * the headers of the latest response are kept in responseHeaders.
     */
    class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        private Map<String, String> mParams;

        // headers of the last received response
        public Map<String, String> responseHeaders ;

        public InputStreamVolleyRequest(int method, String mUrl ,Response.Listener<byte[]> listener,
                                        Response.ErrorListener errorListener, HashMap<String, String> params) {
            super(method, mUrl, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
            mParams=params;
        }

        @Override
        protected Map<String, String> getParams()
                throws com.android.volley.AuthFailureError {
            // Returns whatever map was passed in. doInBackground passes null.
            return mParams;
        };



        @Override
        protected void deliverResponse(byte[] response) {
            // Volley calls this with the byte[] from parseNetworkResponse, forwarding it to the
            // listener that writes the file.
            mListener.onResponse(response);
        }

        /**
         * Volley runs this off the main thread. The body is passed through unchanged, with cache
         * metadata parsed from the headers.
         */
        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

            //Initialise local responseHeaders map with response headers received
            responseHeaders = response.headers;

            //Pass the response data here
            return Response.success( response.data, HttpHeaderParser.parseCacheHeaders(response));

        }

    }
}
