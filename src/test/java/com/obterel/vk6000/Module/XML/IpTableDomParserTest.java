/*
 * Reads a controller IP mapping table with VKDomParser.parseXml, which keeps only the devices that
 * belong to the record's controller id. The parsed list is returned and is also stored in the
 * IpMappingRecord. After one PJLink device is edited, generateMappingData writes the whole table
 * back as a string. Parsing that string again for controller 1 shows the edit was kept and the
 * other devices were left alone. Parsing it for controller 2 shows that the devices of other
 * controllers are still in the written table.
 */
package com.obterel.vk6000.Module.XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obterel.vk6000.Model.IpMapping.ACPMappingData;
import com.obterel.vk6000.Model.IpMapping.HTTPSMappingData;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.KNXMappingData;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.Model.IpMapping.ONVIFMappingData;
import com.obterel.vk6000.Model.IpMapping.PJLinkMappingData;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The IP mapping table of a controller: VKDomParser reads the devices of one controller into mapping
 * data, and writes an edited device back into the same document.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the parser needs no app; MainApplication is not needed here
public class IpTableDomParserTest {
    private static final String IP = StringTransformer.stringToHexUnicode("127.0.0.1");
    /**
     * Controller 1 owns acp1, knx1 (through its controller list "2,1"), proj, cam and web.
     * Controller 2 owns knx1, knx2 and proj2. The ONVIF NAT address is stored as plain text, not
     * hex.
     */
    private static final String TABLE = "<xml>"
            + "<ACP><DEVICE><NAME>acp1</NAME><CONTROLLERID>1</CONTROLLERID><SERIALNUMBER>5</SERIALNUMBER>"
            + "<IP>" + IP + "</IP><EXTENDERID>3</EXTENDERID><MODELNAME>X1</MODELNAME><TYPE>2</TYPE>"
            + "<PROFILE><ITEM><P_ID>p1</P_ID><P_NAME>Day</P_NAME><P_TOKEN>t1</P_TOKEN></ITEM>"
            + "<ITEM><P_ID>p2</P_ID></ITEM></PROFILE></DEVICE></ACP>"
            + "<KNXGATEWAY><DEVICE><NAME>knx1</NAME><CONTROLLERLIST><CONTROLLER>2</CONTROLLER><CONTROLLER>1</CONTROLLER></CONTROLLERLIST>"
            + "<GROUPADDRESSLIST><GROUPADDRESS>1/2/3</GROUPADDRESS></GROUPADDRESSLIST><PORT>3671</PORT></DEVICE>"
            + "<DEVICE><NAME>knx2</NAME><CONTROLLERLIST><CONTROLLER>2</CONTROLLER></CONTROLLERLIST></DEVICE></KNXGATEWAY>"
            + "<PJLINK><DEVICE><NAME>proj</NAME><DISPLAYNAME>Projector</DISPLAYNAME><CONTROLLERID>1</CONTROLLERID>"
            + "<IP>" + IP + "</IP><PORT>4352</PORT><PASSWORD>old</PASSWORD></DEVICE>"
            + "<DEVICE><NAME>proj2</NAME><CONTROLLERID>2</CONTROLLERID><PORT>4352</PORT></DEVICE></PJLINK>"
            + "<ONVIF><DEVICE><NAME>cam</NAME><CONTROLLERID>1</CONTROLLERID><USERNAME>admin</USERNAME>"
            + "<PASSWORD>pw</PASSWORD><NAT>127.0.0.2</NAT><URI>/onvif/device_service</URI></DEVICE></ONVIF>"
            + "<HTTP><DEVICE><NAME>web</NAME><CONTROLLERID>1</CONTROLLERID><PORT>443</PORT>"
            + "<USERNAME>u</USERNAME><PASSWORD>p</PASSWORD><AUTHTYPE>1</AUTHTYPE></DEVICE></HTTP>"
            + "</xml>";

    /**
     * Each call uses a new parser; parseXml fills the record's mapping list as well as returning
     * it.
     */
    private ArrayList<MappingData> parse(String xml, IpMappingRecord record) {
        return new VKDomParser().parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), record);
    }

    @Test
    public void tableIsReadForOneControllerAndAnEditIsWrittenBack() {
        IpMappingRecord record = new IpMappingRecord();
        record.setControllerId(1);
        ArrayList<MappingData> datas = parse(TABLE, record);

        // Devices of controller 2 are left out; a KNX gateway matches through its controller list.
        assertEquals(5, datas.size());
        assertEquals(datas, record.getMappingDatas());

        // The list follows the order of the sections in the document: ACP, KNX gateway, PJLink,
        // ONVIF, HTTP.
        ACPMappingData acp = (ACPMappingData) datas.get(0);
        assertEquals(5, acp.getSerialNumber());
        assertEquals("127.0.0.1", acp.getIp());
        // The serial number comes back as an int, but the extender id stays a String.
        assertEquals("3", acp.getExtenderId());
        assertEquals(2, acp.getProfileList().size());
        assertEquals("Day", acp.getProfileList().get(0).getP_name());
        // The second profile has only P_ID, so its missing P_TOKEN reads as an empty string.
        assertEquals("", acp.getProfileList().get(1).getP_token());

        KNXMappingData knx = (KNXMappingData) datas.get(1);
        assertEquals("knx1", knx.getName());
        assertEquals("3671", knx.getPort());
        assertEquals("1/2/3", knx.getGroupAddressList().get(0));

        PJLinkMappingData pjLink = (PJLinkMappingData) datas.get(2);
        // DISPLAYNAME fills getDeviceName, while NAME fills getName.
        assertEquals("Projector", pjLink.getDeviceName());
        assertEquals("old", pjLink.getPassword());

        ONVIFMappingData onvif = (ONVIFMappingData) datas.get(3);
        assertEquals("127.0.0.2", onvif.getNatIp());
        assertEquals("/onvif/device_service", onvif.getServerUri());

        HTTPSMappingData http = (HTTPSMappingData) datas.get(4);
        assertEquals("1", http.getAuthType());

        // The device dialog edits the projector; the table written back holds the new values and
        // leaves the other devices as they were.
        pjLink.setPort("4353");
        pjLink.setPassword("new");
        pjLink.setIp("127.0.0.3");
        // The returned string is the full table, with the device matching pjLink rewritten from
        // the object's current values.
        String written = new VKDomParser().generateMappingData(record, pjLink);

        // A fresh record for the same controller proves the edits travel in the written string and
        // not in the old objects.
        IpMappingRecord reread = new IpMappingRecord();
        reread.setControllerId(1);
        ArrayList<MappingData> again = parse(written, reread);
        assertEquals(5, again.size());
        PJLinkMappingData edited = (PJLinkMappingData) again.get(2);
        assertEquals("4353", edited.getPort());
        assertEquals("new", edited.getPassword());
        // The IP was set in dotted form and comes back in dotted form, so the writer stores it in
        // the same encoding the parser reads.
        assertEquals("127.0.0.3", edited.getIp());
        // The ONVIF password is unchanged, so the devices that were not edited were written back
        // as they were.
        assertEquals("pw", ((ONVIFMappingData) again.get(3)).getPassword());

        IpMappingRecord other = new IpMappingRecord();
        other.setControllerId(2);
        ArrayList<MappingData> second = parse(written, other);
        // Controller 2 gets three devices: knx1 through its list, knx2 and proj2, in document
        // order.
        assertEquals(3, second.size());
        assertTrue(second.get(0) instanceof KNXMappingData);
        assertEquals("knx2", second.get(1).getName());
    }
}
