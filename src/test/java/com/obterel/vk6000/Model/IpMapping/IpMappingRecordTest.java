/*
 * Writes an IP mapping record holding one extender mapping and one panel mapping into an in-memory
 * byte stream, in the table-file order of a record count followed by the record. It then reads the
 * count and the record back. The test checks every field that was set, and that the list returns
 * its entries in their original order with each keeping its own subclass.
 */
package com.obterel.vk6000.Model.IpMapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The IP mapping table file: a record count, then each record through its own writeObject and
 * readObject, as IpMappingTable saves and loads it.
 */
public class IpMappingRecordTest {

    @Test
    public void savedRecordReadsBackWithItsMappings() throws Exception {
        // setControllerID and setControllerId are both set to 3, and only getControllerID is read
        // back below.
        ExtenderMappingData ext = new ExtenderMappingData();
        ext.setDeviceName("Projector");
        ext.setSerialNumber(12);
        ext.setIp("127.0.0.1");
        ext.setMac("00:10:74:AA:BB:01");
        ext.setEndChar("0D0A");
        ext.setEndCharType("hex");
        ext.setControllerID(3);
        ext.setControllerId(3);
        ext.setExtenderId(7);
        PanelMappingData panel = new PanelMappingData();
        panel.setDeviceName("Panel");
        panel.setPanelId("P-1");
        panel.setModelName("VK6000");

        IpMappingRecord record = new IpMappingRecord();
        record.setControllerId(3);
        record.setControllerName("Hall");
        record.setLanIp("127.0.0.1");
        record.setWanIp("127.0.0.2");
        ArrayList<MappingData> datas = new ArrayList<>();
        datas.add(ext);
        datas.add(panel);
        record.setMappingDatas(datas);

        // The object stream goes to a byte array instead of a file, and the read side consumes the
        // same bytes.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(file)) {
            // The count is written before the record, as the table file starts with it.
            out.writeInt(1);
            out.writeObject(record);
        }
        IpMappingRecord read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(file.toByteArray()))) {
            // Reads must follow the write order, int then object. Reading the object first would
            // fail on the stream's data.
            assertEquals(1, in.readInt());
            read = (IpMappingRecord) in.readObject();
        }

        assertEquals(3, read.getControllerId());
        assertEquals("Hall", read.getControllerName());
        assertEquals("127.0.0.1", read.getLanIp());
        assertEquals("127.0.0.2", read.getWanIp());
        assertEquals(2, read.getMappingDatas().size());

        // The first entry must come back as an ExtenderMappingData, not just a MappingData.
        assertTrue(read.getMappingDatas().get(0) instanceof ExtenderMappingData);
        ExtenderMappingData e = (ExtenderMappingData) read.getMappingDatas().get(0);
        assertEquals("Projector", e.getDeviceName());
        assertEquals(12, e.getSerialNumber());
        assertEquals("127.0.0.1", e.getIp());
        assertEquals("00:10:74:AA:BB:01", e.getMac());
        assertEquals("0D0A", e.getEndChar());
        assertEquals("hex", e.getEndCharType());
        assertEquals(3, e.getControllerID());
        assertEquals(7, e.getExtenderId());

        // The second entry is cast directly; a different class there would throw
        // ClassCastException and fail the test.
        PanelMappingData p = (PanelMappingData) read.getMappingDatas().get(1);
        assertEquals("Panel", p.getDeviceName());
        assertEquals("P-1", p.getPanelId());
        assertEquals("VK6000", p.getModelName());
    }
}
