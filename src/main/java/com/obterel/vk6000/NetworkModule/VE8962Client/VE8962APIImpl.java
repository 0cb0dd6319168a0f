/*
 * Implements VE8962API over HTTPS with an OkHttp client from CustomOkHttpClient, making one
 * blocking call per method. getToken posts credentials and returns the credential string. The
 * other calls pass that string as the raw Authorization header to endpoints under /api/v4.0. The
 * two listing calls turn a non-success status into TokenErrorException and map JSON arrays into
 * VideoExt and VideoConnection objects.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.CustomOkHttpClient;
import com.obterel.vk6000.NetworkModule.common.TokenErrorException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VE8962APIImpl implements VE8962API {

    static class Factory implements VE8962API.Factory {
        @Override
        public VE8962API create() {
            // Any exception from building the client is swallowed, so this factory returns null
            // and callers must check for it.
            try {
                return VE8962APIImpl.create();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String TAG = "VE8962APIImpl";

    private OkHttpClient client_;

    /**
     * Takes a ready client, so a caller can supply its own OkHttpClient instead of the one
     * create() builds.
     */
    VE8962APIImpl(OkHttpClient client) {
        client_ = client;
    }

    static VE8962API create() throws NoSuchAlgorithmException, KeyManagementException {
        return new VE8962APIImpl(CustomOkHttpClient.create());
    }

    @Override
    public String getToken(final VE8962Config config) throws IOException, JSONException {
        final String credentials = config.username + ":" + config.password;
        // The body is {"authorization": "<base64 of username:password>"}, and getBytes uses the
        // platform default charset.
        final RequestBody requestBody = RequestBody.create("{\"authorization\": \"" + Base64.getEncoder().encodeToString(credentials.getBytes()) + "\"}", JSON);
        final Request request = new Request.Builder().url("https://" + config.ip + "/api/v4.0/auth/tokens").post(requestBody).build();
        // execute() blocks the calling thread until the response arrives.
        final Response response = client_.newCall(request).execute();
        // The status code is not checked here, so an error body without a credential field
        // surfaces as JSONException from getString.
        final JSONObject jsonObject = new JSONObject(response.body().string());
        return jsonObject.getString("credential");
    }

    @Override
    public void deleteToken(String ip, String token) throws IOException {
        final Request request = new Request.Builder().url("https://" + ip + "/api/v4.0/auth/tokens").header("Authorization", token).delete().build();
        final Response response = client_.newCall(request).execute();
        // The response status is only logged, and a failed delete raises nothing.
        Log.d(TAG, "delete token done, response: " + response.toString());
    }

    @Override
    public List<VideoExt> getVideoExts(String ip, String token) throws IOException, JSONException, TokenErrorException {
        final Request request = new Request.Builder().url("https://" + ip + "/api/v4.0/system/videoExts").header("Authorization", token).get().build();
        final Response response = client_.newCall(request).execute();
        // Any non-2xx status, such as 401, becomes TokenErrorException with the message "code:
        // 401" before the body is read.
        if (!response.isSuccessful()) {
            throw new TokenErrorException("code: " + response.code());
        }

        final String responseBody = response.body().string();
        final JSONObject jsonObject = new JSONObject(responseBody);
        final JSONArray videoExts = jsonObject.getJSONArray("videoExts");
        final List<VideoExt> list = new ArrayList<>();
        for (int i = 0; i < videoExts.length(); i++) {
            final VideoExt videoExt = new VideoExt();
            // Each element needs string id, deviceName and type plus an int idx. A missing or
            // mistyped key throws JSONException, and no partial list is returned.
            videoExt.id = videoExts.getJSONObject(i).getString("id");
            videoExt.deviceName = videoExts.getJSONObject(i).getString("deviceName");
            videoExt.type = videoExts.getJSONObject(i).getString("type");
            videoExt.idx = videoExts.getJSONObject(i).getInt("idx");
            list.add(videoExt);
        }
        return list;
    }

    @Override
    public List<VideoConnection> getVideoConnections(String ip, String token) throws IOException, JSONException, TokenErrorException {
        final Request request = new Request.Builder().url("https://" + ip + "/api/v4.0/video/connections").header("Authorization", token).get().build();
        final Response response = client_.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new TokenErrorException("code: " + response.code());
        }

        final String responseBody = response.body().string();
        final JSONObject jsonObject = new JSONObject(responseBody);
        final JSONArray connections = jsonObject.getJSONArray("connections");
        final List<VideoConnection> list = new ArrayList<>();
        for (int i = 0; i < connections.length(); i++) {
            final VideoConnection connection = new VideoConnection();
            connection.id = connections.getJSONObject(i).getString("id");
            final List<String> videoOutputs = new ArrayList<>();
            // Each connection's videoOutputs array is copied into a list of strings. A missing
            // array throws JSONException for the whole call.
            final JSONArray videoOutputArray = connections.getJSONObject(i).getJSONArray("videoOutputs");
            for (int j = 0; j< videoOutputArray.length(); j++) {
                videoOutputs.add(videoOutputArray.getString(j));
            }
            connection.videoOutputs = videoOutputs;
            list.add(connection);
        }
        return list;
    }
}
