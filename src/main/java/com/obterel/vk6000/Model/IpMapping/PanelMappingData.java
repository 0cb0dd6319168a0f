/*
 * Extends MappingData with a panel's model name, id and viewer. With no writeObject here, Java's
 * default serialization writes these three fields after MappingData's custom part.
 */
package com.obterel.vk6000.Model.IpMapping;

public class PanelMappingData extends MappingData {

    private String modelName;
    private String panelId;
    private String panelViewer;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getPanelId() {
        return panelId;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public String getPanelViewer() {
        return panelViewer;
    }

    public void setPanelViewer(String panelViewer) {
        this.panelViewer = panelViewer;
    }
}
