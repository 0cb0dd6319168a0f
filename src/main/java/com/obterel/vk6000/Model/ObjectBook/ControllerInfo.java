/*
 * Identifies a controller by a did number and a MAC string and keeps a list of ExtenderInfo
 * entries, with custom Java serialization that writes a version number first. writeObject writes
 * the static version, then did, mac and the list. readObject reads back in the same order and
 * expects the list only when the stored version is 2; otherwise it starts an empty list. equals
 * compares did and mac only, not the extender list.
 */
package com.obterel.vk6000.Model.ObjectBook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ControllerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so default serialization never stores it; writeObject writes it explicitly as the
     * stream's first int.
     */
    private static int version = 2;
    private int did;
    private String mac = "";
    private ArrayList<ExtenderInfo> extenderInfoList = new ArrayList<>();

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public ArrayList<ExtenderInfo> getExtenderInfoList() {
        return extenderInfoList;
    }

    public void setExtenderInfoList(ArrayList<ExtenderInfo> extenderInfoList) {
        this.extenderInfoList = extenderInfoList;
    }

    @Override
    public String toString() {
        // The label reads "UIControllerInfo", and the extender list is not printed.
        return "UIControllerInfo{" +
                "did='" + did + '\'' +
                ", mac='" + mac + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object obj) {
        if(this == obj)
        {
            return true;
        }

        // Subclasses of ControllerInfo also pass this check, since instanceof accepts them.
        if(null == obj || false == (obj instanceof ControllerInfo))
        {
            return false;
        }

        if(did != ((ControllerInfo)obj).did)
        {
            return false;
        }

        // mac is assumed non-null here; the field starts as "" and readObject sets it from the
        // stream.
        if(false == mac.equals(((ControllerInfo)obj).mac))
        {
            return false;
        }
        return true;
    }


    /**
     * The read order must mirror writeObject exactly (int version, int did, mac object, then
     * list), or existing streams will be misread.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        int ver = 0;
        ver = s.readInt();
        did = s.readInt();
        // The cast throws ClassCastException if the stream holds a non-String object at this
        // position.
        mac = (String) s.readObject();

        // only version 2 streams carry the extender list
        if(ver == 2)
        {
            // For any other version the list is created empty below, because
            // custom readObject does not run the field initialiser.
            extenderInfoList = (ArrayList<ExtenderInfo>) s.readObject();
        }
        else
        {
            extenderInfoList = new ArrayList<>();
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Writes the current version, 2, so streams written by this class always include the list
        // that readObject expects.
        s.writeInt(version);
        s.writeInt(did);
        s.writeObject(mac);
        s.writeObject(extenderInfoList);
    }
}
