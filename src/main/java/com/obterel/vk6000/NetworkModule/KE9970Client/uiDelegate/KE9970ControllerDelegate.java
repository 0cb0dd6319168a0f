/*
 * Links the KE9970Controller to the viewer's video buttons. setVKIPAndVideoElements builds one
 * config per matching button, and the controller reads these back through getKE9970Configs and
 * getCCKMConfig. The image and state callbacks are posted to the main thread, where they update
 * the buttons that match the given object ids. The button list, IP and configs are shared state,
 * and the setter and both getters synchronize on this instance. getCCKMConfig returns null until
 * the setter has supplied at least one matching button.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client.uiDelegate;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.VideoDeviceInfo;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.KE9970Client.CCKMConfig;
import com.obterel.vk6000.NetworkModule.KE9970Client.KE9970Config;
import com.obterel.vk6000.NetworkModule.KE9970Client.KE9970Controller;
import com.obterel.vk6000.NetworkModule.common.AppObjectState;
import com.obterel.vk6000.NetworkModule.common.UIUtils;
import com.obterel.vk6000.NetworkModule.common.VKCGI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KE9970ControllerDelegate implements KE9970Controller.Delegate {
    private static String TAG = "KE9970ControllerDelegate";
    private List<UIButtonVideo> buttonVideos;
    private String vkIp;

    private List<KE9970Config> ke9970Configs;


    public KE9970ControllerDelegate() {
        buttonVideos = new ArrayList<>();
        vkIp = "";
        ke9970Configs = new ArrayList<>();
    }

    /**
     * Replaces the IP and stores the given button list itself, then rebuilds the configs from
     * scratch, so configs from an earlier call are dropped. Buttons that are not matching devices
     * are skipped, so three buttons of which one matches give a single config.
     */
    public synchronized void setVKIPAndVideoElements(String vkIp, List<UIButtonVideo> uiViewerButtonVideos){
        this.vkIp = vkIp;
        buttonVideos = uiViewerButtonVideos;
        ke9970Configs = new ArrayList<>();
        for (UIButtonVideo buttonVideo : buttonVideos) {
            KE9970Config config = createKEConfig(buttonVideo);
            if (config != null){
                ke9970Configs.add(config);
            }
        }
    }

    /**
     * Returns null for a button whose device name does not match. Otherwise it copies the object
     * id and channel id, and sets the type to Receiver only when the role equals the RX role
     * constant; any other role gives Transmitter.
     */
    private KE9970Config createKEConfig(UIButtonVideo buttonVideo){
        if (isKE9970Device(buttonVideo)){
            VideoDeviceInfo info = buttonVideo.getVideoProperties().getDeviceInfo();
            KE9970Config ke9970Config = new KE9970Config();
            ke9970Config.appObjectId = buttonVideo.getObjId();
            ke9970Config.userDefinedId = info.getVeChannelId();
            if (info.getRole().equals(VKXmlParser.BUTTON_VIDEO_ROLE_RX)){
                ke9970Config.type = KE9970Config.Type.Receiver;
            } else {
                ke9970Config.type = KE9970Config.Type.Transmitter;
            }
            return ke9970Config;
        }
        return null;
    }

    /**
     * Compares the device name with a fixed string by exact equality, and reads video properties
     * and device info without null checks.
     */
    public static boolean isKE9970Device(UIButtonVideo videoElement) {
        return videoElement.getVideoProperties().getDeviceInfo().getName().equals("005600450038003900350030");
    }


    @Override
    public synchronized List<KE9970Config> getKE9970Configs() {
        // Returns the live list rather than a copy; a later setVKIPAndVideoElements call swaps in
        // a new list instead of changing this one.
        return ke9970Configs;
    }

    @Override
    public void onImage(List<String> appObjectIDs, final Bitmap bitmap) {
        // Posting to the main looper lets the controller call this from any thread, while the
        // button lookup and image update run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each button returned for these ids receives the same bitmap.
                List<UIButtonVideo> foundElements = UIUtils.findVideoButtons(buttonVideos, appObjectIDs);
                for (UIButtonVideo foundElement : foundElements) {
                    foundElement.setPreviewImage(bitmap);
                }
            }
        });
    }

    @Override
    public void onViewerObjectStateChanged(String appObjectId, AppObjectState appObjectState) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // find related videoElement
                List<String> appObjectIDs = Arrays.asList(appObjectId);
                List<UIButtonVideo> foundElements = UIUtils.findVideoButtons(buttonVideos, appObjectIDs);

                // update
                for (UIButtonVideo foundElement : foundElements) {
                    // NoImage shows the online state and then a black image; any other state
                    // leaves the button unchanged.
                    if (appObjectState == AppObjectState.Off){
                        foundElement.setOfflineImage();
                    } else if (appObjectState == AppObjectState.On){
                        foundElement.setOnlineImage();
                    } else if (appObjectState == AppObjectState.NoImage) {
                        foundElement.setOnlineImage();
                        foundElement.setBlackImage();
                    }
                }
            }
        });
    }

    @Override
    public synchronized CCKMConfig getCCKMConfig() {
        // Only the first config is used to fetch credentials.
        if (ke9970Configs.isEmpty()){
            Log.d(TAG, "configs is empty, will return null");
            return null;
        }

        for (UIButtonVideo buttonVideo : buttonVideos) {
            // Finds the button whose object id equals the first config's object id.
            if (buttonVideo.getObjId().equals(ke9970Configs.get(0).appObjectId)){
                String name = buttonVideo.getVideoProperties().getDeviceInfo().getName();
                String lanProtocol = buttonVideo.getVideoProperties().getDeviceInfo().getLanProtocol();
                // The call runs while this instance's lock is held, so the setter and the other
                // getter wait until it returns.
                VKCGI.EthernetDevInfo ethInfo = VKCGI.getEthernetDevInfo(vkIp, lanProtocol, name);
                if (ethInfo != null){
                    CCKMConfig cckmConfig = new CCKMConfig();
                    cckmConfig.username = ethInfo.userName;
                    cckmConfig.password = ethInfo.userPassword;
                    cckmConfig.ip = ethInfo.ipAddr;
                    return cckmConfig;
                } else {
                    Log.d(TAG, "failed to get ethernetDevInfo, will return null");
                    return null;
                }
            }
        }
        // Reached when no button carries the first config's object id.
        Log.d(TAG, "configs not found, will return null");
        return null;
    }
}
