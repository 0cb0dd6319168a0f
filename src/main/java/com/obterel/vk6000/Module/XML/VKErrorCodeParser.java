/*
 * Parses the error code XML into the table from ErrorCodeTable.getInstance(), walking device,
 * protocol, error and language elements in nested loops. Each level's object is built and added to
 * its parent before the next sibling is read. The device list is set on the table only at the end,
 * replacing the list it held. If the read fails, the exception is printed and the table is
 * returned without changes from this call.
 */
package com.obterel.vk6000.Module.XML;

import com.obterel.vk6000.Model.ErrorCodeTable.ErrorCodeData;
import com.obterel.vk6000.Model.ErrorCodeTable.ErrorCodeDeviceType;
import com.obterel.vk6000.Model.ErrorCodeTable.ErrorCodeProtocol;
import com.obterel.vk6000.Model.ErrorCodeTable.ErrorCodeTable;
import com.obterel.vk6000.Model.ErrorCodeTable.LangData;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads the error code table:
 * ERRORCODETABLE (version) / DEVICE (name) / PROTOCOL (name) / ERROR (code, level) / LANG (code)
 * with the message as the LANG text. Codes and levels are decimal.
 */
public class VKErrorCodeParser {
    public static String ELEMENT_TAG_DEVICE = "DEVICE";
    public static String ELEMENT_TAG_PROTOCOL = "PROTOCOL";
    public static String ELEMENT_TAG_ERROR = "ERROR";
    public static String ELEMENT_TAG_LANG = "LANG";
    public static String ATTR_VERSION = "version";
    public static String ATTR_NAME = "name";
    public static String ATTR_CODE = "code";
    public static String ATTR_LEVEL = "level";

    /**
     * Fills the table being built by ErrorCodeTable.getInstance() and returns it; a file that
     * can't be read leaves it empty.
     */
    public ErrorCodeTable parseErrorCodeTable(InputStream inputStream) {
        // The method sets the version and device types on whatever object getInstance returns.
        ErrorCodeTable table = ErrorCodeTable.getInstance();
        SAXReader reader = new SAXReader();
        // external entities are not resolved
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            Document document = reader.read(inputStream);
            Element root = document.getRootElement();
            // The version is parsed as a double, so "1.2" gives 1.2. A missing attribute leaves
            // the version as it was. A non-number throws NumberFormatException, which the
            // DocumentException catch does not take.
            if (root.attributeValue(ATTR_VERSION) != null)
                table.setVersion(Double.parseDouble(root.attributeValue(ATTR_VERSION)));

            ArrayList<ErrorCodeDeviceType> deviceTypes = new ArrayList<>();
            // Iterating by name visits only direct children with that tag, in document order.
            // Other children are skipped.
            for (Iterator<Element> devices = root.elementIterator(ELEMENT_TAG_DEVICE); devices.hasNext(); ) {
                Element deviceElement = devices.next();
                ErrorCodeDeviceType deviceType = new ErrorCodeDeviceType();
                // A missing name attribute becomes "" rather than null.
                deviceType.setDeviceName(deviceElement.attributeValue(ATTR_NAME, ""));

                for (Iterator<Element> protocols = deviceElement.elementIterator(ELEMENT_TAG_PROTOCOL); protocols.hasNext(); ) {
                    Element protocolElement = protocols.next();
                    ErrorCodeProtocol protocol = new ErrorCodeProtocol();
                    protocol.setProtocolName(protocolElement.attributeValue(ATTR_NAME, ""));

                    for (Iterator<Element> errors = protocolElement.elementIterator(ELEMENT_TAG_ERROR); errors.hasNext(); ) {
                        Element errorElement = errors.next();
                        ErrorCodeData data = new ErrorCodeData();
                        // The code attribute is required: without it, trim throws
                        // NullPointerException. The level defaults to "0", so an ERROR without one
                        // gets level 0.
                        data.setErrorCode(Integer.parseInt(errorElement.attributeValue(ATTR_CODE).trim()));
                        data.setLevel(Integer.parseInt(errorElement.attributeValue(ATTR_LEVEL, "0").trim()));

                        for (Iterator<Element> langs = errorElement.elementIterator(ELEMENT_TAG_LANG); langs.hasNext(); ) {
                            Element langElement = langs.next();
                            LangData langData = new LangData();
                            // The language comes from the LANG element's own code attribute, or ""
                            // when it is absent. The message text is kept untrimmed.
                            langData.setLanguage(langElement.attributeValue(ATTR_CODE, ""));
                            langData.setContent(langElement.getText());
                            data.getLangDatas().add(langData);
                        }
                        protocol.getErrorCodeDatas().add(data);
                    }
                    deviceType.getProtocols().add(protocol);
                }
                deviceTypes.add(deviceType);
            }
            // If a runtime exception escapes the loops, this line is not reached, and the table
            // keeps its earlier device list.
            table.setDeviceTypes(deviceTypes);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return table;
    }
}
