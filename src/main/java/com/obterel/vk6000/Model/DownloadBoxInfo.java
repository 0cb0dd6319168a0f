/*
 * Pairs a box key with the viewer entries downloaded for that box and serializes them in its own
 * layout: an int version, then the key, then the list. Lookup by viewer path, removal and bulk add
 * all work directly on the held list.
 */
package com.obterel.vk6000.Model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * DESC: This model please call DownloadViewerBook class to get.
 *
 * The box info: boxKey and the ViewerInfo list of the box.
 *
 * @see com.obterel.vk6000.Model.DownloadViewerBook
 * @see com.obterel.vk6000.Model.ViewerInfo
 */
public class DownloadBoxInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Static fields are not written by default serialization, so writeObject writes this value as
     * the leading int and readObject reads it and discards it.
     */
    private static int version = 1;
    private String boxKey = "";
    private ArrayList<ViewerInfo> viewerInfos = new ArrayList<ViewerInfo>();

    public DownloadBoxInfo(String boxKey, ArrayList<ViewerInfo> viewerInfos) {
        this.boxKey = boxKey;
        this.viewerInfos = viewerInfos;
    }

    public String getBoxKey() {
        return boxKey;
    }

    public void setBoxKey(String boxKey) {
        this.boxKey = boxKey;
    }

    public ArrayList<ViewerInfo> getViewerInfos() {
        return viewerInfos;
    }

    /**
     * Returns the first viewer whose path equals viewerpath, or null if none does; viewerpath must
     * not be null, because equals is called on it.
     */
    public ViewerInfo getViewerinfo(String viewerpath) {
        ViewerInfo result = null;
        for (ViewerInfo viewerInfo : viewerInfos) {
            if (viewerpath.equals(viewerInfo.getViewerPath())) {
                result = viewerInfo;
                break;
            }
        }
        return result;
    }

    public void deleteViewerInfo(ViewerInfo viewerInfo) {
        viewerInfos.remove(viewerInfo);
    }

    public void setViewerInfos(ArrayList<ViewerInfo> viewerInfos) {
        this.viewerInfos = viewerInfos;
    }

    public void addViewerInfos(ArrayList<ViewerInfo> viewerInfos) {
        this.viewerInfos.addAll(viewerInfos);
    }

    @Override
    public String toString() {
        return "DownloadBoxInfo{" +
                "boxKey='" + boxKey + '\'' +
                ", viewerInfos=" + viewerInfos +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof DownloadBoxInfo))
            return false;

        DownloadBoxInfo box = (DownloadBoxInfo) o;
        // ArrayList equality compares the elements pairwise in order, so the same viewers in a
        // different order do not match.
        if (box != null && boxKey.equals(box.boxKey) && viewerInfos.equals(box.viewerInfos)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must read in the same order writeObject writes. Field initializers do not run on
     * deserialization, so both fields are set here.
     */
    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.readInt();
        this.boxKey = (String) input.readObject();
        this.viewerInfos = (ArrayList<ViewerInfo>) input.readObject();
    }

    private void writeObject(ObjectOutputStream output) throws IOException {
        output.writeInt(this.version);
        output.writeObject(this.boxKey);
        output.writeObject(this.viewerInfos);
    }


}
