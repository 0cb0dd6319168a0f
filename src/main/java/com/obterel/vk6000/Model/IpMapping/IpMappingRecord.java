/*
 * Holds the network details of one controller (id, name, LAN and WAN IP, MAC) together with the
 * MappingData entries for the devices mapped to it. It defines its own serialized form, which
 * IpMappingTable writes to its save file.
 */
package com.obterel.vk6000.Model.IpMapping;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.dom4j.Document;

public class IpMappingRecord implements Serializable {

    private final static long serialVersionUID = 1L;
    private static int version = 1;

    private int controllerId = 0;
    private String controllerName = "";
    private String lanIp = "";
    private String wanIp = "";
    private String mac = "";
    private ArrayList<MappingData> mappingDatas = new ArrayList<>();
    private Document document = null;

    public int getControllerId() {
        return controllerId;
    }

    public void setControllerId(int controllerId) {
        this.controllerId = controllerId;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public ArrayList<MappingData> getMappingDatas() {
        return mappingDatas;
    }

    public void setMappingDatas(ArrayList<MappingData> mappingDatas) {
        this.mappingDatas = mappingDatas;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Fields must be read in exactly the order writeObject writes them. The leading version number
     * is read and not used. MAC and document are not in the stream, so they are not set here and
     * hold the Java default null after deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt(); //version
        this.controllerId = in.readInt();
        this.controllerName = (String) in.readObject();
        this.lanIp = (String) in.readObject();
        this.wanIp = (String) in.readObject();
        this.mappingDatas = (ArrayList<MappingData>) in.readObject();
    }

    /**
     * Writes the class version first, then id, name, LAN IP, WAN IP and the mapping list. The list
     * elements go through their own writeObject, such as MappingData's.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeInt(this.controllerId);
        out.writeObject(this.controllerName);
        out.writeObject(this.lanIp);
        out.writeObject(this.wanIp);
        out.writeObject(this.mappingDatas);
    }
}
