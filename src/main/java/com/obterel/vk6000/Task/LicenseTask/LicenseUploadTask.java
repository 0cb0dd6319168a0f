/*
 * Sends device details as a JSON document packed into a multipart file part, then downloads the
 * .sid file the server names in its reply. POST builds the request from getHeader and getByteData,
 * enqueues it on the shared Volley queue and returns at once. Results reach the caller's Handler
 * as integer codes. 1576 means a reply with sidFilePath started the download. 1587 covers parse
 * failures and most errors. A server returnCode is mapped by sendUploadFailedResp, and timeouts
 * become 1572. The saved vk_app_pro.sid is the file LicenseCheckTask reads from the same folder.
 */
package com.obterel.vk6000.Task.LicenseTask;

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
import com.obterel.vk6000.Utils.Installation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseUploadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "License Upload Task";
    private final String mimeType = "multipart/form-data";
    /**
     * The company, email and note are sent inside additionalInfo by getByteData.
     */
    String mCompany;
    String mEmail;
    String mNote;

    Handler mLicenseRequestHandler;
    Context mContext;

    public LicenseUploadTask(Context context, Handler handler, String company, String email,
                             String note) {
        mContext = context;
        mLicenseRequestHandler = handler;
        mCompany = company;
        mEmail = email;
        mNote = note;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is read, as the upload URL. The returned "" carries no result.
        return POST(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {

        Log.d(TAG,"onPostExecute");

    }


    private String POST(String url) {
        VolleyMultipartRequest sidUploadRequest = new VolleyMultipartRequest(
                Request.Method.POST, url, getHeader(), getByteData()
                , new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                Message message = new Message();
                // The body is decoded with the platform default charset before JSON parsing.
                String resultResponse = new String(response.data);
                try {

                    JSONObject result= new JSONObject(resultResponse);
                    // getString throws JSONException when sidFilePath is missing, which leads to
                    // code 1587.
                    String getUrl = result.getString("sidFilePath");
                    URL url = new URL(getUrl);
                    new LicenseDownloadTask(mContext,"vk_app_pro.sid",
                            mLicenseRequestHandler).execute(url,null,null);
                    // 1576 is sent once the download is queued, not once the file is saved.
                    message.what = 1576;
                    mLicenseRequestHandler.sendMessage(message);
                } catch (JSONException e) {
                   message.what = 1587;
                   mLicenseRequestHandler.sendMessage(message);
                } catch (MalformedURLException e) {
                    message.what = 1587;
                    mLicenseRequestHandler.sendMessage(message);
                }

                Log.e("VKLic","Upload Complete");

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Message message = new Message();
                // 1587 is the default. It is replaced by the returnCode mapping when the error
                // body is JSON with that key. TimeoutError is checked last and overrides both to
                // 1572.
                message.what = 1587;


                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        JSONObject result= new JSONObject(body);
                        message.what = sendUploadFailedResp(result.getInt("returnCode"));
                    } catch (UnsupportedEncodingException e) {
                        message.what = 1587;
                    } catch (JSONException e) {
                        message.what = 1587;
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
        // The "user:password" pair is Base64-encoded with NO_WRAP so the header value stays on one
        // line.
        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Authorization", auth);
        return headerParams;
    }

    /**
     * Builds one part, "sidFile", holding JSON like
     * {"additionalInfo":"{...}","uuId":...,"hwInfo":{"macAddr":[...]},"model":"VKViewerPro"}.
     * additionalInfo holds the inner object serialized as a string, not as a nested object. The
     * part's file name comes from the last characters of the MAC value.
     */
    private Map<String, VolleyMultipartRequest.DataPart> getByteData(){
        Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        String macAddr = MainApplication.getMacAddr();
        try {
            JSONObject object = new JSONObject();

            JSONObject jAdditionalInfo = new JSONObject();
            jAdditionalInfo.put("company",mCompany);
            jAdditionalInfo.put("email",mEmail);
            jAdditionalInfo.put("notes",mNote);
            object.put("additionalInfo",jAdditionalInfo.toString());
            // substring(0,8) needs an installation id of at least 8 characters, otherwise it
            // throws StringIndexOutOfBoundsException.
            object.put("uuId", Installation.id(MainApplication.getContext()).substring(0,8));

            JSONObject jHwInfo = new JSONObject();
            JSONArray jMacAddr = new JSONArray();
            jMacAddr.put(macAddr);
            jHwInfo.put("macAddr",jMacAddr);
            object.put("hwInfo",jHwInfo);
            object.put("model", "VKViewerPro");

            Log.e("License", object.toString());

            // writeBytes writes one byte per char, keeping only its low eight bits.
            dos.writeBytes(object.toString());
            dos.flush();
            dos.close();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Keeps the last five characters, drops colons and lowercases. For "AA:BB:CC:DD:EE:FF"
        // this gives "EE:FF", then "eeff", and the file name "vk_app_eeff.sid.raw". A value
        // shorter than five characters throws.
        int macAddrLength = macAddr.length();
        String formattedMac = macAddr.substring(macAddrLength-5,macAddrLength);
        formattedMac = formattedMac.replaceAll(":", "");
        formattedMac = formattedMac.toLowerCase();

        String sidFileName = "vk_app_" + formattedMac + ".sid.raw";

        params.put("sidFile", new VolleyMultipartRequest.DataPart(sidFileName, bos.toByteArray(),
                "multipart/form-data"));

        return params;
    }


    /**
     * Maps server returnCode to a message code: 10007→1571, 10006→1573, and 10005 or any other
     * value→1587. Unlike LicenseCheckTask, 10002 gets no separate code.
     */
    int sendUploadFailedResp(int errCode){
        Message message = new Message();
        if(errCode == 10007){
            message.what = 1571;
        }else if(errCode == 10005){
            message.what = 1587;
        }else if(errCode == 10006){
            message.what = 1573;
        }else {
            message.what = 1587;
        }
        return message.what;
    }


}
