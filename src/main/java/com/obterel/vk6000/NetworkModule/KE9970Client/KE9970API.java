/*
 * Declares the calls a KE9970 client makes against its management server, each taking the server
 * address and credentials from a CCKMConfig. It also declares the plain holders those calls
 * return. Session login and logout, connection and device listings return synchronously, while
 * preview images arrive through a callback. Implementations are obtained through Factory from a
 * given OkHttpClient.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;

/*
    This class will translate the API layer's data structures into an internal
    representation.
 */
public interface KE9970API {

    /**
     * Fields are package-private, so only code in this package fills or reads them.
     */
    public static class Connection {
        String id;
        String rxId;
        String targetId;
    }

    public static class RX {
        String id = "";
        String name = "";
        int status = 0;

        String debugMessage() {
            return String.format("id: %s, name: %s, status: %d", id, name, status);
        }
    }

    public static class TX {
        String id = "";
        String name = "";
        int status = 0;

        String debugMessage() {
            return String.format("id: %s, name: %s, status: %d", id, name, status);
        }
    }

    public static class ManagedDevices {
        List<TX> TXs = new ArrayList<TX>();
        List<RX> RXs = new ArrayList<RX>();
    }

    /**
     * Preview results arrive asynchronously through this callback instead of a return value;
     * onImage passes back the id that was requested.
     */
    public interface GetTxPreviewCallback {
        void onFailure(String msg);

        void onImage(String internalId, Bitmap image);
    }

    public interface Factory {
        KE9970API create(OkHttpClient httpClient);
    }

    String login(CCKMConfig config) throws IOException, JSONException;

    void logout(CCKMConfig config) throws IOException;

    List<Connection> getConnections(CCKMConfig config) throws IOException, JSONException;

    ManagedDevices getManagedDevices(CCKMConfig config) throws IOException, JSONException;

    void getTxPreview(CCKMConfig config, String internalId, GetTxPreviewCallback callback);
}
