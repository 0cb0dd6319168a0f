/*
 * Makes one attempt to register this device with the server described by cmsData. It first
 * restarts the CoAP module if the Ethernet IP differs from the last recorded one, then records the
 * current IP, sends one JSON line carrying identity and IP, and reads one line back. A reply whose
 * errcode is 1 removes that server from stored preferences and from the retry list. I/O and JSON
 * errors are only logged, and no further attempt is made here.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.NetworkModule.COAP.CmsData;
import com.obterel.vk6000.NetworkModule.COAP.PreferenceModule;
import com.obterel.vk6000.Utils.EthernetSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryTCPClient implements Runnable {

    private static final String TAG = "TCPClient";

    private final CmsData cmsData;

    public RetryTCPClient(CmsData cmsData) {
        this.cmsData = cmsData;
    }

    @Override
    public void run() {
        connectToServer();
    }

    private void connectToServer() {
        // This comparison must run before ethernetSettings is replaced below, since it reads the
        // previously recorded IP; while the field is still null, no restart happens.
        if(MainApplication.m_coapHandler.ethernetSettings != null && !MainApplication.mEthManager.getIpAddress().equals(MainApplication.m_coapHandler.ethernetSettings.getIp())){
            Log.e("retry1", MainApplication.m_coapHandler.ethernetSettings + " " + MainApplication.mEthManager.getIpAddress() +" "+ MainApplication.m_coapHandler.ethernetSettings.getIp());
            MainApplication.m_coapModule.destroy();
            MainApplication.m_coapModule.init();
        }
        MainApplication.m_coapHandler.ethernetSettings = new EthernetSettings();
        MainApplication.m_coapHandler.ethernetSettings.setIp(MainApplication.mEthManager.getIpAddress());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("identity", MainApplication.m_coapHandler.ethernetSettings.getMacAddr());
            jsonObject.put("ipAddr", MainApplication.mEthManager.getIpAddress());
        } catch (JSONException e){
            Log.e(TAG, "JSONException: " + e.getMessage(), e);
        }

        Log.e("RetryTCPClient", "socket:" + cmsData);
        // The Socket constructor connects at once, so an unreachable server surfaces as the
        // IOException caught below. Try-with-resources closes the reader, the writer and the
        // socket in reverse order on every exit.
        try (Socket socket = new Socket(cmsData.getIp4Addr(), cmsData.getPort());
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

            {
                Log.e("Retry", jsonObject.toString());
                writer.write(jsonObject.toString());
                writer.newLine();
                writer.flush();

                // Blocks until a newline-terminated reply or end of stream arrives; null means the
                // server closed without answering, and the reply is then only logged.
                String response = reader.readLine();
                if(response != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getInt throws JSONException when errcode is missing or not numeric, and
                        // that is logged the same way as a parse failure.
                        int errCode = jsonResponse.getInt("errcode");
                        if (errCode == 1) {
                            PreferenceModule.deleteCms(cmsData.getIp4Addr());
                            MainApplication.m_coapHandler.removeRetryCmsByIp(cmsData.getIp4Addr());
                            Log.e("VK", "remove retry: " + cmsData.getId());
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException: " + e.getMessage(), e);
                    }
                }
                Log.d(TAG, "Received response from server: " + response);
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
        }
    }

}
