/*
 * Places an assist-control view in the object tree. parseXmlData reads a controller ID and a
 * PROPERTIES block. createObject then chooses a stream address for that controller from the IP
 * mapping table and the viewer's connect queue, builds a CustomCtrlAssistTemplate, and sets that
 * template's frame layout as this object's view. start forwards to the template's tap handler.
 * destroyObject frees bitmaps, loads a blank page into the template's web view, and clears the
 * cache and cookies. Calling start or destroyObject before createObject touches no UI.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.util.Log;
import android.view.ViewParent;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.View.VKCtrlAssistWebView;
import com.obterel.vk6000.R;

import java.util.Queue;

import org.dom4j.Node;

public class UIAssistControlTemplate extends UIObject {
    /**
     * Zero until CONTROLLERID is parsed or set; createObject uses it as the key into
     * IpMappingTable.
     */
    private int m_controllerID = 0;
    /**
     * Null until createObject runs; start and destroyObject both check for this.
     */
    CustomCtrlAssistTemplate ctrlAssistTemplateUI = null;

    public void start() {
        if (ctrlAssistTemplateUI != null)
            ctrlAssistTemplateUI.tappedFunc();
    }

    ViewParent m_parent = null;
    public ViewParent getParent() {
        return m_parent;
    }

    public void setParent(ViewParent m_parent) {
        this.m_parent = m_parent;
    }

    private AssistCtrlProperties m_assistCtrlProperties;

    public AssistCtrlProperties getAssistCtrlProperties() {
        return m_assistCtrlProperties;
    }

    public void setAssistCtrlProperties(AssistCtrlProperties m_assistCtrlProperties) {
        this.m_assistCtrlProperties = m_assistCtrlProperties;
    }

    public String ctrlAssistType = "";

    public String getCtrlAssistType() {
        return ctrlAssistType;
    }

    public void setCtrlAssistType(String ctrlAssistType) {
        this.ctrlAssistType = ctrlAssistType;
    }

    String streamIp = "";

    public String getStreamIp() {
        return streamIp;
    }

    public void setStreamIp(String streamIp) {
        this.streamIp = streamIp;
    }

    public int getControllerID() {
        return m_controllerID;
    }

    public void setControllerID(int controllerID) {
        this.m_controllerID = controllerID;
    }

    @Override
    public void createObject() {
        super.createObject();
        IpMappingRecord ipMappingRecord = IpMappingTable.getInstance().getMappingRecord(m_controllerID);
        if (ipMappingRecord != null){
            // the WAN address wins when both addresses are connected
            Queue<String> connectQ = ViewerActivity.getInstance().getConnectQ();
            // If neither address is in the connect queue, streamIp keeps its earlier value, which
            // is empty by default.
            if (connectQ.contains(ipMappingRecord.getLanIp())) {
                streamIp = ipMappingRecord.getLanIp();
            }
            if (connectQ.contains(ipMappingRecord.getWanIp())) {
                streamIp = ipMappingRecord.getWanIp();
            }
        }else {
            // With no mapping record, an alert is logged but creation goes on with streamIp
            // unchanged.
            MainApplication.appendLogWithId(MainApplication.getContext().getString(R.string.IDALERT_ONVIF_PARAMETER_ERROR), "10001086");
        }

        // The template is built only after streamIp has been chosen, and it receives this object.
        ctrlAssistTemplateUI = new CustomCtrlAssistTemplate(this);
        ctrlAssistTemplateUI.createObject();

        // The template's frame layout becomes the view the base object shows.
        super.setObjView(ctrlAssistTemplateUI.get_mframeLayout());
    }

    @Override
    public void destroyObject(boolean isHardDestroy) {
        // At the base level only recycleBitmap is called; UIObject.destroyObject is not invoked
        // here.
        super.recycleBitmap(isHardDestroy);
        if (ctrlAssistTemplateUI != null) {
            if(ctrlAssistTemplateUI.m_webView != null){
                Log.e("load blank page","dd");
                // Loading about:blank replaces the current page before the cache, including disk
                // files, is cleared.
                ctrlAssistTemplateUI.m_webView.loadUrl("about:blank");
                ctrlAssistTemplateUI.m_webView.clearCache(true);
            }
            // Cookies are cleared whenever the template exists, even if it has no web view.
            VKCtrlAssistWebView.clearCookies(MainApplication.getContext());
            Log.e("clearCookies","OK");
        }
    }

    @Override
    public void parseXmlData(Node node, String xmlParentFolderPath) {
        super.parseXmlData(node, xmlParentFolderPath);
        // The controller ID must be decimal text; if the element is missing, the earlier ID is
        // kept (0 by default).
        if (node.selectSingleNode("CONTROLLERID") != null)
            m_controllerID = Integer.parseInt(node.selectSingleNode("CONTROLLERID").getText());

        // A new properties object is made on every parse, even with no PROPERTIES element, so
        // getAssistCtrlProperties is non-null after parsing.
        m_assistCtrlProperties = new AssistCtrlProperties();
        if (node.selectSingleNode("PROPERTIES") != null) {
            Node sNode = node.selectSingleNode("PROPERTIES");
            m_assistCtrlProperties.parseXmlData(sNode, xmlParentFolderPath);
        }
    }
}
