/*
 * Lists the images the websocket should request: one ImageInfo per device tx id, each naming every
 * app object that shows that source. create adds On transmitters directly and On receivers through
 * their linked tx, which must also be On, so a source shared by several views is requested only
 * once.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;

import java.util.ArrayList;

public class VE8962WebSocketConfig {
    static final String TAG = "VE8962WSSessionConfig";
    String ip;
    String token;
    ArrayList<ImageInfo> imageInfos = new ArrayList<>();

    class ImageInfo {
        String internalTxId;
        String keepAspectRatio = "keep";
        int width;
        int height;
        int quality;

        ArrayList<String> appObjectIds = new ArrayList<>();
    }

    /**
     * Adding the same appObjectId twice under the same source has no effect.
     */
    void tryToAddImageInfo(String internalTxId, String appObjectId) {
        ImageInfo imageInfo = findOrCreateImageInfo(internalTxId);
        if(!imageInfo.appObjectIds.contains(appObjectId)) {
            imageInfo.appObjectIds.add(appObjectId);
        }
    }

    /**
     * Entries are matched by internalTxId. A new entry gets 480x320 at quality 80 and the "keep"
     * aspect setting.
     */
    ImageInfo findOrCreateImageInfo(String internalTxId) {
        for(ImageInfo tempInfo : imageInfos) {
            if(tempInfo.internalTxId.equals(internalTxId)) {
                return tempInfo;
            }
        }

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.internalTxId = internalTxId;
        imageInfo.width = 480;
        imageInfo.height = 320;
        imageInfo.quality = 80;

        imageInfos.add(imageInfo);
        return imageInfo;
    }

    static VE8962WebSocketConfig create(
            String ip,
            String token,
            VE8962SessionState state) {
        VE8962WebSocketConfig config = new VE8962WebSocketConfig();
        config.ip = ip;
        config.token = token;
        for(VE8962SessionState.TxInfo txInfo: state.txInfos) {
            if(txInfo.appObjectState == AppObjectState.On) {
                config.tryToAddImageInfo(txInfo.internalTxId, txInfo.appObjectId);
            }
        }
        for(VE8962SessionState.RxInfo rxInfo : state.rxInfos) {
            if(rxInfo.appObjectState == AppObjectState.On) {
                // The linked tx may be a potential tx whose appObjectId is null, which is fine
                // because only the receiver's id is added.
                VE8962SessionState.TxInfo txInfo = state.getTxInfo(rxInfo);
                if(txInfo != null) {
                    if(txInfo.appObjectState == AppObjectState.On) {
                        config.tryToAddImageInfo(txInfo.internalTxId, rxInfo.appObjectId);
                    }
                }
            }
        }
        return config;
    }
}
