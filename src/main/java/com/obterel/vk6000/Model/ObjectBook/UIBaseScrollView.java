/*
 * Holds ScrollViewProperties parsed from an object's PROPERTIES node. On teardown it detaches the
 * scroll view's background callback, drops the view reference and recycles cached bitmaps.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.drawable.Drawable;

import com.obterel.vk6000.Model.ObjectBook.View.TwoWayNestedScrollView;

import org.dom4j.Node;

/**
 * Base for scroll view objects; subclasses create twoWayScrollView and this class releases it.
 */
public class UIBaseScrollView extends UIObject{

    protected ScrollViewProperties scrollViewProperties;


    public ScrollViewProperties getScrollViewProperties() {
        return scrollViewProperties;
    }
    public void setScrollViewProperties(ScrollViewProperties scrollViewProperties) {
        this.scrollViewProperties = scrollViewProperties;
    }

    @Override
    public String toString() {
        return "UIScrollView{" +
                "scrollViewProperties=" + scrollViewProperties +
                '}';
    }

    protected TwoWayNestedScrollView twoWayScrollView;
    @Override
    public void destroyObject(boolean forceToDestroy) {
        // The scroll view is released only while an object view is set; bitmaps are recycled in
        // either case.
        if (getObjView()!=null)
        {
            if (twoWayScrollView!=null)
            {
                Drawable d = twoWayScrollView.getBackground();
                if(d != null)
                {
                    // Clearing the callback keeps the background drawable from referring back to
                    // the scroll view being dropped.
                    d.setCallback(null);
                }
                twoWayScrollView.setBackground(d);
                twoWayScrollView = null;
            }
        }
        super.recycleBitmap(forceToDestroy);
    }

    @Override
    public void parseXmlData(Node objNode, String conditions)
    {
        super.parseXmlData(objNode,conditions);

        // Each parse replaces any earlier properties object, which is filled only when PROPERTIES
        // exists.
        this.scrollViewProperties = new ScrollViewProperties();
        if(objNode.selectSingleNode("PROPERTIES") != null)
        {
            this.scrollViewProperties.parseXmlData(objNode.selectSingleNode("PROPERTIES"),conditions);
        }
    }
}
