/*
 * Holds one parsed UI book: its pages, a flat list of UI objects, groups built from those objects,
 * button-video objects, and the layout and scroll sizes and resource path. Each list is wrapped by
 * Collections.synchronizedList, and the lookups and bulk methods lock the list they walk, so a
 * walk does not overlap an add made through the wrapper. Objects are found by id in one of two
 * ways: a case-insensitive linear scan (groups, button videos, pages), or sorting the object list
 * in place and binary-searching it. The bulk methods walk the object list and act on each object
 * according to its runtime type: they create or destroy objects, stop video, close web views and
 * reset button state. The setters store the caller's list as given.
 */
package com.obterel.vk6000.Model.ObjectBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.obterel.vk6000.Module.ButtonStateMachine;

public class ObjectBook {
    private  String								resPath = "";
    private int 								layoutWidth = 0;
    private int 								layoutHeight = 0;
    private int 								condVersion = 0;
    private String 								viewerId = "";
    /**
     * Scroll bounds are copied into every UIStatic when createUIObjects runs, so set them before
     * calling it.
     */
    private int                                 scrollViewBoundWidth = 0;
    private int                                 scrollViewBoundHeight = 0;

    /**
     * Searched by page id in createUIObjectsByPage and destroyUIObjectsByPage, and scanned for the
     * start flag in getStartPage.
     */
    private List<UIPage> pageList = Collections.synchronizedList(new ArrayList<UIPage>());

    /**
     * Reordered in place by every call to lookupUIObject or lookupUIButtonVideo, so any later walk
     * sees the objects in sorted order.
     */
    private List<UIObject> objects = Collections.synchronizedList(new ArrayList<UIObject>());

    /**
     * Filled only by addToUIGroup, one group per distinct group id, with ids compared without
     * regard to case.
     */
    private List<UIGroup> groups = Collections.synchronizedList(new ArrayList<UIGroup>());

    private List<UIButtonVideo> btnVideoObjects = Collections.synchronizedList(new ArrayList<UIButtonVideo>());

    public ObjectBook(){

    }

    //setter and getter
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

