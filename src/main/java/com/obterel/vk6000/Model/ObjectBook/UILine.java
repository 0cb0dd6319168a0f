/*
 * Draws a line as a CustomLine view running from the object's x,y to its width,height, which here
 * serve as the end point rather than a size. Every coordinate is multiplied by the global scale
 * ratio. The canvas size comes from scroll-view bounds that the hosting frame sets before
 * createObject. Under parents whose id starts with "f6", "f9" or "ef", the line is wrapped in a
 * RelativeLayout and gets no screen offset; under other parents the bare line is used and the
 * offset is added to both ends. parseXmlData supplies the LineProperties used for width, colour,
 * type and dash lengths.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.CustomLine;

import org.dom4j.Node;

public class UILine extends UIObject {

    private LineProperties lineProperties;
    View line = null;
    /**
     * Bounds in design units, set by UIIFrame from the subpage size and used as the size of the
     * line's layout params; they stay 0 unless set.
     */
    private int scrollViewBoundWidth=0;
    private int scrollViewBoundHeight=0;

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

    public LineProperties getLineProperties() {
        return lineProperties;
    }

    public void setLineProperties(LineProperties lineProperties) {
        this.lineProperties = lineProperties;
    }

    @Override
    public void createObject() {

        final RelativeLayout.LayoutParams linePrams;

        double scaleRatio = MainApplication.getScaleRatio();

        // Canvas size, e.g. bounds 800 x 600 at ratio 1.5 gives 1200 x 900.
        int scaledWidth = (int)(getScrollViewBoundWidth() * scaleRatio);
        int scaledHeight = (int)(getScrollViewBoundHeight() * scaleRatio);

        linePrams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);

        linePrams.leftMargin = 0;
        linePrams.topMargin = 0;

        Point offsetPoint = MainApplication.getOffsetXY();

        if (getParentId().startsWith("f6"))
        {

            // Both ends are scaled but not offset. For example, x,y 10,20 with width,height 110,20
            // at ratio 2 gives a horizontal line from 20,40 to 220,40.
            Point startingPoint=new Point((int)(getX() * scaleRatio),(int)(getY() * scaleRatio));
            Point endingPoint=new Point((int)(getWidth() * scaleRatio),(int)(getHeight() * scaleRatio));


            RelativeLayout relLayout = new RelativeLayout(MainApplication.getContext());
            RelativeLayout.LayoutParams rprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            rprams.leftMargin=0;
            rprams.topMargin=0;


            // Border width and dash lengths are scaled too, so thickness and dashes follow the
            // screen scale.
            line = new CustomLine(MainApplication.getContext(), null, startingPoint , endingPoint   , (float)(lineProperties.getBorder()*scaleRatio) , lineProperties.getBorderColor() , lineProperties.getBorderType() , (float)(lineProperties.getDotLineLength()*scaleRatio) , (float)(lineProperties.getDotSpaceLength()*scaleRatio));
            line.setLayoutParams(linePrams);
            relLayout.addView(line);
            setObjView(relLayout);
            return;
        }
        else if (getParentId().startsWith("f9"))
        {

            // Same construction as the "f6" branch, for parents starting with "f9".
            Point startingPoint=new Point((int)(getX() * scaleRatio),(int)(getY() * scaleRatio));
            Point endingPoint=new Point((int)(getWidth() * scaleRatio),(int)(getHeight() * scaleRatio));


            RelativeLayout relLayout = new RelativeLayout(MainApplication.getContext());
            RelativeLayout.LayoutParams rprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            rprams.topMargin = 0;
            rprams.leftMargin = 0;

            line = new CustomLine(MainApplication.getContext(), null, startingPoint , endingPoint   , (float)(lineProperties.getBorder()*scaleRatio) , lineProperties.getBorderColor() , lineProperties.getBorderType() , (float)(lineProperties.getDotLineLength()*scaleRatio) , (float)(lineProperties.getDotSpaceLength()*scaleRatio));

            line.setLayoutParams(linePrams);
            relLayout.addView(line);
            setObjView(relLayout);
            return;
        }
        else if (getParentId().startsWith("ef"))
        {

            // Same construction again, for parents starting with "ef".
            Point startingPoint=new Point((int)(getX() * scaleRatio),(int)(getY() * scaleRatio));
            Point endingPoint=new Point((int)(getWidth() * scaleRatio),(int)(getHeight() * scaleRatio));

            RelativeLayout relLayout = new RelativeLayout(MainApplication.getContext());
            RelativeLayout.LayoutParams rprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            rprams.topMargin = 0;
            rprams.leftMargin = 0;

            line = new CustomLine(MainApplication.getContext(), null, startingPoint , endingPoint   , (float)(lineProperties.getBorder()*scaleRatio) , lineProperties.getBorderColor() , lineProperties.getBorderType() , (float)(lineProperties.getDotLineLength()*scaleRatio) , (float)(lineProperties.getDotSpaceLength()*scaleRatio));

            line.setLayoutParams(linePrams);
            relLayout.addView(line);
            setObjView(relLayout);
            return;
        }
        else {
            linePrams.leftMargin = (int)(getX() * scaleRatio) + offsetPoint.x;
            linePrams.topMargin = (int)(getY()* scaleRatio) + offsetPoint.y;
        }

        // For other parents, both ends get the screen offset. linePrams is not set on this line,
        // so its canvas starts at the page's corner and the margins serve only as the start point.
        Point startingPoint=new Point(linePrams.leftMargin,linePrams.topMargin);
        // The end point gets the same offset, e.g. width 110 at ratio 2 with offset x 40 gives
        // 260.
        Point endingPoint=new Point((int)(getWidth() * scaleRatio)+offsetPoint.x,(int)(getHeight() * scaleRatio)+offsetPoint.y);
        line = new CustomLine(MainApplication.getContext(), null, startingPoint ,endingPoint , (float)(lineProperties.getBorder()*scaleRatio) , lineProperties.getBorderColor() , lineProperties.getBorderType() , (float)(lineProperties.getDotLineLength()*scaleRatio) , (float)(lineProperties.getDotSpaceLength()*scaleRatio));


        // Here the bare line is the object's view, with no wrapping layout.
        setObjView(line);
    }

    @Override
    public void destroyObject(boolean bFromActiveDestroy) {

        // The view reference is dropped before the base class's bitmap cleanup.
        if (getObjView() != null) {
            setObjView(null);
        }

        super.recycleBitmap(bFromActiveDestroy);
    }

    @Override
    public void parseXmlData(Node xmlNode, String returnString) {
        super.parseXmlData(xmlNode, returnString);

        // Created even without a PROPERTIES child, so createObject always has properties to read.
        lineProperties = new LineProperties();
        if (xmlNode.selectSingleNode("PROPERTIES") != null) {
            Node propertiesNode = xmlNode.selectSingleNode("PROPERTIES");
            lineProperties.parseXmlData(propertiesNode, returnString);
        }
    }
}
