/*
 * Base item model carrying one key string, converted to and from JSON through
 * JsonObjectMappingUtility. Both conversions print an IOException and return null instead of
 * throwing.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import com.obterel.vk6000.NetworkModule.COAP.JsonObjectMappingUtility;

import java.io.IOException;

public class CoapItemBaseModel {

    private String m_key;

    public CoapItemBaseModel() { }
    /**
     * Subclasses such as CoapViewerInfoModel pass a fixed key here.
     */
    public CoapItemBaseModel(String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    public void setKey(String key) {
        this.m_key = key;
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
     * Always builds this base type, never a subclass, whatever the JSON holds.
     */
    public static CoapItemBaseModel toObject(String jsonString) {
        try {
            return JsonObjectMappingUtility.getInstance().toObject(jsonString, CoapItemBaseModel.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
