/*
 * Wraps a CustomWebComponent as a layout object. parseXmlData reads the web component properties,
 * createObject builds the component from this object and uses its layout as the object's view, and
 * destroyObject closes its web view.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.view.ViewParent;

import org.dom4j.Node;

public class UIWebComponent extends UIObject {

    private  WebComponentProperties webComponentProperties;

    /**
     * Held only for callers that set and read it; nothing here assigns it.
     */
    ViewParent m_parent = null;
    public ViewParent getParent(){return m_parent;}
    public void setParent(ViewParent parent){m_parent = parent;}

    public  WebComponentProperties getWebComponentProperties(){return webComponentProperties;}
    public CustomWebComponent webComponentUI = null;

    @Override
    public void createObject() {
        webComponentUI = new CustomWebComponent(this);
        webComponentUI.createObject();
        setObjView(webComponentUI.getLayout());
    }

    @Override
    public void destroyObject(boolean bClearMemory) {
        // The web view is closed only while a view is attached; bitmap recycling runs regardless.
        if (getObjView() != null) {
            setObjView(null);
            webComponentUI.m_webView.close();
        }
        super.recycleBitmap(bClearMemory);
    }

    @Override
    public void parseXmlData(Node pNode,String fileName) {
        super.parseXmlData(pNode,fileName);

        // Created even without a PROPERTIES node, so the getter returns a non-null value after
        // parsing.
        webComponentProperties = new WebComponentProperties();
        if (pNode.selectSingleNode("PROPERTIES") != null) {
            webComponentProperties.parseXmlData(pNode.selectSingleNode("PROPERTIES"),fileName);
        }
    }
}
