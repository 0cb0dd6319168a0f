/*
 * Declares the REST calls made to a VE8962 device at a given ip. getToken exchanges the configured
 * credentials for a token, which the two listing calls and deleteToken then send. Factory builds
 * implementations.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import com.obterel.vk6000.NetworkModule.common.TokenErrorException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

interface VE8962API {
    interface Factory {
        VE8962API create();
    }

    class VideoExt {
        String id;
        String type;
        String deviceName;
        int idx;
    }

    class VideoConnection {
        String id;
        List<String> videoOutputs;
    }

    String getToken(VE8962Config config) throws IOException, JSONException;
    void deleteToken(String ip, String token) throws IOException;
    List<VideoExt> getVideoExts(String ip, String token) throws IOException, JSONException, TokenErrorException;
    List<VideoConnection> getVideoConnections(String ip, String token) throws IOException, JSONException, TokenErrorException;
}
