/*
 * Implements the KE9970 server calls over HTTPS with OkHttp. Each call builds a URL from the
 * config's ip and port, sends a GET or a form POST, and reads a JSON body whose payload sits under
 * a "resp" object. login, logout, getManagedDevices and getConnections run synchronously on the
 * caller's thread and surface network and JSON failures as exceptions, so they cannot run on the
 * Android main thread. getTxPreview is asynchronous and reports through its callback. Outside code
 * obtains instances through the nested Factory, since the constructor is package-private.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KE9970APIImpl implements KE9970API {
    private static final String TAG = "KE9970APIImpl";

    private OkHttpClient client;

    KE9970APIImpl(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public String login(CCKMConfig config) throws IOException, JSONException {
        FormBody formBody = new FormBody.Builder()
                .add("username", config.username)
                .add("password", config.password)
                .build();
        Request request = new Request.Builder()
                // may use HttpUrl for safer build.
                .url("https://" + config.ip + ":" + config.port + "/ws/system/login")
                .post(formBody)
                .build();

        Response response = client.newCall(request).execute();
        return new JSONObject(response.body().string()).getJSONObject("resp").getString("sessionid");
    }

    @Override
    public void logout(CCKMConfig config) throws IOException {
        HttpUrl url = new HttpUrl.Builder()
            .scheme("https")
            .host(config.ip)
            .port(config.port)
            .addPathSegments("ws/system/logout")
            .build();
        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();
        // The reply is only logged and closed; its status is not checked.
        Response response = client.newCall(request).execute();

        Log.d(TAG, response.toString());
        response.close();
    }

    @Override
    public ManagedDevices getManagedDevices(CCKMConfig config) throws IOException, JSONException {
        HttpUrl url = new HttpUrl.Builder()
            .scheme("https")
            .host(config.ip)
            .port(config.port)
            .addPathSegments("ws/devices/managed")
            .build();
        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();
        Response response = client.newCall(request).execute();

        // The whole body is read into memory before parsing. resp must contain both TXs and RXs
        // arrays, and each element needs id, name and a numeric status, or JSONException aborts
        // the whole call.
        JSONObject json = new JSONObject(response.body().string()).getJSONObject("resp"); // may throw IOException
        List<TX> txs = new ArrayList<TX>();
        List<RX> rxs = new ArrayList<RX>();

        JSONArray connections = json.getJSONArray("TXs"); // may throw JSONException
        for(int i=0; i<connections.length(); i++) {
            TX tx = new TX();
            tx.id = connections.getJSONObject(i).getString("id");
            tx.name = connections.getJSONObject(i).getString("name");
            tx.status = connections.getJSONObject(i).getInt("status");
            txs.add(tx);
        }

        connections = json.getJSONArray("RXs"); // may throw JSONException
        for(int i=0; i<connections.length(); i++) {
            RX rx = new RX();
            rx.id = connections.getJSONObject(i).getString("id");
            rx.name = connections.getJSONObject(i).getString("name");
            rx.status = connections.getJSONObject(i).getInt("status");
            rxs.add(rx);
        }

        // These lists replace the empty ones ManagedDevices creates by default.
        ManagedDevices result = new ManagedDevices();
        result.TXs = txs;
        result.RXs = rxs;

        return result;
    }

    @Override
    public void getTxPreview(CCKMConfig config, final String internalId, final GetTxPreviewCallback callback) {
        // addPathSegment escapes internalId, so a slash in it stays within one segment. The t
        // query parameter is the current time in milliseconds, which gives each preview request a
        // distinct URL.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(config.ip)
                .port(config.port)
                .addPathSegments("ws/devices/txs")
                .addPathSegment(internalId)
                .addPathSegment("preview")
                .addQueryParameter("t", Long.toString(System.currentTimeMillis()))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue returns at once, and OkHttp runs these callbacks on its own background thread,
        // so callback implementations must not touch views directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getTxPreview failed, " + e.getLocalizedMessage());
                callback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "preview response code: " + response.code());

                try {
                    // Only status 200 is decoded. If BitmapFactory cannot decode the body it
                    // returns null, and neither callback method is called. Any other status is
                    // reported as the code in text, e.g. "404".
                    if (response.code() == 200) {
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        if (bitmap != null) {
                            callback.onImage(internalId, bitmap);
                        }
                    } else {
                        callback.onFailure(new Integer(response.code()).toString());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    @Override
    public List<Connection> getConnections(CCKMConfig config) throws IOException, JSONException {
        HttpUrl url = new HttpUrl.Builder()
            .scheme("https")
            .host(config.ip)
            .port(config.port)
            .addPathSegments("ws/connections")
            .build();
        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();
        Response response = client.newCall(request).execute();

        // Expects {"resp":{"connections":[...]}} with string id, rxId and targetId on each
        // element. A missing key throws JSONException, and no partial list is returned.
        JSONObject json = new JSONObject(response.body().string()).getJSONObject("resp"); // may throw IOException
        JSONArray array = json.getJSONArray("connections"); // may throw JSONException

        List<Connection> result = new ArrayList<Connection>();
        for (int i = 0; i < array.length(); i++) {
            Connection connection = new Connection();
            connection.id = array.getJSONObject(i).getString("id");
            connection.rxId = array.getJSONObject(i).getString("rxId");
            connection.targetId = array.getJSONObject(i).getString("targetId");

            result.add(connection);
        }

        return result;
    }

    /**
     * Lets callers outside this class build instances through the KE9970API.Factory interface
     * despite the package-private constructor.
     */
    static class Factory implements KE9970API.Factory {

        @Override
        public KE9970API create(OkHttpClient httpClient) {
            return new KE9970APIImpl(httpClient);
        }
    }
}
