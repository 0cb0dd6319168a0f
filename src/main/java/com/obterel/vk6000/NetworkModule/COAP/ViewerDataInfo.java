/*
 * Holds one viewer name and converts it to and from JSON through the shared Jackson mapper.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import java.io.IOException;

public class ViewerDataInfo {

    String viewerName;

    /**
     * Jackson needs this no-argument constructor to create the object in toObject.
     */
    public ViewerDataInfo() {
    }
    public ViewerDataInfo(String viewerName) {
        setViewerName(viewerName);
    }

    public String getViewerName() {
        return viewerName;
    }

    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
    }

    /**
     * Returns pretty-printed JSON, or null if serialization throws; a null name is left out of the
     * output.
     */
    @Override
    public String toString() {
        try {
            return JsonObjectMappingUtility.getInstance().toString(this,true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for malformed JSON instead of throwing.
     */
    public static ViewerDataInfo toObject(String jsonString) {
        try {
            return JsonObjectMappingUtility.getInstance().toObject(jsonString, ViewerDataInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
