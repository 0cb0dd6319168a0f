/*
 * Reads a device-mapping XML stream into typed MappingData objects and writes edited values back
 * into the same dom4j Document. parseXml walks fixed category tags under the root in a set order
 * and hands each DEVICE child to parseDevice. It keeps only devices tied to the record's
 * controller ID, then stores both the resulting list and the parsed Document on the
 * IpMappingRecord. generateMappingData and generateIPTable need that stored Document, so they must
 * run after parseXml. They locate a device's element by its NAME text through findDeviceElement,
 * overwrite its child values in place and pretty-print the whole Document. Because the stored
 * Document is edited directly, every change persists into later calls on that record.
 */
package com.obterel.vk6000.Module.XML;

import android.util.Log;

import com.obterel.vk6000.Model.IpMapping.ACPMappingData;
import com.obterel.vk6000.Model.IpMapping.ACPProfileData;
import com.obterel.vk6000.Model.IpMapping.HTTPSMappingData;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.KNXMappingData;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.Model.IpMapping.ONVIFMappingData;
import com.obterel.vk6000.Model.IpMapping.PCCTRLMappingData;
import com.obterel.vk6000.Model.IpMapping.PJLinkMappingData;
import com.obterel.vk6000.Model.IpMapping.PanelMappingData;
import com.obterel.vk6000.Model.IpMapping.TCPMappingData;
import com.obterel.vk6000.Model.IpMapping.TelnetMappingData;
import com.obterel.vk6000.Model.IpMapping.UDPMappingData;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

/**
 * Holds no parsed state of its own; the Document and the mapping list live on the IpMappingRecord
 * passed in, so one parser can serve several records.
 */
public class VKDomParser {

    /**
     * Category tags, matched against direct children of the root in parseXml; the HTTP category
     * produces HTTPSMappingData. These fields are public, static and not final, so reassigning one
     * changes matching for every instance.
     */
    public static String ELEMENT_TAG_UDP = "UDP";
    public static String ELEMENT_TAG_HTTP = "HTTP";
    public static String ELEMENT_TAG_KNX_GATEWAY = "KNXGATEWAY";
    public static String ELEMENT_TAG_PJLINK = "PJLINK";
    public static String ELEMENT_TAG_ONVIF = "ONVIF";
    public static String ELEMENT_TAG_TELNET = "TELNET";
    public static String ELEMENT_TAG_TCP = "TCP";
    public static String ELEMENT_TAG_PANEL = "PANEL";
    public static String ELEMENT_TAG_PCCTRL = "PCCTRL";

    /**
     * Per-device field tags, compared case-insensitively against child element names in
     * parseDevice and in both generate methods.
     */
    public static String ELEMENT_TAG_NAT = "NAT";
    public static String ELEMENT_TAG_URI = "URI";
    public static String ELEMENT_TAG_PASSWORD = "PASSWORD";
    public static String ELEMENT_TAG_USERNAME = "USERNAME";
    public static String ELEMENT_TAG_IP = "IP";
    public static String ELEMENT_TAG_PORT = "PORT";

    /**
     * Further tags. ACP is a category under the root like those above, while P_ID, P_NAME and
     * P_TOKEN are read only inside a PROFILE child. CONTROLLER and GROUPADDRESS are read only
     * inside CONTROLLERLIST and GROUPADDRESSLIST.
     */
    public static String ELEMENT_TAG_SERIALNUMBER = "SERIALNUMBER";
    public static String ELEMENT_TAG_DISPLAYNAME = "DISPLAYNAME";
    public static String ELEMENT_TAG_CONTROLLERID = "CONTROLLERID";
    public static String ELEMENT_TAG_MODELNAME = "MODELNAME";
    public static String ELEMENT_TAG_ACP = "ACP";
    public static String ELEMENT_TAG_ID = "ID";
    public static String ELEMENT_TAG_NAME = "NAME";
    public static String ELEMENT_TAG_MAC = "MAC";
    public static String ELEMENT_TAG_TYPE = "TYPE";
    public static String ELEMENT_TAG_END_CHAR = "END_CHAR";
    public static String ELEMENT_TAG_END_CHAR_TYPE = "END_CHAR_TYPE";
    public static String ELEMENT_TAG_PROFILE = "PROFILE";
    public static String ELEMENT_TAG_P_ID = "P_ID";
    public static String ELEMENT_TAG_P_NAME = "P_NAME";
    public static String ELEMENT_TAG_P_TOKEN = "P_TOKEN";
    public static String ELEMENT_TAG_CONTROLLER = "CONTROLLER";
    public static String ELEMENT_TAG_EXTENDERID = "EXTENDERID";
    public static String ELEMENT_TAG_DEVICE = "DEVICE";
    public static String ELEMENT_TAG_PANELVIEWER = "PANELVIEWER";
    public static String ELEMENT_TAG_PANELID = "PANELID";
    public static String ELEMENT_TAG_GROUPADDRESSLIST = "GROUPADDRESSLIST";
    public static String ELEMENT_TAG_GROUPADDRESS = "GROUPADDRESS";
    public static String ELEMENT_TAG_CONTROLLERLIST = "CONTROLLERLIST";
    public static String ELEMENT_TAG_AUTHTYPE = "AUTHTYPE";


