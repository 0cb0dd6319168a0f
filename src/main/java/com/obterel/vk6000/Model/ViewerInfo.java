/*
 * Describes one viewer entry: its model name, file paths, room, the address and download ID it
 * came from, and a list of ControllerInfo connections. It serializes itself with a hand-written
 * field order instead of the default mechanism. writeObject writes a version int and then each
 * field in a fixed sequence, and readObject must consume them in that same sequence, so any change
 * to one needs the same change to the other. getUseCheck2 checks the download ID against the
 * connection IDs. equals compares the paths, names, addresses, checksum and connections, but not
 * every field.
 */
package com.obterel.vk6000.Model;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ViewerInfo implements Serializable {
    private String modelName = "";
    private String guiChksum = "";
    private String viewerPath = "";
    private String viewerName = "";
    private String xmlPath = "";
    private String resPath = "";
    private String hwChksumPath = "";

    private String roomName = "";

    private String downloadIp = "";
    private String downloadMac = "";
    private String downloadDID = "";

    /**
     * connectionList has no initializer, so it is null until it is set or read back from a stream.
     */
    private ArrayList<ControllerInfo> connectionList;

    /**
     * As a static field, version is never saved by default serialization; writeObject writes it
     * explicitly as the first int.
     */
    private static int version = 1;

    /**
     * Fixing the serialVersionUID keeps streams readable after the class changes, as long as the
     * custom read order still matches.
     */
    private static final long serialVersionUID = 1L;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getViewerPath() {
        return viewerPath;
    }
    public void setViewerPath(String viewerPath) {
        this.viewerPath = viewerPath;
    }

    public String getViewerName() {
        return viewerName;
    }
    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
    }

    public String getXmlPath() {
        return xmlPath;
    }
    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public String getResPath() {
        return resPath;
    }
    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public String getHwChksumPath() {
        return hwChksumPath;
    }
    public void setHwChksumPath(String hwChksumPath) {
        this.hwChksumPath = hwChksumPath;
    }

    public String getRoomName() {
        return roomName;
    }
    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getDownloadIp() {
        return downloadIp;
    }
    public void setDownloadIp(String downloadIp) {
        this.downloadIp = downloadIp;
    }
    public String getDownloadMac() {
        return downloadMac;
    }
    public void setDownloadMac(String downloadMac) {
        this.downloadMac = downloadMac;
    }

    public boolean getUseCheck2()
    {
        // A null or empty download ID skips the check entirely and counts as a match.
        if(downloadDID != null && !downloadDID.isEmpty())
        {
            boolean includid=false;

            String addInfo = "";
            // connectionList must be non-null whenever a download ID is set, because its size is
            // read here.
            for (int i=0; i<connectionList.size(); i++)
            {
                ControllerInfo ci = connectionList.get(i);
                // Only the last ID gets no trailing separator, so connection IDs 3 and 5 build the
                // text "3, 5".
                if(i == connectionList.size() - 1)
                {
                    addInfo += ci.getDid();
                }
                else
                {
                    addInfo += ci.getDid() +", ";
                }

                // downloadDID must parse as a decimal int, or parseInt throws
                // NumberFormatException. The loop keeps going after a match so the log text always
                // lists every ID.
                if(Integer.parseInt(downloadDID) == ci.getDid() )
                {
                    includid =true;
                }
            }
            // For example, a download ID of "7" with connection IDs 3 and 5 logs "Viewer download
            // ID:7, connect ID list:3, 5 is not match." and the method returns false.
            if(!includid)
                MainApplication.appendLog("Viewer download ID:"+downloadDID +", connect ID list:"+ addInfo + " is not match.");

            return includid;
        }

        return true;
    }
    public ArrayList<ControllerInfo> getConnectionList() {
        return connectionList;
    }
    public void setConnectionList(ArrayList<ControllerInfo> connectionList) {
        this.connectionList = connectionList;
    }

    public String getGuiChksum() {
        return guiChksum;
    }
    public void setGuiChksum(String guiChksum) {
        this.guiChksum = guiChksum;
    }

    public String getDownloadDID() {
        return downloadDID;
    }
    public void setDownloadDID(String downloadDID) {
        this.downloadDID = downloadDID;
    }

    @Override
    public String toString() {
        return "ViewerInfo{" +
                "viewerPath='" + viewerPath + '\'' +
                ", viewerName='" + viewerName + '\'' +
                ", xmlPath='" + xmlPath + '\'' +
                ", resPath='" + resPath + '\'' +
                ", hwChksumPath='" + hwChksumPath + '\'' +
                ", roomName='" + roomName + '\'' +
                ", downloadIp='" + downloadIp + '\'' +
                ", downloadMac='" + downloadMac + '\'' +
                ", connectionList=" + connectionList  +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Subclasses pass this check too, because instanceof accepts them.
        if (o == null || !(o instanceof ViewerInfo)) return false;

        ViewerInfo that = (ViewerInfo) o;

        // modelName and downloadDID are not compared, so two entries that differ only in these are
        // equal. This side's compared fields must be non-null, or the call throws
        // NullPointerException.
        return viewerPath.equals(that.viewerPath) &&
                viewerName.equals(that.viewerName) &&
                xmlPath.equals(that.xmlPath) &&
                resPath.equals(that.resPath) &&
                hwChksumPath.equals(that.hwChksumPath) &&
                roomName.equals(that.roomName) &&
                downloadIp.equals(that.downloadIp) &&
                downloadMac.equals(that.downloadMac) &&
                guiChksum.equals(that.guiChksum) &&
                connectionList.equals(that.connectionList);

    }

    private void readObject( java.io.ObjectInputStream in )
            throws IOException, ClassNotFoundException {
        // The version int is read and discarded, so its value does not change how the rest of the
        // stream is read.
        in.readInt();
        // Each read must match writeObject's order exactly, because the fields are positional and
        // have no names in the stream.
        modelName = (String) in.readObject();
        viewerPath = (String) in.readObject();
        viewerName = (String) in.readObject();
        xmlPath = (String) in.readObject();
        resPath = (String) in.readObject();
        hwChksumPath = (String) in.readObject();
        roomName = (String) in.readObject();
        downloadIp = (String) in.readObject();
        downloadMac = (String) in.readObject();
        guiChksum = (String) in.readObject();
        // The cast is unchecked: only the outer ArrayList type is checked here, not its elements.
        connectionList = (ArrayList<ControllerInfo>) in.readObject();
        // older data may end before the download ID
        try{
            // Field initializers do not run during deserialization, so when this read fails,
            // downloadDID stays null, which getUseCheck2 treats as no check.
            downloadDID = (String) in.readObject();
        }catch (Exception ex){}

    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // The current version value goes first, so that readObject can skip it before reading the
        // fields.
        out.writeInt(version);
        out.writeObject(modelName);
        out.writeObject(viewerPath);
        out.writeObject(viewerName);
        out.writeObject(xmlPath);
        out.writeObject(resPath);
        out.writeObject(hwChksumPath);
        out.writeObject(roomName);
        out.writeObject(downloadIp);
        out.writeObject(downloadMac);
        out.writeObject(guiChksum);
        out.writeObject(connectionList);
        // downloadDID is written last, which lines up with readObject's tolerant final read that
        // accepts streams ending before it.
        out.writeObject(downloadDID);

    }

}
