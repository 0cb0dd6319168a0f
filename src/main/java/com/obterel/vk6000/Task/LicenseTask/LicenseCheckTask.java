/*
 * Uploads a stored .sid file as a multipart POST and turns the server's reply into integer message
 * codes sent to a caller-supplied Handler. doInBackground calls POST, which builds the file part
 * with getByteData and a Basic Authorization header with getHeader, adds the request to the shared
 * Volley queue and returns at once. The outcome therefore arrives only as Handler messages from
 * the Volley callbacks, never through onPostExecute. A reply containing licFilePath starts a
 * LicenseDownloadTask that saves vk_app_pro.lic. Error replies that carry a JSON returnCode are
 * mapped through sendUploadFailedResp.
 */
package com.obterel.vk6000.Task.LicenseTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.NetworkModule.HTTP.LicenseModule.VolleyMultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseCheckTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "License Upload Task";
    private final String mimeType = "multipart/form-data";
    Handler mLicenseRequestHandler;
    Context mContext;
    ProgressDialog mSpinner;

    public LicenseCheckTask(Context context, Handler handler,ProgressDialog spinner) {
        mContext = context;
        mLicenseRequestHandler = handler;
        mSpinner = spinner;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is read, as the upload URL, so execute() with no arguments throws
        // ArrayIndexOutOfBoundsException. The empty string returned by POST means nothing.
        return POST(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {

    }

    /**
     * Every path returns "". The real result is the Message that a Volley listener sends later, or
     * code 1586 sent here when the file cannot be read.
     */
    private String POST(String url) {

        VolleyMultipartRequest sidUploadRequest = null;
        Map<String, VolleyMultipartRequest.DataPart> byteData = null;

        // A read failure stops everything here: code 1586 is sent and no request is built or
        // queued.
        try {
            byteData = getByteData();
        } catch (IOException e) {
            Message msg  = new Message();
            msg.what = 1586;
            mLicenseRequestHandler.sendMessage(msg);
            return "";
        }

        sidUploadRequest = new VolleyMultipartRequest(Request.Method.POST, url, getHeader(), byteData
                ,new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        Message message = new Message();
                        // The body is decoded with the platform default charset before JSON
                        // parsing.
                        String resultResponse = new String(response.data);
                        try {
                            JSONObject result= new JSONObject(resultResponse);
                            // Without licFilePath the reply counts as code 1573. With it, the
                            // download is started and 1574 is sent straight away. That is before
                            // any file is written, because LicenseDownloadTask only enqueues
                            // another request.
                            if(!result.has("licFilePath")){
                                message.what = 1573;
                                mLicenseRequestHandler.sendMessage(message);
                            }
                            else{
                                String getUrl = result.getString("licFilePath");
                                URL url = new URL(getUrl);
                                // LicenseDownloadTask reads only the first URL, so the two nulls
                                // are ignored.
                                new LicenseDownloadTask(mContext,"vk_app_pro.lic",mLicenseRequestHandler
                                ).execute(url,null,null);
                                message.what = 1574;
                                mLicenseRequestHandler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                        } catch (MalformedURLException e) {
                        }
                        Log.e("VKLic","Check Complete");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = new Message();
                // 1575 is the default. It is replaced by the returnCode mapping when the error
                // body parses as JSON with that key. The timeout check runs last and wins: a
                // timed-out error whose body holds returnCode 10007 ends as 1572, not 1571.
                message.what = 1575;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        JSONObject result= new JSONObject(body);
                        message.what = sendUploadFailedResp(result.getInt("returnCode"));
                    } catch (UnsupportedEncodingException e) {
                        message.what = 1575;
                    } catch (JSONException e) {
                        message.what = 1575;
                    }
                }
                if ( error instanceof TimeoutError ) {
                    message.what = 1572;
                }
                mLicenseRequestHandler.sendMessage(message);
            }
        });

        MainApplication.getRequestQueue().add(sidUploadRequest);

        return "";
    }


    private Map<String, String> getHeader() {
        String creds = String.format("%s:%s","<USERNAME>","<PASSWORD>");
        // The "user:password" pair is Base64-encoded with NO_WRAP, so no line break ends up inside
        // the header value.
        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Authorization", auth);
        return headerParams;
    }

    /**
     * Reads VKLicense/vk_app_pro.sid under the app's external files directory, the folder
     * LicenseDownloadTask writes to. A missing file raises FileNotFoundException, an IOException,
     * which reaches POST.
     */
    private Map<String, VolleyMultipartRequest.DataPart> getByteData() throws IOException {
        Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        File file = new File(MainApplication.getContext().getExternalFilesDir(null)+ File.separator
                + "VKLicense" + File.separator +"vk_app_pro.sid");

        try {
            FileInputStream fileInputStream = new FileInputStream(file);

            // For a FileInputStream, available() gives the bytes left in the file, which sizes the
            // buffer for the whole file.
            byte[] bufferSID = new byte[fileInputStream.available()];
            fileInputStream.read(bufferSID);
            fileInputStream.close();

            dos.write(bufferSID);
            dos.close();
        }catch (IOException e) {
            throw e;
        }

        // The bytes go into a single part under the form key "sidFile" with an empty file name.
        params.put("sidFile", new VolleyMultipartRequest.DataPart("", bos.toByteArray(), "multipart/form-data"));

        return params;
    }


    /**
     * Maps server returnCode to a message code: 10007→1571, 10006→1573, 10002→1577, and 10005 or
     * any other value→1575. The Message only holds the value, which is returned as an int.
     */
    int sendUploadFailedResp(int errCode){
        Message message = new Message();
        if(errCode == 10007){
            message.what = 1571;
        }else if(errCode == 10005){
            message.what = 1575;
        }else if(errCode == 10006){
            message.what = 1573;
        }else if(errCode == 10002){
            message.what = 1577;
        }else {
            message.what = 1575;
        }
        return message.what;
    }
}
