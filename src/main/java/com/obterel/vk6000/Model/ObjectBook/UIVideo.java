/*
 * Builds a video tile from layout XML and shows it. parseXmlData reads the press and release
 * operations, the video properties and a controller id. createObject then picks a stream address
 * from the IP mapping table and the viewer's connect queue. It stacks a scaled background image
 * view under a VKTextureView inside a FrameLayout, which becomes the object's view. start, stop
 * and setTerminate forward to the texture view, and destroyObject stops it and releases bitmaps;
 * parseXmlData must run before createObject because assignVideoProperties dereferences
 * videoProperties.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.R;

import java.util.Queue;

import org.dom4j.Element;
import org.dom4j.Node;

public class UIVideo extends UIObject {

    private  OperationProperties pressProperty;

    private  OperationProperties releaseProperty;
    private   VideoProperties videoProperties;

    private int controllerId = 0;
    private VKTextureView textureView = null;
    private FrameLayout frameLayout = null;
    private ImageView bkView = null;
    /**
     * Stays empty when neither mapped address is in the connect queue, and is then handed to the
     * texture view as it is.
     */
    String streamIp = "";
    long createTime = 0;
    public  OperationProperties getPressProperty(){return pressProperty;}
    public void setPressProperty(OperationProperties val){pressProperty = val;}
    public  OperationProperties getReleaseProperty(){return releaseProperty;}
    public void setReleaseProperty(OperationProperties val){releaseProperty = val;}
    public VideoProperties getVideoProperties(){return videoProperties;}
    public void setVideoProperties(VideoProperties properties) {videoProperties = properties;}

    public int getControllerId(){return controllerId;}
    public void setControllerId(int controllerId){this.controllerId = controllerId;}

    @Override
    public void createObject() {

        super.createObject();

        //得到URL
        IpMappingRecord record = IpMappingTable.getInstance().getMappingRecord(controllerId);
        // The WAN check runs after the LAN check, so when both addresses are queued the WAN
        // address wins; a missing record only logs an error and leaves streamIp unchanged.
        if (record != null) {
            Queue<String> connectQ = ViewerActivity.getInstance().getConnectQ();
            if (connectQ.contains(record.getLanIp())) {
                streamIp = record.getLanIp();
            }
            if (connectQ.contains(record.getWanIp())) {
                streamIp = record.getWanIp();
            }
        } else {
            MainApplication.appendLogWithId(MainApplication.getContext().getString(R.string.IDALERT_ONVIF_PARAMETER_ERROR),"10001086");
        }

        // Must follow the address lookup because the texture view is built with streamIp, and must
        // precede the addView calls because it creates frameLayout, bkView and textureView, which
        // are null until then.
        assignVideoProperties();

        // FrameLayout draws children in the order they are added, so the background image sits
        // below the video surface.
        frameLayout.addView(bkView);
        frameLayout.addView(textureView);
        setObjView(frameLayout);
    }

    private void assignVideoProperties() {
        //得到按比例缩放后的长宽
        double ratio = MainApplication.getScaleRatio();
        // The design size is scaled and truncated by the int cast, e.g. width 201 at ratio 1.5
        // gives 301.5, stored as 301.
        int w = (int)(getWidth()  * ratio);
        int h = (int)(getHeight() * ratio);
        RelativeLayout.LayoutParams vkLayoutParams = new RelativeLayout.LayoutParams(w, h);
        Point offset = MainApplication.getOffsetXY();
        // Only parents whose id starts with "ff" get the global offset added, e.g. x 10, ratio 2,
        // offset.x 5 gives leftMargin 25 instead of 20.
        if(getParentId().startsWith("ff") && !getParentId().startsWith("ef")){
            vkLayoutParams.leftMargin = (int) (getX() * ratio) + offset.x;
            vkLayoutParams.topMargin = (int) (getY() * ratio) + offset.y;
        }
        else{
            vkLayoutParams.leftMargin = (int) (getX() * ratio);
            vkLayoutParams.topMargin = (int) (getY() * ratio);
        }
        bkView = new ImageView(MainApplication.getContext());
        bkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the background reconnect runs, a press shows a disconnect alert and
                // returns true to consume the event; otherwise the background is tinted dark gray
                // and false lets the event continue.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    if (ViewerActivity.getInstance() != null){
                        ViewerActivity viewerActivity = ViewerActivity.getInstance();
                        if (viewerActivity.isBgReconnecting()) {
                            viewerActivity.showAlert(viewerActivity.getResources().getString(R.string.IDS_INFORMATION), ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT), "", false);
                            return true;
                        }
                    }
                    ImageView bk = (ImageView) view;
                    Drawable background = bk.getBackground();
                    // in demo mode the image is set as foreground, so there may be no background
                    if (background != null) {
                        background.setColorFilter(MainApplication.getContext().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }
                    bk.invalidate();
                }
                return false;
            }
        });
        // Receives bkView and this object, so the image view has to exist before this call.
        textureView = new VKTextureView(MainApplication.getContext(), w, h,
                    streamIp, getObjId(), videoProperties.getDeviceInfo().getName(), bkView, this);

        textureView.setPadding(0,0, 0,0);

        frameLayout = new FrameLayout(MainApplication.getContext());
        frameLayout.setLayoutParams(vkLayoutParams);

        String path = getVideoProperties().getBackgroundImg();

        // Demo mode sets the asset bitmap as the image with CENTER_INSIDE; otherwise a cached
        // bitmap becomes the background, or loadBitmap is asked to fill bkView at the scaled size.
        if (MainApplication.isDemo()) {
            Bitmap bitmap = MainApplication.getBitmapFromAsset(path, w, h);
            BitmapDrawable bd = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
            bkView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            bkView.setImageDrawable(bd);
        } else {
            Bitmap bitmap = getBitmapFromMemCache(path);
            if (bitmap == null) {
                this.loadBitmap(path, bkView, w, h);
            } else {
                BitmapDrawable bd = new BitmapDrawable(MainApplication.getContext().getResources(), bitmap);
                bkView.setBackground(bd);
            }
        }

    }

    @Override
    public void destroyObject(boolean bClearMemory) {
        // Teardown of the texture view happens only while a view is attached, but bitmaps are
        // recycled in every case.
        if (getObjView() != null) {
            //回收每个元素的背景图
            textureView.setBackground(null);
            setObjView(null);
            textureView.stop();
        }
        super.recycleBitmap(bClearMemory);
    }

    public void stop() {
        if (textureView != null) {
            textureView.stop();
        }
    }

    public void start() {
        if (textureView != null) {
            textureView.start(bkView, true);
        }
    }

    /**
     * Writes the flag straight onto the texture view; it is ignored before createObject has run.
     */
    public void setTerminate(boolean bTerminate){
        if( textureView != null ){
            textureView.bTerminate = bTerminate;
        }
    }

    @Override
    public void parseXmlData(Node pNode,String fileName) {
        super.parseXmlData(pNode, fileName);
        Node element = pNode.selectSingleNode("OPERATION");
        if (element != null) {
            Element currentElement = (Element) element;
            // Each child whose text is "Press" or "Release" gets a new property object that is
            // handed the whole child list and index i to read from that position; a later
            // duplicate replaces an earlier one.
            for (int i = 0; i < currentElement.elements().size(); i++) {
                Element pCurrentElement = (Element) currentElement.elements().get(i);

                if (pCurrentElement.getText().compareTo("Press") == 0) {
                    pressProperty = new OperationProperties();
                    pressProperty.parseXmlData(currentElement.elements(), i, fileName);

                }
                if (pCurrentElement.getText().compareTo("Release") == 0) {
                    releaseProperty = new OperationProperties();
                    releaseProperty.parseXmlData(currentElement.elements(), i, fileName);
                }
            }
        }
        // Always created, even when there is no PROPERTIES node, in which case it keeps its
        // defaults.
        videoProperties = new VideoProperties();
        if (pNode.selectSingleNode("PROPERTIES") != null) {
            videoProperties.parseXmlData(pNode.selectSingleNode("PROPERTIES"),fileName);
        }
        if (pNode.selectSingleNode("CONTROLLERID") != null) {
            // Non-numeric text makes parseInt throw NumberFormatException; without the node the id
            // stays 0.
            controllerId = Integer.parseInt(pNode.selectSingleNode("CONTROLLERID").getText());
        }
    }
}
