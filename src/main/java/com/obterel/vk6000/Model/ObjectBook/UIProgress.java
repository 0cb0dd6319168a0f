/*
 * Builds a progress indicator from ProgressProperties read out of the node's PROPERTIES child.
 * Type 1 yields a circular bar and type 2 a horizontal one, each given the configured duration and
 * min/max colours. The view is sized by the global scale ratio and placed 10 pixels up and left of
 * its scaled position. parseXmlData or setProgressProperties has to run before createObject, which
 * reads progressProperties without a null check.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.widget.RelativeLayout;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.CircleProgressBar;
import com.obterel.vk6000.Model.ObjectBook.View.HorizontalProgressBar;
import com.obterel.vk6000.Model.ObjectBook.View.ProgressBarShape;

import org.dom4j.Node;

public class UIProgress extends UIObject {
    private ProgressProperties progressProperties;
    /**
     * Holds the same object as the view set through setObjView; both references are cleared
     * together in destroyObject.
     */
    ProgressBarShape progressBar = null;

    @Override
    public void createObject() {
        // Only types 1 and 2 create a bar; for any other type progressBar stays null.
        if(progressProperties.getProgressType() == 1)
            progressBar = new CircleProgressBar(MainApplication.getContext(), null, progressProperties.getProgressDuration(), progressProperties.getMinColor(), progressProperties.getMaxColor());
        else if(progressProperties.getProgressType() == 2)
            progressBar = new HorizontalProgressBar(MainApplication.getContext(), null, progressProperties.getProgressDuration(), progressProperties.getMinColor(), progressProperties.getMaxColor());

        setObjView(progressBar);

        double scaleRatio = MainApplication.getScaleRatio();
        int layoutParam_Width =  (int) (getWidth() * scaleRatio);
        int layoutParam_Height =  (int) (getHeight() * scaleRatio);
       RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(layoutParam_Width, layoutParam_Height);
        // Unlike the page view, no global offset is added here. For example, x=40 at ratio 2.0
        // gives a left margin of 80 - 10 = 70.
        int leftMargin  = (int) (getX() * scaleRatio) - 10;
        int topMargin   = (int) (getY() * scaleRatio) - 10;
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;
        progressBar.setLayoutParams(param);
    }

    public ProgressBarShape getProgressBar(){
        return progressBar;
    }

    public ProgressProperties getProgressProperties() {
        return progressProperties;
    }

    public void setProgressProperties(ProgressProperties progressProperties) {
        this.progressProperties = progressProperties;
    }

    @Override
    public String toString() {
        return "UIProgress{" +
                "progressProperties=" + progressProperties +
                '}';
    }

    @Override
    public void destroyObject(boolean changePage)
    {
        // The view and bar references are dropped only when a view exists, but bitmaps are
        // recycled in every case.
        if(this.getObjView() != null){
            this.setObjView(null);
            progressBar = null;
        }

        super.recycleBitmap(changePage);
    }

    @Override
    public void parseXmlData(Node node, String pageID) {
        super.parseXmlData(node, pageID);
        // Each parse starts from fresh properties, so a node without PROPERTIES leaves the
        // defaults in place.
        progressProperties = new ProgressProperties();
       if(node.selectSingleNode("PROPERTIES") != null)
            progressProperties.parseXmlData(node.selectSingleNode("PROPERTIES"), pageID);
    }

}
