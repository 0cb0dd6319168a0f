/*
 * Describes one extender: its ids, MAC, name, controller name and online flag. It handles its own
 * Java serialization, with writeObject and readObject kept in step: a version int, then
 * extenderId, acpId, mac and name in that order. Equality compares acpId, extenderId, mac and
 * name, not the controller name or the online flag.
 */
package com.obterel.vk6000.Model.ObjectBook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ExtenderInfo implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * Written at the start of each stream as the format version.
     */
    private static int version = 1;
    private int extenderId, acpId;
    private String mac, name;
    private String controllerName;
    private boolean bOnline;

    public ExtenderInfo() {
        this.extenderId = 0;
        this.acpId = 0;
        this.mac = "";
        this.name = "";
        this.bOnline = false;
        this.controllerName = "";
    }

    public int getAcpId() {
        return acpId;
    }

    public void setAcpId(int acpId) {
        this.acpId = acpId;
    }

    public int getExtenderId() {
        return extenderId;
    }

    public void setExtenderId(int extenderId) {
        this.extenderId = extenderId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return bOnline;
    }

    public void setOnline(boolean bOnline) {
        this.bOnline = bOnline;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    @Override
    public boolean equals(Object obj) {
        // Checks stop at the first mismatch; mac and name are compared only when this object's
        // value is non-null, so a null there matches any value.
        ExtenderInfo tmp = (ExtenderInfo)obj;
        boolean isMatch = true;

        if((getAcpId() != tmp.acpId))
            isMatch = false;
        else if(getExtenderId() != tmp.extenderId)
            isMatch = false;
        else if(getMac()!= null && this.mac.equals(tmp.mac) == false)
            isMatch = false;
        else if(getName()!= null && this.name.equals(tmp.name) == false)
            isMatch = false;

        return isMatch;
    }

    /**
     * Reads the values in the order writeObject wrote them; controllerName and the online flag are
     * not in the stream.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        // stream format version, currently not checked
        ois.readInt();
        this.extenderId = ois.readInt();
        this.acpId = ois.readInt();
        this.mac = (String) ois.readObject();
        this.name = (String) ois.readObject();
    }

    /**
     * The order of these writes defines the stream layout, so any change must be made in
     * readObject too.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(version);
        oos.writeInt(this.extenderId);
        oos.writeInt(this.acpId);
        oos.writeObject(mac);
        oos.writeObject(name);
    }
}
