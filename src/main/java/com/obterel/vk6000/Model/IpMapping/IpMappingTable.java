/*
 * Keeps the process-wide list of IpMappingRecord entries and persists it to a file in the app's
 * files directory. The singleton is created on first use and filled from that file if it exists.
 * Callers change records in memory, then call saveMappingTableToFile to write the whole list to a
 * temporary file, swap it in and trigger a device sync. Lookups go by controller id or IP address.
 */
package com.obterel.vk6000.Model.IpMapping;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;
import com.obterel.vk6000.Utils.EthernetSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class IpMappingTable {

    private static final String IP_MAPPING_TABLE = "IP_MAPPING_TABLE";
    private static IpMappingTable ipMappingTable;
    private ArrayList<IpMappingRecord> ipMappingRecords = new ArrayList<>();

    private IpMappingTable() {

    }

    /**
     * Singleton instance function
     */
    public static synchronized IpMappingTable getInstance() {
        // The field is set before loading because loadMappingTableFromFile calls getInstance
        // again. That nested call returns this same object, and because synchronized locks are
        // reentrant the thread does not block itself.
        if (ipMappingTable == null) {
            ipMappingTable = new IpMappingTable();
            try {
                //Load mapping table from file
                File mappingTableFile = new File(MainApplication.getContext().getFilesDir(), IP_MAPPING_TABLE);
                if (mappingTableFile.exists()) {
                    IpMappingTable.loadMappingTableFromFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ipMappingTable;
    }

    public ArrayList<IpMappingRecord> getIpMappingRecords() {
        return ipMappingRecords;
    }

    public void setIpMappingRecords(ArrayList<IpMappingRecord> ipMappingRecords) {
        this.ipMappingRecords = ipMappingRecords;
    }

    /**
     * Returns the existing record for the id if there is one, otherwise adds and returns a new
     * one, so this path never creates two records with the same id. addMappingRecord does no such
     * check.
     */
    public IpMappingRecord createMappingRecord(int controllerId) {
        for (IpMappingRecord ipMappingRecord : ipMappingRecords) {
            if (controllerId == ipMappingRecord.getControllerId())
                return ipMappingRecord;
        }

        IpMappingRecord newRecord = new IpMappingRecord();
        newRecord.setControllerId(controllerId);
        addMappingRecord(newRecord);
        return newRecord;
    }

    public boolean addMappingRecord(IpMappingRecord ipMappingRecord) {
        return this.ipMappingRecords.add(ipMappingRecord);
    }

    public IpMappingRecord getMappingRecord(int controllerId) {
        for (IpMappingRecord ipMappingRecord : ipMappingRecords) {
            if (controllerId == ipMappingRecord.getControllerId())
                return ipMappingRecord;
        }
        return null;
    }

    /**
     * A record matches when the given address equals its LAN IP, its WAN IP, or the value
     * EthernetSettings.convertDomainNameFromIP returns for its LAN IP. With a null map the third
     * test just repeats the LAN IP test. An empty list means no match.
     */
    public ArrayList<IpMappingRecord> getMappingRecordByIp(String lanIp, Map<String, String> domainNameMap) {

        ArrayList<IpMappingRecord> records = new ArrayList<>();

        for (IpMappingRecord ipMappingRecord : ipMappingRecords) {
            String lanDomainIp = ipMappingRecord.getLanIp();
            if (domainNameMap != null) {
                lanDomainIp = EthernetSettings.convertDomainNameFromIP(domainNameMap, ipMappingRecord.getLanIp());
            }
            if (lanIp.equals(ipMappingRecord.getLanIp()) || lanIp.equals(ipMappingRecord.getWanIp()) || lanIp.equals(lanDomainIp))
                records.add(ipMappingRecord);
        }

        return records;
    }

    public boolean deleteMappingRecord(int controllerId) {
        for (IpMappingRecord ipMappingRecord : ipMappingRecords) {
            if (controllerId == ipMappingRecord.getControllerId()) {
                // The return right after the removal keeps the iterator from advancing over the
                // changed list, so no ConcurrentModificationException arises. Only the first
                // record with the id is removed.
                ipMappingRecords.remove(ipMappingRecord);
                return true;
            }
        }
        return false;
    }

    public static void loadMappingTableFromFile() throws IOException {
        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        File mappingTableFile = new File(MainApplication.getContext().getFilesDir(), IpMappingTable.IP_MAPPING_TABLE);

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(mappingTableFile));
            // The list is cleared only after the stream opens, so a missing or unreadable file
            // keeps the current records. The file holds a count and then that many records. If
            // reading fails part way, the records read so far stay in the list.
            ipMappingTable.getIpMappingRecords().clear();
            int size = in.readInt(); // Read size data
            // Recover mapping record objects
            for (int idx = 0; idx < size; idx++)
                ipMappingTable.addMappingRecord((IpMappingRecord) in.readObject());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                in.close();
        }
    }

    public void saveMappingTableToFile() throws IOException {
        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        File mappingTableFile = new File(MainApplication.getContext().getFilesDir(), IpMappingTable.IP_MAPPING_TABLE);
        File tempFile = new File(MainApplication.getContext().getFilesDir(), IpMappingTable.IP_MAPPING_TABLE + ".tmp");
        ObjectOutputStream out = null;
        boolean written = false;

        if (tempFile.exists())
            tempFile.delete();

        try {
            out = new ObjectOutputStream(new FileOutputStream(tempFile));
            out.writeInt(ipMappingTable.getIpMappingRecords().size());
            for (IpMappingRecord ipMappingRecord : ipMappingTable.getIpMappingRecords())
                out.writeObject(ipMappingRecord);
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed whenever it was opened.
            if (out != null) {
                out.flush();
                out.close();
            }
        }
        // The saved file is replaced and the device sync runs only after a complete write.
        if (written && tempFile.renameTo(mappingTableFile))
            MainApplication.runSyncForVKDevice();
    }

    /**
     * Returns true only when the controller has a mapping record and ControlBoxBook has a box for
     * it. An ACPMappingData entry must have acpID as its serial number, and the first box must
     * report extender info for acpID; the result is that extender's online flag. An entry without
     * extender info lets the search go on.
     */
    public boolean isExpanderOnline(int controllerID, int acpID) {
        ControlBoxBook controlBoxBook = ControlBoxBook.getInstance();
        IpMappingRecord ipMappingRecord = getMappingRecord(controllerID);
        if (ipMappingRecord != null) {
            ControlBox controlBox;
            ArrayList<ControlBox> controlBoxes = controlBoxBook.getBoxByDid(controllerID, 2);
            if (!controlBoxes.isEmpty()){
                controlBox = controlBoxes.get(0);
                for (MappingData mappingData:ipMappingRecord.getMappingDatas()
                     ) {
                    if (mappingData instanceof ACPMappingData){
                        ACPMappingData acpMappingData = (ACPMappingData)mappingData;
                        if(acpMappingData.getSerialNumber() == acpID){
                            ExtenderInfo extenderInfo = controlBox.getExtenderInfoByAcpId(acpID);
                            if(extenderInfo != null)
                            {
                                return extenderInfo.isOnline();
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    public enum LAN_DEVICE_TYPE {PJLINK, TELNET, ONVIF, EXTENDER, UNKNOWN};
}
