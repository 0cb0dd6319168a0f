/*
 * Queries a device's CGI endpoint over HTTPS for Ethernet device information and maps the first
 * entry of its devList array into an EthernetDevInfo. Every failure, from client setup through
 * network errors to missing JSON keys, is logged and turned into a null result, so callers must
 * check for null.
 */
package com.obterel.vk6000.NetworkModule.common;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKCGI {
    private static String TAG = "VKCGI";

    /**
     * Defaults apply only to a fresh instance; getEthernetDevInfo overwrites every field from the
     * response.
     */
    public static class EthernetDevInfo {
        public String devName = "";
        public String ipAddr = ""; // sub device ip address
        public String userName = ""; // https authentication
        public String userPassword = ""; // https authentication
        public String httpPassword = "";
        public int lanDevType = 1; // device type
        public String stream = "";  // stream type
    }

    public static EthernetDevInfo getEthernetDevInfo(String remoteIp, String lanProtocol, String devName) {
        Log.d(TAG, String.format("getEthernetDevInfo, ip: %s, lanProtocol: %s, devName: %s",
                remoteIp, lanProtocol, devName));

        // Only devName is URL-encoded; remoteIp and lanProtocol are inserted as given, so they
        // must already be valid URL text.
        final String urlString = String.format("https://%s/cgi/ethernetDevInfo.cgi?lanProtocol=%s&devName=%s", remoteIp, lanProtocol, android.net.Uri.encode(devName));

        final Request request = new Request.Builder().url(urlString).get()
                .build();
        try {
            OkHttpClient client = CustomOkHttpClient.create();
            Response response = client.newCall(request).execute();

            String bodyStr = response.body().string();
            JSONObject jsonObject = new JSONObject(bodyStr);
            JSONArray devArray = jsonObject.getJSONArray("devList");
            // Only the first device in devList is read; an empty array throws and yields null.
            JSONObject obj = devArray.getJSONObject(0);
            EthernetDevInfo ret = new EthernetDevInfo();
            ret.devName = obj.getString("devName");
            ret.ipAddr = obj.getString("ipAddr");
            ret.userName = obj.getString("userName");
            ret.userPassword = obj.getString("userPassword");
            ret.httpPassword = obj.getString("httpPassword");
            ret.lanDevType = obj.getInt("lanDevType");
            ret.stream = obj.getString("stream");
            return ret;
        }
        catch (Exception e) {
            Log.d(TAG, "getEthernetDevInfo catch: " + e.getLocalizedMessage());
            return null;
        }
    }
}
