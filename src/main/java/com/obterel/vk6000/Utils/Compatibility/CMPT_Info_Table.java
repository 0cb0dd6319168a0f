/*
 * Pairs one string with an Integer-to-String map, both plain mutable properties.
 */
package com.obterel.vk6000.Utils.Compatibility;

import java.util.HashMap;

public class CMPT_Info_Table {
    private String cmptValue = "";

    private HashMap<Integer,String> cmptList = new HashMap<>();

    public HashMap<Integer ,String> getCmptList() {
        return cmptList;
    }

    /**
     * Keeps the caller's map itself, so later changes by either side are shared.
     */
    public void setCmptList(HashMap<Integer ,String> cmptList) {
        this.cmptList = cmptList ;
    }

    public String getCmptValue() {
        return cmptValue;
    }

    public void setCmptValue(String cmptValue) {
        this.cmptValue = cmptValue;
    }
}
