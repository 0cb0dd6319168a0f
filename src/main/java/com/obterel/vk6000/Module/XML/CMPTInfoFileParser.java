/*
 * Parses a compatibility-info XML stream with dom4j into a CMPT_Info_Table: the trimmed CMPTVALUE
 * text, plus a map from each ITEM's index to its text. A malformed document comes back as an
 * IOException wrapping the dom4j error.
 */
package com.obterel.vk6000.Module.XML;

import com.obterel.vk6000.Utils.Compatibility.CMPT_Info_Table;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads a viewer's CMPTInfo file: the compatibility value the viewer was built with (CMPTVALUE)
 * and, in CMPTLIST, one ITEM per feature with its index and the text that names it.
 */
public class CMPTInfoFileParser {
    public static String ELEMENT_TAG_CMPT_VALUE = "CMPTVALUE";
    public static String ELEMENT_TAG_CMPT_LIST = "CMPTLIST";
    public static String ELEMENT_TAG_ITEM = "ITEM";
    public static String ATTR_INDEX = "index";

    public CMPT_Info_Table parseCMPTInfoFile(FileInputStream inputStream) throws IOException {
        CMPT_Info_Table table = new CMPT_Info_Table();
        SAXReader reader = new SAXReader();
        // external entities are not resolved
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            Document document = reader.read(inputStream);
            Element root = document.getRootElement();
            // A bare name looks only among the root's direct children. If CMPTVALUE is absent,
            // setCmptValue is not called.
            Node value = root.selectSingleNode(ELEMENT_TAG_CMPT_VALUE);
            if (value != null)
                table.setCmptValue(value.getText().trim());

            // The map is always set on the table. It is empty when CMPTLIST is missing or has no
            // ITEM.
            HashMap<Integer, String> list = new HashMap<>();
            Element listElement = root.element(ELEMENT_TAG_CMPT_LIST);
            if (listElement != null) {
                for (Iterator<Element> items = listElement.elementIterator(ELEMENT_TAG_ITEM); items.hasNext(); ) {
                    Element item = items.next();
                    // The index must be present and decimal: a missing attribute throws
                    // NullPointerException and a non-number throws NumberFormatException, and
                    // neither is caught here. A repeated index keeps the later item's text. Item
                    // text is not trimmed.
                    list.put(Integer.valueOf(item.attributeValue(ATTR_INDEX).trim()), item.getText());
                }
            }
            table.setCmptList(list);
        } catch (DocumentException e) {
            throw new IOException(e);
        }
        return table;
    }
}
