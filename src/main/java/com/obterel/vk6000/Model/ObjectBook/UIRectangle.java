/*
 * Builds the on-screen view for a rectangle object from its parsed XML description. parseXmlData
 * reads the common object fields and then a PROPERTIES node into a RectangleProperties.
 * createObject scales positions, border width, arc radius and dash lengths by the application
 * scale ratio and builds a CustomRectangle. It takes one of two layouts depending on the parent
 * id: a view placed with the screen offset, or a rectangle wrapped in a full-size container for
 * use inside a scroll view. destroyObject releases the view again.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.CustomRectangle;

import org.dom4j.Node;

public class UIRectangle extends UIObject {

    /**
     * The CustomRectangle from the latest createObject call; in the scroll-child branch it sits
     * inside a container, so it is not the view returned by getObjView.
     */
    View frame = null;

    /**
     * Unscaled bounds of the enclosing scroll view; UIScrollView sets them before parsing,
     * otherwise they stay 0, and createObject sizes the rectangle's layout params from them.
     */
    private int scrollViewBoundWidth = 0;
    private int scrollViewBoundHeight = 0;

    public int getScrollViewBoundWidth() {
        return scrollViewBoundWidth;
    }

    public void setScrollViewBoundWidth(int scrollViewBoundWidth) {
        this.scrollViewBoundWidth = scrollViewBoundWidth;
    }

    public int getScrollViewBoundHeight() {
        return scrollViewBoundHeight;
    }

    public void setScrollViewBoundHeight(int scrollViewBoundHeight) {
        this.scrollViewBoundHeight = scrollViewBoundHeight;
    }

    /**
     * Null until parseXmlData runs; createObject dereferences it, so parsing must come first.
     */
    private RectangleProperties rectangleProperties;

    public RectangleProperties getRectangleProperties() {
        return rectangleProperties;
    }

    public void setRectangleProperties(RectangleProperties rectangleProperties) {
        this.rectangleProperties = rectangleProperties;
    }


    /**
     * Draw a rectangle
     */
    @Override
    public void createObject() {
        // Every length below is multiplied by this ratio to turn design units into pixels.
        double scaleRatio = MainApplication.getScaleRatio();
        int scaledWidth;
        int scaledHeight;

        scaledWidth = (int)(this.getScrollViewBoundWidth()*scaleRatio);
        scaledHeight = (int)(this.getScrollViewBoundHeight()*scaleRatio);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        android.graphics.Point offsetXY = MainApplication.getOffsetXY();
        params.leftMargin = 0;
        params.topMargin = 0;

        int scaledX, scaledY;
        int scaledEndX, scaledEndY;

        Point startPoint;
        Point endPoint;
        float borderWidth;
        int arcRadius;

        borderWidth = (float) (rectangleProperties.getBorder() * scaleRatio);
        // Border width and arc radius are scaled here, while the border inset below is applied in
        // unscaled units before scaling.
        arcRadius = (int)(rectangleProperties.getArcOffset()*scaleRatio);

        // Parents whose id starts with one of these three prefixes get relative coordinates inside
        // a container; any other parent gets absolute coordinates shifted by the screen offset.
        if(!this.getParentId().startsWith("f6") &&
                !this.getParentId().startsWith("f9") &&
                !this.getParentId().startsWith("ef")) {
            // Inset by half the border only when a border is drawn
            int borderOffset = 0;
            if (rectangleProperties.isDrawBorderColor()) {
                borderOffset = (int) rectangleProperties.getBorder() / 2;
            }
            // Example: x=10, width=100, border=4 drawn, ratio 1.5, offset (20,30) gives start x
            // (int)(12*1.5)+20=38 and end x (int)(108*1.5)+20=182.
            scaledX = this.getX() + borderOffset;
            scaledY = this.getY() + borderOffset;
            scaledEndX = this.getX() + this.getWidth() - borderOffset;
            scaledEndY = this.getY() + this.getHeight() - borderOffset;

            startPoint = new Point((int)(scaledX*scaleRatio) + offsetXY.x, (int)(scaledY*scaleRatio) + offsetXY.y);
            endPoint = new Point((int)(scaledEndX*scaleRatio) + offsetXY.x, (int)(scaledEndY*scaleRatio) + offsetXY.y);
            frame = new CustomRectangle(MainApplication.getContext(), null, rectangleProperties.getBgColor(), startPoint, endPoint,
                    borderWidth, arcRadius, rectangleProperties.getBorderColor(), rectangleProperties.getBorderType(),
                    (float)(rectangleProperties.getDotLineLength()*scaleRatio), (float)(rectangleProperties.getDotSpaceLength()*scaleRatio),
                    rectangleProperties.isDrawBkColor(), rectangleProperties.isDrawBorderColor(),
                    rectangleProperties.getAlphaValue());

            // Here the rectangle itself is the object's view, with no wrapping container.
            this.setObjView(frame);
        }else {//scrollview children
            int borderOffset;
            // The half-border inset is applied here whether or not a border is drawn; the cast
            // binds before the division, so a border of 5 gives an inset of 2.
            borderOffset = this.getX() + (int) rectangleProperties.getBorder() / 2;
            scaledX = borderOffset;
            borderOffset = this.getY() + (int) rectangleProperties.getBorder() / 2;
            scaledY = borderOffset;
            borderOffset = this.getX() + this.getWidth() - (int) rectangleProperties.getBorder() / 2;
            scaledEndX = borderOffset;
            borderOffset = this.getY() + this.getHeight() - (int) rectangleProperties.getBorder() / 2;
            scaledEndY = borderOffset;

            // No screen offset is added, because these points are relative to the scroll content.
            startPoint = new Point((int)(scaledX*scaleRatio), (int)(scaledY*scaleRatio));
            endPoint = new Point((int)(scaledEndX*scaleRatio), (int)(scaledEndY*scaleRatio));

            // The container fills its parent, and the rectangle inside it gets the size of the
            // scaled scroll-view bounds.
            RelativeLayout scrollViewChildContainer = new RelativeLayout(MainApplication.getContext());
            RelativeLayout.LayoutParams scrollViewChildParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            scrollViewChildParams.leftMargin = 0;
            scrollViewChildParams.topMargin = 0;
            scrollViewChildContainer.setLayoutParams(scrollViewChildParams);
            frame = new CustomRectangle(MainApplication.getContext(), null, rectangleProperties.getBgColor(), startPoint, endPoint,
                    borderWidth, arcRadius, rectangleProperties.getBorderColor(), rectangleProperties.getBorderType(),
                    (float) (rectangleProperties.getDotLineLength() * scaleRatio), (float) (rectangleProperties.getDotSpaceLength() * scaleRatio),
                    rectangleProperties.isDrawBkColor(), rectangleProperties.isDrawBorderColor(),
                    rectangleProperties.getAlphaValue());
            frame.setLayoutParams(params);
            scrollViewChildContainer.addView(frame);
            this.setObjView(scrollViewChildContainer);
        }
    }

    @Override
    public void destroyObject(boolean isCleanMem) {
        // Only the view reference is cleared; the bitmap cleanup is left to the base class.
        if(this.getObjView() != null){
            this.setObjView(null);
        }
        super.recycleBitmap(isCleanMem);
    }

    /**
     * Parse the data like boundary, location etc
     * @param objNode
     */
    @Override
    public void parseXmlData(Node objNode, String screenId) {
        // The base parse runs first to fill in the id, position and size that createObject reads.
        super.parseXmlData(objNode, screenId);

        // A fresh properties object is made on every parse, so a missing PROPERTIES node leaves
        // its defaults in place.
        rectangleProperties = new RectangleProperties();

        if(objNode.selectSingleNode("PROPERTIES") != null)
            rectangleProperties.parseXmlData(objNode.selectSingleNode("PROPERTIES"), screenId);
    }
}
