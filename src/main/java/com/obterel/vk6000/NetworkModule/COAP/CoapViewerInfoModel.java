/*
 * Item model whose key both constructors fix to "viewerInfo", carrying one ViewerDataInfo.
 * AtenDeviceCoAPServer wraps parsed viewer JSON in it before passing it to the status resource.
 * toObject returns this type instead of the base type.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import com.obterel.vk6000.NetworkModule.COAP.JsonObjectMappingUtility;

import java.io.IOException;

public class CoapViewerInfoModel extends CoapItemBaseModel {
    public static final String VIEWER_INFO_KEY = "viewerInfo";

    public ViewerDataInfo getViewerInfo() {
        return viewerInfo;
    }

    public void setViewerInfo(ViewerDataInfo viewerInfo) {
        this.viewerInfo = viewerInfo;
    }

    private ViewerDataInfo viewerInfo;

    /**
     * Leaves viewerInfo null; set it afterwards, or let a JSON mapper fill it.
     */
    public CoapViewerInfoModel() {
        super(VIEWER_INFO_KEY);
    }

    public CoapViewerInfoModel(ViewerDataInfo viewerInfo) {
        super(VIEWER_INFO_KEY);
        this.viewerInfo = viewerInfo;
    }

    public String toString() {
        try {
            return JsonObjectMappingUtility.getInstance().toString(this, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when mapping throws IOException.
     */
    public static CoapViewerInfoModel toObject(String jsonString) {
        try {
            return JsonObjectMappingUtility.getInstance().toObject(jsonString, CoapViewerInfoModel.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