    /**
     * Instance field, unlike the tags above: findDeviceElement starts from the first element with
     * this lower-case name.
     */
    public String ELEMENT_TAG_XML = "xml";

    /**
     * Per-parser helper that turns a DEVICE's IP text into the address stored on the mapping; the
     * encoding step in generateMappingData uses a static StringTransformer method instead.
     */
    StringTransformer stringTransformer = new StringTransformer();

    /**
     * Returns the devices that belong to the record's controller in category order, not document
     * order: all ACP matches first, then KNXGATEWAY, PJLINK, ONVIF, TELNET, TCP, PANEL, PCCTRL,
     * HTTP and UDP. If the XML fails to parse, the DocumentException is printed, an empty list is
     * returned and the record is left unchanged. Other exceptions, such as one from a non-numeric
     * CONTROLLERID, are not caught here and leave the method.
     */
    public ArrayList<MappingData> parseXml(InputStream inputStream, IpMappingRecord ipMappingRecord) {
        ArrayList<MappingData> dataArrayList = new ArrayList<>();
        // Read once; every category below is filtered against this value.
        int matchId = ipMappingRecord.getControllerId();

        try {
            SAXReader saxReader = new SAXReader();
            // Resolve external entities to nothing so the XML cannot pull in outside content
            saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Reads the whole stream into memory. A malformed document throws DocumentException
            // and jumps straight to the catch, so neither a list nor a document is stored on the
            // record.
            Document document = saxReader.read(inputStream);
            // Category elements are looked up only as direct children of this root, so a category
            // nested deeper is not seen.
            Element rootElement = document.getRootElement();

            //ACP
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_ACP); iterator.hasNext(); ) {
                // Several ACP category elements may exist, and each may hold several DEVICE
                // children; all are walked.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    ACPMappingData acpMappingData = new ACPMappingData();
                    parseDevice(childElement, acpMappingData);
                    // A device is kept only when its single CONTROLLERID equals matchId. A device
                    // with no CONTROLLERID child keeps whatever ID the new object starts with.
                    boolean isMatch = (acpMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(acpMappingData);
                    }
                }
            }

            //KNX GT
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_KNX_GATEWAY); iterator.hasNext(); ) {
                // KNX gateways differ from every other category: a device is kept when matchId
                // appears anywhere in its CONTROLLERLIST, so one gateway can be returned for
                // several controllers. Example: CONTROLLER values 1 and 3 with matchId 3 keep the
                // device, while matchId 2 drops it.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    KNXMappingData knxMappingData = new KNXMappingData();
                    parseDevice(childElement, knxMappingData);

                    // matchId is boxed to an Integer here, so contains compares by value against
                    // the parsed list.
                    boolean isMatch = knxMappingData.getControllerList().contains(matchId);
                    if (isMatch) {
                        dataArrayList.add(knxMappingData);
                    }
                }
            }

            //PJLINK
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_PJLINK); iterator.hasNext(); ) {
                // Same pattern as ACP: parse each DEVICE into a fresh object, then keep it only on
                // an exact controller-ID match. A fresh object per device matters because
                // parseDevice sets the name only while it is still empty.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    PJLinkMappingData pjLinkMappingData = new PJLinkMappingData();
                    parseDevice(childElement, pjLinkMappingData);
                    boolean isMatch = (pjLinkMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(pjLinkMappingData);
                    }
                }
            }

            //ONVIF
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_ONVIF); iterator.hasNext(); ) {
                // ONVIF devices also pick up NAT, URI, username and password in parseDevice, but
                // no port.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    ONVIFMappingData onvifMappingData = new ONVIFMappingData();
                    parseDevice(childElement, onvifMappingData);
                    boolean isMatch = (onvifMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(onvifMappingData);
                    }
                }
            }

            //TELNET
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_TELNET); iterator.hasNext(); ) {
                // Telnet devices carry port, username and password.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    TelnetMappingData telnetMappingData = new TelnetMappingData();
                    parseDevice(childElement, telnetMappingData);
                    boolean isMatch = (telnetMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(telnetMappingData);
                    }
                }
            }

            //TCP
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_TCP); iterator.hasNext(); ) {
                // TCP devices carry a port but no credentials.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    TCPMappingData tcpMappingData = new TCPMappingData();
                    parseDevice(childElement, tcpMappingData);
                    boolean isMatch = (tcpMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(tcpMappingData);
                    }
                }
            }

            //Panel
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_PANEL); iterator.hasNext(); ) {
                // PANEL devices get MODELNAME, PANELID and PANELVIEWER; parseDevice has no port
                // branch for them.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    PanelMappingData panelMappingData = new PanelMappingData();
                    parseDevice(childElement, panelMappingData);
                    boolean isMatch = (panelMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(panelMappingData);
                    }
                }
            }

            //PCCTRL
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_PCCTRL); iterator.hasNext(); ) {
                // PCCTRL devices carry port, username and password.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    PCCTRLMappingData pcctrlMappingData = new PCCTRLMappingData();
                    parseDevice(childElement, pcctrlMappingData);
                    boolean isMatch = (pcctrlMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(pcctrlMappingData);
                    }
                }
            }

            //HTTP
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_HTTP); iterator.hasNext(); ) {
                // The HTTP category tag yields HTTPSMappingData, the only type that also receives
                // AUTHTYPE.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    HTTPSMappingData httpsMappingData = new HTTPSMappingData();
                    parseDevice(childElement, httpsMappingData);
                    boolean isMatch = (httpsMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(httpsMappingData);
                    }
                }
            }

            //UDP
            for (Iterator iterator = rootElement.elementIterator(ELEMENT_TAG_UDP); iterator.hasNext(); ) {
                // UDP devices carry a port only.
                Element sonElement = (Element) iterator.next();

                for (Iterator deviceItr = sonElement.elementIterator(ELEMENT_TAG_DEVICE); deviceItr.hasNext(); ) {
                    Element childElement = (Element) deviceItr.next();
                    UDPMappingData udpMappingData = new UDPMappingData();
                    parseDevice(childElement, udpMappingData);
                    boolean isMatch = (udpMappingData.getControllerID() == matchId);
                    if (isMatch) {
                        dataArrayList.add(udpMappingData);
                    }
                }
            }

            // Logs the toString of every kept mapping.
            Log.i("VK", "MappingDatas: " + dataArrayList.toString());
            // The list and the Document are stored together, only after every category has parsed.
            // The generate methods rely on this pairing, since they look up each listed mapping
            // inside this same Document.
            ipMappingRecord.setMappingDatas(dataArrayList);
            ipMappingRecord.setDocument(document);
        } catch (DocumentException e) {
            // A parse failure is only printed, so callers see an empty list rather than an
            // exception.
            e.printStackTrace();
        }
        return dataArrayList;
    }

    /**
     * Returns the parent of the first NAME element, in document order, whose text equals the
     * mapping's name ignoring case, or null when none matches. With the layout parseXml reads,
     * that parent is a DEVICE element. The document must contain an element named xml, or node is
     * null and the selectNodes call fails. A null mapping name is compared as the text "null"
     * through String.valueOf.
     */
    public Element findDeviceElement(Document document, MappingData mappingData) throws DocumentException {
        Element deviceElement = null;
        String xpath = "//" + ELEMENT_TAG_XML;
        Node node = document.selectSingleNode(xpath);

        String nameXpath = "//" + ELEMENT_TAG_NAME;
        // An XPath that begins with // is evaluated from the document root, so this search covers
        // the whole document, not only the subtree under node. The element-name match in the XPath
        // is case-sensitive, unlike the text comparison below.
        List nodes = node.selectNodes(nameXpath);
        for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
            Element element = (Element) iter.next();

            //Find Name eq mapping name
            if (String.valueOf(mappingData.getName()).equalsIgnoreCase(element.getText())) {
                // Stops at the first match, so when two devices share a name, only the first is
                // ever returned and edits land on it.
                Element parentElement = element.getParent();
                deviceElement = parentElement;
                break;
            }
        }//end for loop

        return deviceElement;
    }//end findDeviceElement

    /**
     * Writes one mapping's values into its DEVICE element in the record's stored Document and
     * returns the whole Document as pretty-printed XML. Returns an empty string if no Document is
     * stored or if serialization fails. If no element matches the mapping's name, the exception is
     * printed and the unchanged Document is still serialized, so the caller gets XML with no sign
     * that the edit was skipped.
     */
    public String generateMappingData(IpMappingRecord ipMappingRecord, MappingData mappingData) {
        String result = "";
        Document document = ipMappingRecord.getDocument();
        // Without a Document stored by parseXml there is nothing to edit.
        if (document == null) {
            return result;
        }

        try {
            //Get xml for Mapping From to
            Element deviceElement = findDeviceElement(document, mappingData);
            if (deviceElement == null) {
                // Thrown only to reach the catch below, which prints it and falls through to
                // serialization.
                throw new DocumentException("No DEVICE element for mapping " + mappingData.getName());
            }
            //Edit element sub tag value
            for (Iterator iter = deviceElement.elementIterator(); iter.hasNext(); ) {
                // Only direct children of the device are edited, each found by case-insensitive
                // tag name. A tag missing from the device is not added, and a tag whose value this
                // mapping type does not carry is left as it was.
                Element element = (Element) iter.next();
                //set mappingData item
                if (ELEMENT_TAG_IP.equalsIgnoreCase(element.getName())) {
                    // The IP is encoded with stringToHexUnicode before writing, while parseDevice
                    // decoded it with convertAddressFromHexIp when reading; generateIPTable writes
                    // the address without this step.
                    element.setText(StringTransformer.stringToHexUnicode(mappingData.getIp()));
                }
                if (ELEMENT_TAG_PORT.equalsIgnoreCase(element.getName())) {
                    // Only the types tested here have a port, so ONVIF, ACP and PANEL mappings
                    // leave PORT unchanged.
                    if (mappingData instanceof PJLinkMappingData) {
                        element.setText(((PJLinkMappingData) mappingData).getPort());
                    }
                    if (mappingData instanceof TelnetMappingData) {
                        element.setText(((TelnetMappingData) mappingData).getPort());
                    }
                    if (mappingData instanceof TCPMappingData) {
                        element.setText(((TCPMappingData) mappingData).getPort());
                    }
                    if (mappingData instanceof PCCTRLMappingData) {
                        element.setText(((PCCTRLMappingData) mappingData).getPort());
                    }
                    if (mappingData instanceof UDPMappingData) {
                        element.setText(((UDPMappingData) mappingData).getPort());
                    }
                    if (mappingData instanceof KNXMappingData) {
                        element.setText(((KNXMappingData) mappingData).getPort());
                    }
                    if (mappingData instanceof HTTPSMappingData) {
                        element.setText(((HTTPSMappingData) mappingData).getPort());
                    }
                }
                if (ELEMENT_TAG_PASSWORD.equalsIgnoreCase(element.getName())) {
                    // Password is written for PJLink, Telnet, ONVIF, PCCTRL and HTTPS mappings
                    // only.
                    if (mappingData instanceof PJLinkMappingData) {
                        element.setText(((PJLinkMappingData) mappingData).getPassword());
                    }
                    if (mappingData instanceof TelnetMappingData) {
                        element.setText(((TelnetMappingData) mappingData).getPassword());
                    }
                    if (mappingData instanceof ONVIFMappingData) {
                        element.setText(((ONVIFMappingData) mappingData).getPassword());
                    }
                    if (mappingData instanceof PCCTRLMappingData) {
                        element.setText(((PCCTRLMappingData) mappingData).getPassword());
                    }
                    if (mappingData instanceof HTTPSMappingData) {
                        element.setText(((HTTPSMappingData) mappingData).getPassword());
                    }
                }
                if (ELEMENT_TAG_USERNAME.equalsIgnoreCase(element.getName())) {
                    // Username is written for Telnet, ONVIF, PCCTRL and HTTPS mappings only.
                    if (mappingData instanceof TelnetMappingData) {
                        element.setText(((TelnetMappingData) mappingData).getUsername());
                    }
                    if (mappingData instanceof ONVIFMappingData) {
                        element.setText(((ONVIFMappingData) mappingData).getUsername());
                    }
                    if (mappingData instanceof PCCTRLMappingData) {
                        element.setText(((PCCTRLMappingData) mappingData).getUsername());
                    }
                    if (mappingData instanceof HTTPSMappingData) {
                        element.setText(((HTTPSMappingData) mappingData).getUsername());
                    }
                }
                if (ELEMENT_TAG_NAT.equalsIgnoreCase(element.getName())) {
                    // NAT and URI are written for ONVIF only, and generateIPTable does not write
                    // them at all.
                    if (mappingData instanceof ONVIFMappingData) {
                        element.setText(((ONVIFMappingData) mappingData).getNatIp());
                    }
                }
                if (ELEMENT_TAG_URI.equalsIgnoreCase(element.getName())) {
                    if (mappingData instanceof ONVIFMappingData) {
                        element.setText(((ONVIFMappingData) mappingData).getServerUri());
                    }
                }
                if (ELEMENT_TAG_AUTHTYPE.equalsIgnoreCase(element.getName())) {
                    // AUTHTYPE is written only for HTTPS mappings and, like NAT and URI, only by
                    // this method.
                    if (mappingData instanceof HTTPSMappingData) {
                        element.setText(((HTTPSMappingData) mappingData).getAuthType());
                    }
                }
            }//end for loop

        } catch (DocumentException e) {
            // A missing device is only printed; serialization below still runs.
            e.printStackTrace();
        }

        try {
            // Pretty printing reindents the whole Document, so the output whitespace can differ
            // from the input even in untouched parts.
            OutputFormat format = OutputFormat.createPrettyPrint();

            StringBuilder builder = new StringBuilder();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            XMLWriter writer = new XMLWriter(byteArrayOutputStream, format);
            // The whole Document is written, not just the edited device.
            writer.write(document);
            writer.close();
            // The bytes are turned into a String with the platform default charset.
            builder.append(byteArrayOutputStream.toString());

            result = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Applies every mapping in the record's list to the stored Document and returns the whole
     * Document pretty-printed. Unlike generateMappingData, it writes the IP unencoded and leaves
     * NAT, URI and AUTHTYPE untouched. Each mapping runs in its own try, so a mapping whose name
     * is not found is printed and skipped while the rest are still written. Returns an empty
     * string if no Document is stored or serialization fails.
     */
    public String generateIPTable(IpMappingRecord ipMappingRecord) {
        String result = "";
        Document document = ipMappingRecord.getDocument();
        if (document == null) {
            return result;
        }

        //Define convert table
        ArrayList<MappingData> mappingDatas = ipMappingRecord.getMappingDatas();
        // Mappings are applied in list order. Two mappings with the same name resolve to the same
        // first matching DEVICE, so the later one's values overwrite the earlier one's.
        for (MappingData mappingData : mappingDatas) {
            try {

                //Get xml for Mapping From to
                Element deviceElement = findDeviceElement(document, mappingData);
                if (deviceElement == null) {
                    // Thrown to reach the per-mapping catch, so only this mapping is skipped.
                    throw new DocumentException("No DEVICE element for mapping " + mappingData.getName());
                }
                //Edit element sub tag value
                for (Iterator iter = deviceElement.elementIterator(); iter.hasNext(); ) {
                    Element element = (Element) iter.next();
                    //set mappingData item
                    if (ELEMENT_TAG_IP.equalsIgnoreCase(element.getName())) {
                        // Written as stored on the mapping, without the stringToHexUnicode step
                        // that generateMappingData applies.
                        element.setText(mappingData.getIp());
                    }
                    if (ELEMENT_TAG_PORT.equalsIgnoreCase(element.getName())) {
                        // Same per-type port rule as in generateMappingData: ONVIF, ACP and PANEL
                        // mappings leave PORT unchanged.
                        if (mappingData instanceof PJLinkMappingData) {
                            element.setText(((PJLinkMappingData) mappingData).getPort());
                        }
                        if (mappingData instanceof TelnetMappingData) {
                            element.setText(((TelnetMappingData) mappingData).getPort());
                        }
                        if (mappingData instanceof TCPMappingData) {
                            element.setText(((TCPMappingData) mappingData).getPort());
                        }
                        if (mappingData instanceof PCCTRLMappingData) {
                            element.setText(((PCCTRLMappingData) mappingData).getPort());
                        }
                        if (mappingData instanceof UDPMappingData) {
                            element.setText(((UDPMappingData) mappingData).getPort());
                        }
                        if (mappingData instanceof KNXMappingData) {
                            element.setText(((KNXMappingData) mappingData).getPort());
                        }
                        if (mappingData instanceof HTTPSMappingData) {
                            element.setText(((HTTPSMappingData) mappingData).getPort());
                        }
                    }
                    if (ELEMENT_TAG_PASSWORD.equalsIgnoreCase(element.getName())) {
                        if (mappingData instanceof PJLinkMappingData) {
                            element.setText(((PJLinkMappingData) mappingData).getPassword());
                        }
                        if (mappingData instanceof TelnetMappingData) {
                            element.setText(((TelnetMappingData) mappingData).getPassword());
                        }
                        if (mappingData instanceof ONVIFMappingData) {
                            element.setText(((ONVIFMappingData) mappingData).getPassword());
                        }
                        if (mappingData instanceof PCCTRLMappingData) {
                            element.setText(((PCCTRLMappingData) mappingData).getPassword());
                        }
                        if (mappingData instanceof HTTPSMappingData) {
                            element.setText(((HTTPSMappingData) mappingData).getPassword());
                        }
                    }
                    if (ELEMENT_TAG_USERNAME.equalsIgnoreCase(element.getName())) {
                        if (mappingData instanceof TelnetMappingData) {
                            element.setText(((TelnetMappingData) mappingData).getUsername());
                        }
                        if (mappingData instanceof ONVIFMappingData) {
                            element.setText(((ONVIFMappingData) mappingData).getUsername());
                        }
                        if (mappingData instanceof PCCTRLMappingData) {
                            element.setText(((PCCTRLMappingData) mappingData).getUsername());
                        }
                        if (mappingData instanceof HTTPSMappingData) {
                            element.setText(((HTTPSMappingData) mappingData).getUsername());
                        }
                    }
                }//end for loop

            } catch (DocumentException e) {
                // A failure for one mapping does not stop the loop.
                e.printStackTrace();
            }
        }//end for loop

        try {
            OutputFormat format = OutputFormat.createPrettyPrint();

            StringBuilder builder = new StringBuilder();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            XMLWriter writer = new XMLWriter(byteArrayOutputStream, format);
            // Serialized once, after all mappings have been applied.
            writer.write(document);
            writer.close();
            builder.append(byteArrayOutputStream.toString());

            result = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fills mappingData from the direct children of one DEVICE element, matching tag names
     * case-insensitively. Fields shared by all mappings are set on any type. Type-specific tags
     * are applied only when the instanceof check for that type passes, and otherwise dropped.
     * Child order decides repeats: most single-value tags let a later element overwrite an earlier
     * one, NAME keeps the first, and list tags append.
     */
    private void parseDevice(Element device, MappingData mappingData) {
        for (Iterator iter = device.elementIterator(); iter.hasNext(); ) {
            Element element = (Element) iter.next();
            if (ELEMENT_TAG_NAME.equalsIgnoreCase(element.getName())) {
                String decodeStr = element.getText();
                String name = mappingData.getName();
                // NAME is taken only while the mapping's name is empty, so the first NAME child
                // wins. getName() must not return null here, because isEmpty is called on it.
                if (name.isEmpty()) {
                    mappingData.setName(decodeStr);
                }
            }
            if (ELEMENT_TAG_DISPLAYNAME.equalsIgnoreCase(element.getName())) {
                mappingData.setDeviceName(element.getText());
            }
            if (ELEMENT_TAG_SERIALNUMBER.equalsIgnoreCase(element.getName())) {
                String serialNum = element.getText();
                // A SERIALNUMBER that does not parse as an int is printed and stored as 0.
                // Example: "42" gives 42, while "42a" gives 0.
                int num = 0;
                try {
                    num = Integer.valueOf(serialNum);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                mappingData.setSerialNumber(num);
            }
            if (ELEMENT_TAG_CONTROLLERID.equalsIgnoreCase(element.getName())) {
                // There is no fallback here, unlike SERIALNUMBER: text such as " 3" or an empty
                // string throws NumberFormatException, which neither this method nor parseXml
                // catches.
                mappingData.setControllerID(Integer.valueOf(element.getText()));
            }
            if (ELEMENT_TAG_IP.equalsIgnoreCase(element.getName())) {
                String ip = element.getText();
                // The IP text is decoded through the StringTransformer instance before it is
                // stored.
                mappingData.setIp(stringTransformer.convertAddressFromHexIp(ip));
            }
            if (ELEMENT_TAG_MAC.equalsIgnoreCase(element.getName())) {
                mappingData.setMac(element.getText());
            }
            if (ELEMENT_TAG_END_CHAR.equalsIgnoreCase(element.getName())) {
                mappingData.setEndChar(element.getText());
            }
            if (ELEMENT_TAG_END_CHAR_TYPE.equalsIgnoreCase(element.getName())) {
                mappingData.setEndCharType(element.getText());
            }
            if (ELEMENT_TAG_PORT.equalsIgnoreCase(element.getName())) {
                String port = element.getText();
                // Port is stored only for PJLink, Telnet, TCP, PCCTRL, UDP, KNX and HTTPS
                // mappings; for any other type the value is dropped.
                if (mappingData instanceof PJLinkMappingData) {
                    ((PJLinkMappingData) mappingData).setPort(port);
                }
                if (mappingData instanceof TelnetMappingData) {
                    ((TelnetMappingData) mappingData).setPort(port);
                }
                if (mappingData instanceof TCPMappingData) {
                    ((TCPMappingData) mappingData).setPort(port);
                }
                if (mappingData instanceof PCCTRLMappingData) {
                    ((PCCTRLMappingData) mappingData).setPort(port);
                }
                if (mappingData instanceof UDPMappingData) {
                    ((UDPMappingData) mappingData).setPort(port);
                }
                if (mappingData instanceof KNXMappingData) {
                    ((KNXMappingData) mappingData).setPort(port);
                }
                if (mappingData instanceof HTTPSMappingData) {
                    ((HTTPSMappingData) mappingData).setPort(port);
                }
            }
            if (ELEMENT_TAG_PASSWORD.equalsIgnoreCase(element.getName())) {
                String pwd = element.getText();
                // Password is kept for PJLink, Telnet, ONVIF, PCCTRL and HTTPS only.
                if (mappingData instanceof PJLinkMappingData) {
                    ((PJLinkMappingData) mappingData).setPassword(pwd);
                }
                if (mappingData instanceof TelnetMappingData) {
                    ((TelnetMappingData) mappingData).setPassword(pwd);
                }
                if (mappingData instanceof ONVIFMappingData) {
                    ((ONVIFMappingData) mappingData).setPassword(pwd);
                }
                if (mappingData instanceof PCCTRLMappingData) {
                    ((PCCTRLMappingData) mappingData).setPassword(pwd);
                }
                if (mappingData instanceof HTTPSMappingData) {
                    ((HTTPSMappingData) mappingData).setPassword(pwd);
                }
            }
            if (ELEMENT_TAG_USERNAME.equalsIgnoreCase(element.getName())) {
                String username = element.getText();
                // Username is kept for Telnet, ONVIF, PCCTRL and HTTPS only.
                if (mappingData instanceof TelnetMappingData) {
                    ((TelnetMappingData) mappingData).setUsername(username);
                }
                if (mappingData instanceof ONVIFMappingData) {
                    ((ONVIFMappingData) mappingData).setUsername(username);
                }
                if (mappingData instanceof PCCTRLMappingData) {
                    ((PCCTRLMappingData) mappingData).setUsername(username);
                }
                if (mappingData instanceof HTTPSMappingData) {
                    ((HTTPSMappingData) mappingData).setUsername(username);
                }
            }
            //ACP
            if (ELEMENT_TAG_EXTENDERID.equalsIgnoreCase(element.getName())) {
                // EXTENDERID, like TYPE below, applies to ACP mappings only.
                String extenderId = element.getText();
                if (mappingData instanceof ACPMappingData) {
                    ((ACPMappingData) mappingData).setExtenderId(extenderId);
                }
            }
            if (ELEMENT_TAG_MODELNAME.equalsIgnoreCase(element.getName())) {
                // MODELNAME is shared by ACP and PANEL mappings.
                String modelName = element.getText();
                if (mappingData instanceof ACPMappingData) {
                    ((ACPMappingData) mappingData).setModelName(modelName);
                }
                if (mappingData instanceof PanelMappingData) {
                    ((PanelMappingData) mappingData).setModelName(modelName);
                }
            }
            if (ELEMENT_TAG_TYPE.equalsIgnoreCase(element.getName())) {
                String type = element.getText();
                if (mappingData instanceof ACPMappingData) {
                    ((ACPMappingData) mappingData).setType(type);
                }
            }
            if (ELEMENT_TAG_PROFILE.equalsIgnoreCase(element.getName())) {
                // Every child element of PROFILE becomes one profile entry, whatever its tag name,
                // and a child without P_ID, P_NAME or P_TOKEN yields an entry with those fields
                // unset. The list is built for any mapping type but stored only on ACP mappings. A
                // second PROFILE element replaces the first list rather than adding to it.
                ArrayList<ACPProfileData> acpProfileDataList = new ArrayList<>();
                for (Iterator profileIter = element.elementIterator(); profileIter.hasNext(); ) {
                    Element profileElement = (Element) profileIter.next();
                    ACPProfileData acpProfileData = new ACPProfileData();
                    parseACPProfile(profileElement, acpProfileData);
                    acpProfileDataList.add(acpProfileData);
                }
                if (mappingData instanceof ACPMappingData) {
                    ((ACPMappingData) mappingData).setProfileList(acpProfileDataList);
                }
            }

            //ONVIF
            if (ELEMENT_TAG_NAT.equalsIgnoreCase(element.getName())) {
                // NAT and URI are kept for ONVIF only.
                String natIp = element.getText();
                if (mappingData instanceof ONVIFMappingData) {
                    ((ONVIFMappingData) mappingData).setNatIp(natIp);
                }
            }
            if (ELEMENT_TAG_URI.equalsIgnoreCase(element.getName())) {
                String serverUri = element.getText();
                if (mappingData instanceof ONVIFMappingData) {
                    ((ONVIFMappingData) mappingData).setServerUri(serverUri);
                }
            }

            //PANEL
            if (ELEMENT_TAG_PANELID.equalsIgnoreCase(element.getName())) {
                // PANELID and PANELVIEWER are kept for PANEL only.
                String panelId = element.getText();
                if (mappingData instanceof PanelMappingData) {
                    ((PanelMappingData) mappingData).setPanelId(panelId);
                }
            }
            if (ELEMENT_TAG_PANELVIEWER.equalsIgnoreCase(element.getName())) {
                String panelViewer = element.getText();
                if (mappingData instanceof PanelMappingData) {
                    ((PanelMappingData) mappingData).setPanelViewer(panelViewer);
                }
            }

            //KNXGT
            if (ELEMENT_TAG_CONTROLLERLIST.equalsIgnoreCase(element.getName())) {
                // For KNX mappings, each CONTROLLER child is parsed as an int and appended to the
                // list the mapping already holds, so that list must exist before parsing; other
                // child tags are skipped. Because values are appended, repeated CONTROLLERLIST
                // elements combine and duplicate IDs are kept. Non-numeric text throws
                // NumberFormatException out through parseXml. Example: CONTROLLER 1 and CONTROLLER
                // 3 give [1, 3].
                for (Iterator controllerList = element.elementIterator(); controllerList.hasNext(); ) {
                    Element controllerElement = (Element) controllerList.next();
                    if (controllerElement.getName().equalsIgnoreCase(ELEMENT_TAG_CONTROLLER)) {
                        if (mappingData instanceof KNXMappingData) {
                            ((KNXMappingData) mappingData).getControllerList().add(Integer.valueOf(controllerElement.getText()));
                        }
                    }
                }
            }
            if (ELEMENT_TAG_GROUPADDRESSLIST.equalsIgnoreCase(element.getName())) {
                // GROUPADDRESS texts are appended as strings in document order, again only for KNX
                // mappings; other children are skipped.
                for (Iterator controllerList = element.elementIterator(); controllerList.hasNext(); ) {
                    Element controllerElement = (Element) controllerList.next();
                    if (controllerElement.getName().equalsIgnoreCase(ELEMENT_TAG_GROUPADDRESS)) {
                        if (mappingData instanceof KNXMappingData) {
                            ((KNXMappingData) mappingData).getGroupAddressList().add(controllerElement.getText());
                        }
                    }
                }
            }

            //HTTPS
            if (ELEMENT_TAG_AUTHTYPE.equalsIgnoreCase(element.getName())) {
                String authType = element.getText();
                // AUTHTYPE is kept for HTTPS mappings only.
                if (mappingData instanceof HTTPSMappingData) {
                    ((HTTPSMappingData) mappingData).setAuthType(authType);
                }
            }

        }
        // Logs the mapping once all of its children have been applied.
        Log.i("VK", "Mapping Data:" + mappingData.toString());
    }

    /**
     * Sets P_ID, P_NAME and P_TOKEN from the direct children of one profile element, matching
     * names case-insensitively and storing the text unchanged. Other tags are ignored, and a
     * repeated tag overwrites the earlier value.
     */
    private void parseACPProfile(Element profileEle, ACPProfileData data) {
        for (Iterator iter = profileEle.elementIterator(); iter.hasNext(); ) {
            Element element = (Element) iter.next();
            if (ELEMENT_TAG_P_ID.equalsIgnoreCase(element.getName())) {
                String pId = element.getText();
                data.setP_id(pId);
            }
            if (ELEMENT_TAG_P_NAME.equalsIgnoreCase(element.getName())) {
                String pName = element.getText();
                data.setP_name(pName);
            }
            if (ELEMENT_TAG_P_TOKEN.equalsIgnoreCase(element.getName())) {
                String pToken = element.getText();
                data.setP_token(pToken);
            }
        }
    }

}
