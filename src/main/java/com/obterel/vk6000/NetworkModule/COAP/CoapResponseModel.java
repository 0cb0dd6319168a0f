/*
 * JSON model pairing an identity string with a list of CoapItemBaseModel attributes. It converts
 * through JsonObjectMappingUtility, and a failed conversion prints the IOException and gives null.
 * The no-argument constructor leaves both fields null.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import com.obterel.vk6000.NetworkModule.COAP.JsonObjectMappingUtility;

import java.io.IOException;
import java.util.List;

public class CoapResponseModel {
    private String m_identity;
    private List<CoapItemBaseModel> attributeList;

    public CoapResponseModel() { }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show here.
     */
    public CoapResponseModel(String identity, List<CoapItemBaseModel> attributeList) {
        m_identity = identity;
        this.attributeList = attributeList;
    }

    public String getIdentity() {
        return m_identity;
    }

    public void setIdentity(String identity) {
        this.m_identity = identity;
    }

    public List<CoapItemBaseModel> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<CoapItemBaseModel> list) {
        this.attributeList = list;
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
     * Returns null when mapping throws IOException, so callers must check for null.
     */
    public static CoapResponseModel toObject(String jsonString) {
        try {
            return JsonObjectMappingUtility.getInstance().toObject(jsonString, CoapResponseModel.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
