package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Utils.XmlUtilityInterface;

import org.dom4j.Element;
import org.dom4j.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawable object of a viewer page: its id, parent, group, geometry and the views built for it.
 * Objects sort by id, so the object book can binary-search them.
 */
public class UIObject extends UIObjectBase implements Comparable<UIObject>, XmlUtilityInterface {
    private String parentId = "";
    private String groupId = "";
    private String sliderId = "";
    private String windowsName = "";
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private int style = 0;

    private View objView = null;
    protected List<View> objViewList = new ArrayList<View>();
    protected Bitmap bitmap = null;

    public UIObject() {
    }

    /**
     * Copies the id, placement and geometry; views and bitmaps are not copied.
     */
    public UIObject(UIObject src) {
        setObjId(src.getObjId());
        this.parentId = src.getParentId();
        this.groupId = src.getGroupId();
        this.sliderId = src.getSliderId();
        this.windowsName = src.getWindowsName();
        this.x = src.getX();
        this.y = src.getY();
        this.width = src.getWidth();
        this.height = src.getHeight();
        this.style = src.getStyle();
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSliderId() {
        return sliderId;
    }

    public void setSliderId(String sliderId) {
        this.sliderId = sliderId;
    }

    public String getWindowsName() {
        return windowsName;
    }

    public void setWindowsName(String windowsName) {
        this.windowsName = windowsName;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public View getObjView() {
        return objView;
    }

    public void setObjView(View objView) {
        this.objView = objView;
    }

    @Override
    public int compareTo(UIObject other) {
        // Ids compare as strings, so "10" sorts before "9"; ids of equal length keep numeric
        // order. A null id throws here.
        return getObjId().compareTo(other.getObjId());
    }

    /**
     * Builds the object's views; subclasses do the work.
     */
    public void createObject() {
    }

    /**
     * Afterwards the object holds no views. bFromActiveDestroy is passed on to recycleBitmap as
     * its release flag.
     */
    public void destroyObject(boolean bFromActiveDestroy) {
        recycleBitmap(bFromActiveDestroy);
        objViewList.clear();
        setObjView(null);
    }

    /**
     * Drops this object's bitmap. When asked to release it, a bitmap that the shared cache does not
     * hold is recycled at once; a cached one stays usable for the other views that show it.
     */
    public void recycleBitmap(boolean bRelease) {
        // snapshot() copies every cache entry, so each release walks the whole cache. A cached
        // bitmap must not be recycled while another view may still draw it.
        if (bRelease && bitmap != null && !bitmap.isRecycled()
                && !MainApplication.mLruCache.snapshot().containsValue(bitmap)) {
            bitmap.recycle();
        }
        // The reference is cleared even when the bitmap is not recycled, so a second call does
        // nothing.
        bitmap = null;
    }

    /**
     * Called with a command the controller sent for this object.
     */
    public void changeUIByCommand(String command, int condCount) {
    }

    public void receiveCgiError() {
    }

    public void receiveAllAck() {
    }

    /**
     * Reads the tags every object has. A bar keeps its geometry in the attributes of BARRECT.
     */
    @Override
    public void parseXmlData(Node node, String resPath) {
        // Values are trimmed before parseInt, so whitespace around a number is accepted;
        // non-numeric text throws NumberFormatException. Tags that are missing keep their current
        // values.
        if (node.selectSingleNode(ELEMENT_TAG_OBJID) != null)
            setObjId(node.selectSingleNode(ELEMENT_TAG_OBJID).getText());
        if (node.selectSingleNode(ELEMENT_TAG_PARENT) != null)
            this.parentId = node.selectSingleNode(ELEMENT_TAG_PARENT).getText();
        if (node.selectSingleNode(ELEMENT_TAG_WINDOWSNAME) != null)
            this.windowsName = node.selectSingleNode(ELEMENT_TAG_WINDOWSNAME).getText();
        if (node.selectSingleNode(ELEMENT_TAG_X) != null)
            this.x = Integer.parseInt(node.selectSingleNode(ELEMENT_TAG_X).getText().trim());
        if (node.selectSingleNode(ELEMENT_TAG_Y) != null)
            this.y = Integer.parseInt(node.selectSingleNode(ELEMENT_TAG_Y).getText().trim());
        if (node.selectSingleNode(ELEMENT_TAG_WIDTH) != null)
            this.width = Integer.parseInt(node.selectSingleNode(ELEMENT_TAG_WIDTH).getText().trim());
        if (node.selectSingleNode(ELEMENT_TAG_HEIGHT) != null)
            this.height = Integer.parseInt(node.selectSingleNode(ELEMENT_TAG_HEIGHT).getText().trim());
        if (node.selectSingleNode(ELEMENT_TAG_STYLE) != null)
            this.style = Integer.parseInt(node.selectSingleNode(ELEMENT_TAG_STYLE).getText().trim());

        // BARRECT is looked for directly, then under PROPERTIES. Its attributes override the X, Y,
        // WIDTH and HEIGHT tags read above, so this step must stay after them.
        Node barRect = node.selectSingleNode(ELEMENT_TAG_BARRECT);
        if (barRect == null)
            barRect = node.selectSingleNode(ELEMENT_TAG_PROPERTIES + "/" + ELEMENT_TAG_BARRECT);
        if (barRect != null) {
            // The selected node is taken to be an element. Attribute values are not trimmed before
            // parseInt.
            Element rect = (Element) barRect;
            if (rect.attributeValue(ELEMENT_BAR_X) != null)
                this.x = Integer.parseInt(rect.attributeValue(ELEMENT_BAR_X));
            if (rect.attributeValue(ELEMENT_BAR_Y) != null)
                this.y = Integer.parseInt(rect.attributeValue(ELEMENT_BAR_Y));
            if (rect.attributeValue(ELEMENT_BAR_W) != null)
                this.width = Integer.parseInt(rect.attributeValue(ELEMENT_BAR_W));
            if (rect.attributeValue(ELEMENT_BAR_H) != null)
                this.height = Integer.parseInt(rect.attributeValue(ELEMENT_BAR_H));
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return MainApplication.mLruCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key stays. A later decode of the same path is not
        // cached, and a null bitmap is never stored.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
            MainApplication.mLruCache.put(key, bitmap);
        }
    }

    /**
     * Decodes path at the view size, caches it under path and sets it as the view's background; a
     * file that can't be decoded leaves the view black.
     */
    public void loadBitmap(String path, View v, int width, int height) {
        bitmap = MainApplication.decodeSampledBitmapFromFile(path, width, height);
        // The path string is the cache key; a null path becomes the key "null".
        addBitmapToMemoryCache(String.valueOf(path), bitmap);

        if (bitmap != null)
            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
        else
            v.setBackgroundColor(Color.BLACK);
    }

    /**
     * Like loadBitmap, but an ImageView shows the bitmap as its image instead of its background.
     */
    public void loadBitmapOriginal(String path, View v, int width, int height) {
        bitmap = MainApplication.decodeSampledBitmapFromFile(path, width, height);
        addBitmapToMemoryCache(String.valueOf(path), bitmap);

        if (bitmap == null)
            v.setBackgroundColor(Color.BLACK);
        else if (v instanceof ImageView)
            ((ImageView) v).setImageBitmap(bitmap);
        else
            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), bitmap));
    }

    /**
     * Like loadBitmap, with the image drawn over black so transparent parts show black.
     */
    public void loadBitmapWithBlackBackground(String path, ImageView v, int width, int height) {
        bitmap = MainApplication.decodeSampledBitmapFromFile(path, width, height);
        addBitmapToMemoryCache(String.valueOf(path), bitmap);

        if (bitmap != null)
            v.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), FillBitmapBackground(bitmap)));
        else
            v.setBackgroundColor(Color.BLACK);
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of src and leaves src unchanged. Black is drawn
     * first so transparent pixels of src come out black.
     */
    public Bitmap FillBitmapBackground(Bitmap src) {
        Bitmap filled = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(filled);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(src, 0, 0, null);
        return filled;
    }
}
