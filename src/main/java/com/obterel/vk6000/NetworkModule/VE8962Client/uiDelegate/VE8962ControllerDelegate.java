/*
 * Links the VE8962 controller to UI video buttons. setVKIPAndVideoElements stores the device IP
 * and buttons and builds one VE8962Config per button whose device name matches the fixed VE8962
 * name. The controller reads these through getVE8962Configs and getMasterConfig, which queries
 * VKCGI for the first config's address and credentials. It pushes images and object states back
 * through onImage and onViewerObjectStateChanged, which post to the main looper to update the
 * matching buttons.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client.uiDelegate;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.VideoDeviceInfo;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.VE8962Client.VE8962Config;
import com.obterel.vk6000.NetworkModule.VE8962Client.VE8962Controller;
import com.obterel.vk6000.NetworkModule.common.AppObjectState;
import com.obterel.vk6000.NetworkModule.common.UIUtils;
import com.obterel.vk6000.NetworkModule.common.VKCGI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VE8962ControllerDelegate implements VE8962Controller.Delegate{
    private static String TAG = "VE8962ControllerDelegate";
    private String vkIp;
    private List<VE8962Config> ve8962Configs = new ArrayList<VE8962Config>();
    private List<UIButtonVideo> buttonVideos = new ArrayList<>();

    /**
     * Assigns a new list rather than clearing the old one, so a list handed out earlier by
     * getVE8962Configs is left unchanged. The configs keep the button order, which matters because
     * getMasterConfig uses element 0.
     */
    public synchronized void setVKIPAndVideoElements(String vkIp, List<UIButtonVideo> videoElements) {
        this.vkIp = vkIp;
        this.buttonVideos = videoElements;
        ve8962Configs = new ArrayList<VE8962Config>();
        for (UIButtonVideo uiButtonVideo : videoElements) {
            VE8962Config ve8962Config = createVE8962Config(uiButtonVideo);
            if (ve8962Config != null) {
                ve8962Configs.add(ve8962Config);
            }
        }
    }

    private static VE8962Config createVE8962Config(UIButtonVideo video) {
        if (isVE8962Device(video))
        {
            VE8962Config ve8962Config = new VE8962Config();
            VideoDeviceInfo videoDeviceInfo = video.getVideoProperties().getDeviceInfo();

            // Any role other than RX, including an unknown one, becomes Transmitter.
            if (videoDeviceInfo.getRole().equals(VKXmlParser.BUTTON_VIDEO_ROLE_RX)) {
                ve8962Config.type = VE8962Config.Type.Receiver;
            }
            else {
                ve8962Config.type = VE8962Config.Type.Transmitter;
            }
            // A non-numeric channel id throws NumberFormatException, which escapes
            // setVKIPAndVideoElements.
            ve8962Config.veId = Integer.parseInt(videoDeviceInfo.getVeChannelId());
            ve8962Config.appObjectId = video.getObjId();
            return ve8962Config;
        }
        else
        {
            return null;
        }
    }


    public static boolean isVE8962Device(UIButtonVideo video) {
        // An exact string comparison against one fixed device name; anything else counts as a
        // different device.
        return video.getVideoProperties().getDeviceInfo().getName().equals("005600450038003900300030");
    }


    @Override
    public void onImage(List<String> veIds, final Bitmap image) {
        // The callback may run on any thread, but the buttons are UI objects, so the work is
        // posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                //找到相對應的button，並進行Video Preview Image填入
                List<UIButtonVideo> reselectedBvs = UIUtils.findVideoButtons(buttonVideos, veIds);
                for(UIButtonVideo bv: reselectedBvs) {
                    bv.setPreviewImage(image);
                }
            }
        });
    }

    @Override
    public void onViewerObjectStateChanged(final String appObjectId, AppObjectState state) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                // Wraps the single id in a list so the same button lookup can be reused.
                List<String> tmpArray = Arrays.asList(appObjectId);
                List<UIButtonVideo> reselectedBvs = UIUtils.findVideoButtons(buttonVideos, tmpArray);
                for(UIButtonVideo bv: reselectedBvs) {
                    if (state == AppObjectState.Off) {
                        bv.setOfflineImage();
                    }
                    else if (state == AppObjectState.On) {
                        bv.setOnlineImage();
                    }
                    else if (state == AppObjectState.NoImage) {
                        // NoImage shows the online frame but blanks the preview to black.
                        bv.setOnlineImage();
                        bv.setBlackImage();
                    }
                }
            }
        });

    }

    @Override
    public synchronized VE8962Config getMasterConfig() {
        // With no configs, returns null without any network lookup.
        if (ve8962Configs.isEmpty()) {
            return null;
        }
        for (UIButtonVideo uiButtonVideo : buttonVideos) {
            // The master is the first config; its button supplies the device name and LAN protocol
            // for the query.
            if (uiButtonVideo.getObjId()
                    .equals(ve8962Configs.get(0).appObjectId)) {
                String name = uiButtonVideo.getVideoProperties().getDeviceInfo().getName();
                String protocol = uiButtonVideo.getVideoProperties().getDeviceInfo().getLanProtocol();
                // Runs while holding this object's lock, so setVKIPAndVideoElements waits until
                // the lookup returns.
                VKCGI.EthernetDevInfo info = VKCGI.getEthernetDevInfo(vkIp, protocol, name);
                if (info != null) {
                    // Only ip, username and password are filled; type, veId and appObjectId keep
                    // their defaults.
                    VE8962Config config = new VE8962Config();
                    config.ip = info.ipAddr;
                    config.username = info.userName;
                    config.password = info.userPassword;
                    Log.d(TAG, String.format("master config, ip: %s, username: %s",
                            config.ip, config.username));
                    return config;
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized List<VE8962Config> getVE8962Configs() {
        // Returns the stored list itself. setVKIPAndVideoElements replaces it rather than changing
        // it, so a caller keeps the list it was given.
        return ve8962Configs;
    }
}
