package com.obterel.vk6000.Model.IpMapping;

import java.util.ArrayList;

/**
 * ACP extender: its serial number (the inherited one) is its ACP id; it also has an extender id,
 * a model name, a type and its profiles.
 */
public class ACPMappingData extends MappingData {
    /**
     * Keep this fixed: changing it stops objects serialized under the old value from reading back.
     */
    private final static long serialVersionUID = 1L;

    private String extenderId = "";
    private String modelName = "";
    private String type = "";
    /**
     * Serializing this object also writes every profile in the list, so each profile must stay
     * serializable.
     */
    private ArrayList<ACPProfileData> profileList = new ArrayList<ACPProfileData>();

    public String getExtenderId() {
        return extenderId;
    }

    public void setExtenderId(String extenderId) {
        this.extenderId = extenderId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored list itself; edits through it change this extender.
     */
    public ArrayList<ACPProfileData> getProfileList() {
        return profileList;
    }

    /**
     * Keeps the given list as it is rather than copying it.
     */
    public void setProfileList(ArrayList<ACPProfileData> profileList) {
        this.profileList = profileList;
    }
}
