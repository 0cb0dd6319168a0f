/*
 * Builds a two-way scrolling view whose content is a set of child UI objects parsed from an
 * OBJLIST node. parseXmlData creates a child object for each recognized element name, marks this
 * scroll view as its parent and stores it in a private ObjectBook. createObject then creates the
 * scroll view, sizes a content container to cover both the visible area and the scroll bounds, and
 * sets its background image. It then has the ObjectBook build the children and adds their views to
 * the container. destroyObject tears the children down before the base class does.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.RelativeLayout;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.View.TwoWayNestedScrollView;

import org.dom4j.Element;
import org.dom4j.Node;

public class UIScrollView extends UIBaseScrollView {

    /**
     * Holds the children parsed from OBJLIST; it is filled in parseXmlData, built in createObject
     * and destroyed in destroyObject.
     */
    protected ObjectBook objectBook = new ObjectBook();   // Scroll view's object book

    public ObjectBook getObjectBook() {
        return objectBook;
    }
    public void setObjectBook(ObjectBook objectBook) {
        this.objectBook = objectBook;
    }

    /**
     * Create the scroll view object
     */
    @Override
    public void createObject() {

        // The base class runs first, before the scroll view and its content are created here.
        super.createObject();

        // A new scroll view replaces any earlier one on each call and becomes this object's view.
        twoWayScrollView = new TwoWayNestedScrollView(MainApplication.getContext());
        this.setObjView(twoWayScrollView);

        RelativeLayout scrollViewChildContainer = new RelativeLayout(MainApplication.getContext());

        double scaleRatio = MainApplication.getScaleRatio();
        int scaledWidth = (int) (this.getWidth() * scaleRatio);
        int scaledHeight = (int) (this.getHeight() * scaleRatio);
        int scaledBoundWidth = (int) (scrollViewProperties.getBoundWidth() * scaleRatio);
        int scaledBoundHeight = (int) (scrollViewProperties.getBoundHeight() * scaleRatio);

        // The container is at least as large as the visible scroll view
        int containerWidth = scaledBoundWidth < scaledWidth ? scaledWidth : scaledBoundWidth;
        // Example: width 200 and bound width 150 at ratio 2 give 400 and 300, so the container is
        // 400 wide.
        int containerHeight = scaledBoundHeight < scaledHeight ? scaledHeight : scaledBoundHeight;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerWidth, containerHeight);
        android.graphics.Point offsetXY = MainApplication.getOffsetXY();
        params.leftMargin = 0;
        params.topMargin = 0;
        scrollViewChildContainer.setLayoutParams(params);

        String bgImgName = scrollViewProperties.getBackgroundImg();
        // In demo mode the background comes from assets; otherwise it comes from the memory cache,
        // or through loadBitmap with the container as its target.
        if(MainApplication.isDemo()){
            // The image is requested at the scaled bound size, which can be smaller than the
            // container.
            Bitmap bitmap = MainApplication.getBitmapFromAsset(bgImgName, scaledBoundWidth, scaledBoundHeight);
            scrollViewChildContainer.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
        }else{
            Bitmap bitmap = getBitmapFromMemCache(bgImgName);
            if (bitmap == null) {
                // The requested size is the scaled bound, matching the container.
                loadBitmap(bgImgName, scrollViewChildContainer, scaledBoundWidth, scaledBoundHeight);
            } else {
                scrollViewChildContainer.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
            }
        }

        RelativeLayout.LayoutParams scaledViewParam = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        Log.d("VK", "Scroll View scaledWidth:" + scaledWidth +", scaledHeight: " + scaledHeight);

        // Only a parent whose id starts with "ff" gets the screen offset added; any other parent
        // gets margins relative to that parent.
        if(this.getParentId().startsWith("ff") && !this.getParentId().startsWith("ef") ){
            scaledViewParam.leftMargin = (int) (this.getX() * scaleRatio) + offsetXY.x;
            scaledViewParam.topMargin = (int) (this.getY() * scaleRatio) + offsetXY.y;
        }else {
            scaledViewParam.leftMargin = (int) (this.getX() * scaleRatio);
            scaledViewParam.topMargin = (int) (this.getY() * scaleRatio);
        }

        Log.d("VK", "Scroll View Left:" + scaledViewParam.leftMargin +", Right: " + scaledViewParam.topMargin);
        twoWayScrollView.setLayoutParams(scaledViewParam);

        // Unscaled bounds are passed on, and then the ObjectBook creates its children.
        objectBook.setScrollViewBoundWidth(scrollViewProperties.getBoundWidth());
        objectBook.setScrollViewBoundHeight(scrollViewProperties.getBoundHeight());
        objectBook.createUIObjects();

        // Children are added in list order, so a later child draws above an earlier one.
        for(UIObject uiObject : objectBook.getObjects())
            scrollViewChildContainer.addView(uiObject.getObjView());

        twoWayScrollView.addView(scrollViewChildContainer);
    }

    @Override
    public void destroyObject(boolean isCleanMem) {
        // Children are destroyed before the base class cleans up this object.
        objectBook.destroyUIObjects(isCleanMem);
        super.destroyObject(isCleanMem);
    }

    /**
     * Parse the XML data
     * @param objNode
     */
    @Override
    public void parseXmlData(Node objNode, String screenId) {
        super.parseXmlData(objNode, screenId);

        Element objListNode = (Element)objNode.selectSingleNode("OBJLIST");
        UIObject uiObject = null;

        // Each child element is handled in document order, so the list order matches the order in
        // the XML.
        for(int i=0; i<objListNode.elements().size(); ++i) {
            Element element = (Element)objListNode.elements().get(i);

            // Elements whose getData returns null are skipped.
            if(element.getData() == null)
                continue;

            String value = element.getStringValue();
            String objType = element.getName();

            // Element names not listed here are ignored, and each child gets this object's id as
            // parent only after its own parse returns.
            switch (objType){
                case "NEWBAR":
                     uiObject = new UIBar();
                     uiObject.parseXmlData(element, screenId);
                     uiObject.setParentId(this.getObjId());  // Set parent ID
                     objectBook.getObjects().add(uiObject);
                     break;
                case "LINE":
                     uiObject = new UILine();
                    ((UILine)uiObject).setScrollViewBoundWidth(this.getScrollViewProperties().getBoundWidth());
                    ((UILine)uiObject).setScrollViewBoundHeight(this.getScrollViewProperties().getBoundHeight());

                     uiObject.parseXmlData(element, screenId);
                     uiObject.setParentId(this.getObjId());  // Set parent ID
                     objectBook.getObjects().add(uiObject);
                     break;
                case "STATIC":
                     uiObject = new UIStatic();
                     uiObject.parseXmlData(element, screenId);
                     uiObject.setParentId(this.getObjId());  // Set parent ID
                     objectBook.getObjects().add(uiObject);
                     break;
                case "IMAGE":
                     uiObject = new UIImage();
                     uiObject.parseXmlData(element, screenId);
                     uiObject.setParentId(this.getObjId());  // Set parent ID
                     objectBook.getObjects().add(uiObject);
                     break;
                case "PROGRESS":
                     uiObject = new UIProgress();
                     uiObject.parseXmlData(element, screenId);
                     uiObject.setParentId(this.getObjId());  // Set parent ID
                     objectBook.getObjects().add(uiObject);
                     break;
                case "BUTTON":
                     uiObject = new UIButton();
                     uiObject.parseXmlData(element, screenId);

                     // The parsed button may be swapped for a long-press wrapper before it is
                     // stored.
                     uiObject = createButtonByMode((UIButton)uiObject);
                     uiObject.setParentId(this.getObjId());  // Set parent ID
                     objectBook.getObjects().add(uiObject);

                     // Buttons whose group id is not "00000000" are also registered as part of a
                     // UI group in the ObjectBook.
                     if(!((UIButton)uiObject).getGroupId().equalsIgnoreCase("00000000"))
                         objectBook.addToUIGroup((UIButton)uiObject);
                     break;
                case "RECTANGLE":
                    uiObject = new UIRectangle();

                    ((UIRectangle)uiObject).setScrollViewBoundWidth(getScrollViewProperties().getBoundWidth());
                    ((UIRectangle)uiObject).setScrollViewBoundHeight(getScrollViewProperties().getBoundHeight());

                    uiObject.parseXmlData(element, screenId);
                    uiObject.setParentId(this.getObjId());  // Set parent ID
                    objectBook.getObjects().add(uiObject);
                    break;
            }
        }
    }

    /**
     * Modes "00000003" and "00000004" (case-insensitive) return a UILongPressButton built from the
     * given button; any other mode returns the same instance.
     */
    public UIButton createButtonByMode(UIButton button){

        String modeStyle = button.getButtonProperties().getMode();
        if(modeStyle.equalsIgnoreCase("00000003") || modeStyle.equalsIgnoreCase("00000004")) {
            UILongPressButton longPressButton = new UILongPressButton(button);
            return longPressButton;
        }

        return button;
    }

}