    public int getLayoutHeight() {
		return layoutHeight;
	}

	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}

	public int getLayoutWidth() {
		return layoutWidth;
	}

	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}

    public List<UIPage> getPageList() {
        return pageList;
    }

    /**
     * Stores the caller's ArrayList itself; the synchronized blocks then lock on that list.
     */
    public void setPageList(ArrayList<UIPage> pageList) {
        this.pageList = pageList;
    }

	public int getCondVersion() {
		return condVersion;
	}

	/**
	 * @param condVersion the condVersion to set
	 */
	public void setCondVersion(int condVersion) {
		this.condVersion = condVersion;
	}

	public String getViewerId() {
		return viewerId;
	}
	/**
	 * @param viewerId the viewerId to set
	 */
	public void setViewerId(String viewerId) {
		this.viewerId = viewerId;
	}

    /**
     * Returns the first page whose properties have the start flag set, or null if no page has it
     * or the list is empty; each page must have non-null properties.
     */
    public UIPage getStartPage(){
        for(UIPage uiPage:pageList){
            if(uiPage.getPageProperties().isbStartPage()) {
                return uiPage;
            }
        }
        return null;
    }

    public List<UIButtonVideo> getBtnVideoObjects() {
        return btnVideoObjects;
    }

    /**
     * Replaces the list; addToBtnVideoObjects and lookupUIBtnVideo then lock and use the new one.
     */
    public void setBtnVideoGroup(List<UIButtonVideo> btnVideoObjects) {
        this.btnVideoObjects = btnVideoObjects;
    }

    public List<UIObject> getObjects() {
        return objects;
    }

    public List<UIGroup> getGroups() {
        return groups;
    }

    public void setObjects(ArrayList<UIObject> objects) {
        this.objects = objects;
    }

    public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public void addToBtnVideoObjects(UIButtonVideo uiObject){
       synchronized (btnVideoObjects) {
           btnVideoObjects.add(uiObject);
       }
    }

    /**
     * Linear scan with a case-insensitive match, so objId must be non-null; when two buttons share
     * an id (for example "V1" and "v1"), the first one added wins.
     */
    public UIButtonVideo lookupUIBtnVideo(String objId) {
        synchronized (btnVideoObjects) {
            for (UIButtonVideo button : btnVideoObjects) {
                if (objId.equalsIgnoreCase(button.getObjId()))
                    return button;
            }
            return null;
        }
    }

    /**
     * Finds or creates the group keyed by the object's group id, then adds the object to it.
     * Because the lookup ignores case, objects with group ids "G1" and "g1" end up in one group,
     * and that group keeps whichever spelling it was created with.
     */
    public UIGroup addToUIGroup(UIObject uiObject){
        UIGroup uiGroup=lookupUIGroup(uiObject.getGroupId());
        if(uiGroup==null){
            uiGroup= new UIGroup();
            uiGroup.setObjId(uiObject.getGroupId());
            synchronized (groups){
                groups.add(uiGroup);
            }
        }
        uiGroup.addObject(uiObject);
        return uiGroup;
    }

    /**
     * Returns the first group whose id matches without regard to case, or null; objId must be
     * non-null.
     */
    public UIGroup lookupUIGroup(String objId){
        synchronized (groups){
            for(UIGroup group:groups){
                if(objId.equalsIgnoreCase(group.getObjId()))
                    return group;
            }
            return null;
        }
    }

    /**
     * A probe object that carries only the id is compared against the sorted list, so the match
     * depends on how UIObject orders itself. The whole list is re-sorted on each call, in O(n log
     * n), before the binary search. A negative search index means the id is absent, and the method
     * returns null.
     */
    public UIObject lookupUIObject(String objId){
        UIObject object=new UIObject();
        synchronized (objects){
            object.setObjId(objId);
            Collections.sort(objects);
            int searchIndex = Collections.binarySearch(objects, object);
            if(searchIndex<0) {
                return null;
            }else{
                return objects.get(searchIndex);
            }
        }
    }

    /**
     * Unlike the other lookups, this one matches the id with case-sensitive equals, and it
     * considers only UIStatic objects whose dial info is non-null.
     */
    public UIStatic lookupDialUIStatic(String objId){
        synchronized (objects){
            for(UIObject uiObject:objects){
                if(uiObject instanceof UIStatic){
                    UIStatic staticMeter=(UIStatic) uiObject;
                    if((staticMeter.getDialInfo() != null) && staticMeter.getObjId().equals(objId))
                        return staticMeter;
                }
            }
            return null;
        }
    }

    /**
     * Same sort and binary search as lookupUIObject, but the result is cast, so a match that is
     * not a UIButtonVideo throws ClassCastException.
     */
    public UIButtonVideo lookupUIButtonVideo(String objId){
        UIObject object=new UIObject();
        synchronized (objects){
            object.setObjId(objId);
            Collections.sort(objects);
            int searchIndex = Collections.binarySearch(objects, object);
            if(searchIndex<0) {
                return null;
            }else{
                return (UIButtonVideo)objects.get(searchIndex);
            }
        }
    }

	/**
	 * Creates the objects of the first page whose id matches without regard to case; the break
	 * stops after one page, and an unknown id does nothing.
	 */
	public void createUIObjectsByPage(String uiPageId) {
        synchronized(pageList)
        {
            for(UIPage uiPage:pageList)
            {
                if(uiPage.getObjId().equalsIgnoreCase(uiPageId))
                {
                    uiPage.createObject();
                    break;
                }
            }
        }
    }

    /**
     * The scroll bounds are set on each UIStatic before its createObject runs, so they are in
     * place during creation.
     */
    public void createUIObjects() {
        synchronized (objects) {
            for (UIObject uiObject : objects) {
                if(uiObject instanceof UIStatic){
                    UIStatic staticObject=(UIStatic) uiObject;
                    staticObject.setScrollViewBoundWidth(getScrollViewBoundWidth());
                    staticObject.setScrollViewBoundHeight(getScrollViewBoundHeight());
                }
                uiObject.createObject();
            }
        }
    }

    /**
     * Mirrors createUIObjectsByPage: only the first matching page is destroyed, with immediate
     * passed through.
     */
    public void destroyUIObjectsByPage(String uiPageId,boolean immediate) {
        synchronized(pageList)
        {
            for(UIPage uiPage:pageList)
            {
                if(uiPage.getObjId().equalsIgnoreCase(uiPageId))
                {
                    uiPage.destroyObject(immediate);
                    break;
                }
            }
        }
    }

    /**
     * System.gc runs after the lock is released and only asks the VM to collect.
     */
    public void destroyUIObjects(boolean immediate) {
        synchronized (objects) {
            for (UIObject uiObject : objects) {
                uiObject.destroyObject(immediate);
            }
        }
        System.gc();
    }

    /**
     * Stops every UIVideo in the object list.
     */
    public void stopAllStreaming(){
        synchronized (objects) {
            for (UIObject object : objects) {
                if(object instanceof UIVideo){
                    UIVideo video=(UIVideo)object;
                    video.stop();
                }
            }
        }
    }
    /**
     * Stops the preview task of every UIIFrame.
     */
    public void stopVEPreviewTask(){
        synchronized (objects) {
            for (UIObject object : objects) {
                if(object instanceof  UIIFrame){
                    UIIFrame uiiFrame=(UIIFrame) object;
                    uiiFrame.stopVEPreviewTask();
                }
            }
        }
    }

    /**
     * Switches every UIButtonVideo to its offline image.
     */
    public void stopAllButtonVideo(){
        synchronized (objects) {
            for (UIObject object : objects) {
                if(object instanceof UIButtonVideo){
                    UIButtonVideo ui=(UIButtonVideo) object;
                    ui.setOfflineImage();
                }
            }
        }
    }

    /**
     * Each button is re-enabled with its enable count set to zero, and any state machine it has is
     * sent the error message to reset it. Each UIBar clears its own state. The two type checks are
     * separate ifs, not else-if, so an object matching both gets both resets.
     */
    public void resetButtonState(){
        synchronized (objects) {
            for (UIObject object : objects) {
                if(object instanceof UIButton){
                    UIButton ui=(UIButton) object;
                    ui.setEnable(true);
                    ui.setEnableCount(0);
                    if(ui.getStateMachine()!=null){
                        // reset message for the button state machine
                        ui.getStateMachine().sendMessage(ButtonStateMachine.MSG_ENCOUNTERERROR);
                    }
                }
                if(object instanceof UIBar){
                    UIBar ui=(UIBar) object;
                    ui.clearState();
                }
            }
        }
    }

	/**
	 * Prints only the page and object lists.
	 */
	public String toString() {
		return "ObjectBook{" +
				", pageList=" + pageList +
				", objList=" + objects +
				'}';
	}

    /**
     * Closes the web view of each UIWebComponent by reaching through its fields directly.
     */
    public void stopWebView(){
        synchronized (objects) {
            for (UIObject object : objects) {
                if(object instanceof UIWebComponent){
                    UIWebComponent ui=(UIWebComponent) object;
                    ui.webComponentUI.m_webView.close();
                }
            }
        }
    }

}
