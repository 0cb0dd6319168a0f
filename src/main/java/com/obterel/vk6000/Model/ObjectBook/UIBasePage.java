/*
 * Represents a page that owns a nested ObjectBook of child objects, plus a memory usage text and
 * PageProperties read from XML. Teardown destroys the children before releasing the page's own
 * ImageView drawables and cached bitmaps.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.dom4j.Node;

public class UIBasePage extends UIObject {

    private String memorySize;
    private PageProperties pageProperties;
    private ObjectBook objectBook = new ObjectBook();

    public String getMemorySize() {
        return memorySize;
    }
    public void setMemorySize(String memorySize) {
        this.memorySize = memorySize;
    }

    public PageProperties getPageProperties() {
        return pageProperties;
    }
    public void setPageProperties(PageProperties pageProperties) {
        this.pageProperties = pageProperties;
    }

    public ObjectBook getObjectBook() {
        return objectBook;
    }

    public void setObjectBook(ObjectBook objectBook) {
        this.objectBook = objectBook;
    }

    @Override
    public void destroyObject(boolean forceToDestroy) {
        // Children are destroyed first, before the page view is cleared; when set, the object view
        // must be an ImageView for the cast below.
        getObjectBook().destroyUIObjects(forceToDestroy);

        if (getObjView()!=null)
        {
            ImageView imageView = (ImageView)getObjView();

            Drawable d = imageView.getBackground();
            if(d != null)
            {
                // Removing the callback keeps the background drawable from referring back to the
                // discarded view.
                d.setCallback(null);
            }
            imageView.setImageDrawable(null);
            setObjView(null);
        }
        super.recycleBitmap(forceToDestroy);
    }

    @Override
    public void parseXmlData(Node objNode, String conditions)
    {
        super.parseXmlData(objNode,conditions);

        // When MEMORYUSAGE is absent, memorySize keeps its earlier value, null by default.
        if(objNode.selectSingleNode("MEMORYUSAGE") != null)
        {
            this.memorySize = objNode.selectSingleNode("MEMORYUSAGE").getText();
        }

        // Created even without a PROPERTIES node, so getPageProperties returns an object after
        // parsing.
        this.pageProperties = new PageProperties();

        if(objNode.selectSingleNode("PROPERTIES") != null)
        {
            this.pageProperties.parseXmlData(objNode.selectSingleNode("PROPERTIES"),conditions);
        }
    }
}
