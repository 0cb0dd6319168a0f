package com.obterel.vk6000.Model.ObjectBook;

import com.obterel.vk6000.Model.ProtocolInfo;

/**
 * Common base of everything the object book looks up by id: UI objects and groups.
 */
public class UIObjectBase {
    /**
     * This id is the key for sorting and lookup. It defaults to "" and must not be set to null,
     * since UIObject.compareTo calls compareTo on it.
     */
    private String objId = "";

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    /**
     * Applies a status message from the controller; the base has nothing to update.
     */
    public void updateContent(ProtocolInfo protocolInfo) {
    }
}
