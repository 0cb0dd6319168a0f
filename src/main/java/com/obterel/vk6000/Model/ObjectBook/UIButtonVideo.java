/*
 * Represents a video tile on a panel that shows a live preview frame for a transmitter or receiver
 * device, with a small online/offline badge in its corner. The constructor copies video and
 * press/release settings from a UIVideo, and parseXmlData can refill the video settings.
 * createObject builds a FrameLayout holding a black, non-clickable Button and the status
 * ImageView, and puts the touch, click and drag listeners on the frame. Preview updates go through
 * handleTxButtonVideoImage or handleRxButtonVideoImage, which call setPreviewImage or
 * setBlackImage, while checkOnlineOffline switches the badge from device list status. The bOnline
 * flag and sourceImage record the last state applied.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Model.VEPreview.VEDeviceDataModel;
import com.obterel.vk6000.Model.VEPreview.VEDeviceListDataModel;
import com.obterel.vk6000.Model.VEPreview.VEUpdateImageModel;
import com.obterel.vk6000.Module.VKButtonOnClickListener;
import com.obterel.vk6000.Module.VKButtonVideoOnDragListener;
import com.obterel.vk6000.Module.VKButtonVideoOnTouchListener;
import com.obterel.vk6000.R;

import org.dom4j.Node;

public class UIButtonVideo extends UIButton {

    private VideoProperties videoProperties;
    private ImageView statusView;
    private int controllerId = 0;
    private FrameLayout frameLayout = null;
    /**
     * Last bitmap passed to setPreviewImage; null until the first preview frame arrives.
     */
    private Bitmap sourceImage = null;

    /**
     * Set true by setOnlineImage, and so by every preview frame, and set false by setOfflineImage.
     */
    private boolean bOnline = false;
    /**
     * When non-null at the time createObject runs, the tile is drawn grey with this drawable as
     * the frame's foreground; setting it later does not redraw a view that already exists.
     */
    Drawable lockImage = null;

    public Drawable getLockImage(){
        return lockImage;
    }

    public void setLockImage(Drawable lockImage){
        this.lockImage = lockImage;
    }

    public boolean isOnline() {
        return bOnline;
    }

    public void setbOnline(boolean bOnline) {
        this.bOnline = bOnline;
    }

    public Bitmap getSourceImage() {
        return sourceImage;
    }

    public void setSourceImage(Bitmap sourceImage) {
        this.sourceImage = sourceImage;
    }

    public ImageView getStatusView() {
        return statusView;
    }

    public void setControllerId(int controllerId) {
        this.controllerId = controllerId;
    }

    public VideoProperties getVideoProperties() {
        return videoProperties;
    }

    public void setVideoProperties(VideoProperties videoProperties) {
        this.videoProperties = videoProperties;
    }




    VKButtonVideoOnDragListener onDragListener;

    public static final String SUPPORT_DRAG_TRUE   = "1";
    public static final String SUPPORT_DRAG_FALSE  = "0";


    /**
     * Copies the video properties reference and both press and release operations from the given
     * UIVideo, then gives the button fresh ButtonProperties carrying a fixed mode string.
     */
    public UIButtonVideo(UIVideo uiVideo){

        super(uiVideo);

        this.videoProperties =  uiVideo.getVideoProperties();

        this.setPressProperty(uiVideo.getPressProperty());

        this.setReleaseProperty(uiVideo.getReleaseProperty());

        ButtonProperties b = new ButtonProperties();

        b.setMode("0000000e");

        this.setButtonProperties(b);
    }



    @Override
    public void createObject() {
        super.button = new Button(MainApplication.getContext());

        // Size and position from the layout data are multiplied by the global scale ratio, and the
        // int cast drops fractions; for example width 200 at ratio 1.5 gives 300 pixels, and at
        // ratio 1.333 it gives 266.
        double ratio = MainApplication.getScaleRatio();

        int w = (int)(getWidth() * ratio);

        int h = (int)(getHeight() * ratio);


        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);

        Point dialogOffsetXY = MainApplication.getOffsetXY();


        // Only parent ids starting with "ff" add the dialog offset to the scaled position; every
        // other parent id, including the f6 and f9 cases, uses the scaled position alone.
        if (getParentId().startsWith("ff")) {

            p.leftMargin = (int)(getX() * ratio) + dialogOffsetXY.x;

            p.topMargin = (int)(getY() * ratio) + dialogOffsetXY.y;
        }
        else if (getParentId().startsWith("f6")) {

            p.leftMargin = (int)(getX() * ratio);

            p.topMargin = (int)(getY() * ratio);
        }
        else if (getParentId().startsWith("f9") && getSliderId()=="") {

            p.leftMargin = (int)(getX() * ratio);

            p.topMargin = (int)(getY() * ratio);
        }
        else {

            p.leftMargin = (int)(getX() * ratio);

            p.topMargin = (int)(getY() * ratio);
        }

        super.button.setPadding(0,0,0,0);


        // The button fills the frame from its origin, while p, which carries the real position,
        // goes on the frame instead.
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(w, h);

        p2.leftMargin = 0;
        p2.topMargin = 0;

        super.button.setLayoutParams(p2);


        super.button.setStateListAnimator(null);

        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass only reads the drawable's bounds into outWidth and outHeight without
        // allocating pixels; those sizes are then passed as the requested size for the sampled
        // decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(MainApplication.getContext().getResources(), R.drawable.ke_offline, options);

        Bitmap bm =  MainApplication.decodeSampledBitmapFromResource(MainApplication.getContext().getResources(), R.drawable.ke_offline, options.outWidth, options.outHeight);
        Drawable drawable = new BitmapDrawable(MainApplication.getContext().getResources() ,bm);


        super.button.setBackgroundColor(Color.BLACK);


        statusView = new ImageView(MainApplication.getContext());

        // The badge is sized from the decoded bounds of the offline drawable and inset 15 pixels
        // from the top-left corner, so every new tile starts with the offline badge.
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        p3.height = options.outWidth;

        p3.width = options.outHeight;

        p3.leftMargin = 15;

        p3.topMargin = 15;

        statusView.setBackground(drawable);

        statusView.setLayoutParams(p3);

        frameLayout = new FrameLayout(MainApplication.getContext());

        frameLayout.setLayoutParams(p);

        frameLayout.setBackgroundColor(Color.BLACK);

        frameLayout.addView(super.button);

        frameLayout.addView(statusView);

        // The button and badge take no clicks or focus, so touch, click and drag events all reach
        // the frame's listeners.
        super.button.setClickable(false);

        super.button.setFocusable(false);

        super.button.setFocusableInTouchMode(false);


        statusView.setClickable(false);

        statusView.setFocusable(false);

        statusView.setFocusableInTouchMode(false);


        frameLayout.setClickable(true);

        frameLayout.setFocusable(true);


        onTouchListener = new VKButtonVideoOnTouchListener(this);

        onClickListener = new VKButtonOnClickListener(this);

        frameLayout.setOnTouchListener(onTouchListener);

        frameLayout.setOnClickListener(onClickListener);

        onDragListener = new VKButtonVideoOnDragListener(this);

        frameLayout.setOnDragListener(onDragListener);


        // A locked tile replaces the black backgrounds with grey and draws the lock drawable over
        // everything, including any preview frame later set on the button.
        if (lockImage != null){

            ColorDrawable cd = new ColorDrawable(0xFF505050);
            statusView.setBackgroundColor(0xFF505050);
            super.button.setBackground(cd);
            frameLayout.setForeground(lockImage);
        }

        // Registers the frame, not the inner button, as this object's view.
        setObjView(frameLayout);
    }

    @Override
    public void destroyObject(boolean bDestroyImage) {

        super.recycleBitmap(bDestroyImage);
    }



    @Override
    public void updateContent(ProtocolInfo protocolInfo) {

        super.updateContent(protocolInfo);
     }

    /**
     * Applies a preview frame to a transmitter tile. The update must come from the device named in
     * this tile's device info, compared without regard to case. The image is used only when the
     * update device's channel id, turned into a string, equals this tile's VE channel id and that
     * device's status is 2. For example, channel id 4 matches "4" but not "04". In every other
     * case the tile keeps its current picture.
     */
    public void handleTxButtonVideoImage(VEUpdateImageModel imageModel){


        //check the device is in the same group
        if (imageModel.getmUpdateFromDev().compareToIgnoreCase(this.getVideoProperties().getDeviceInfo().getName()) != 0)
            return;


       if (this.getVideoProperties().getDeviceInfo().getVeChannelId().compareToIgnoreCase(String.valueOf(imageModel.getmDevice().getM_channelId())) == 0 && imageModel.getmDevice().getM_status() == 2) {
           //hit
           Log.e("handleTx",this.getObjId() + " "+imageModel.getmDevice().getM_devName());
           setPreviewImage(imageModel.getmUpdateImage());
       }


    }

    public void handleRxButtonVideoImage(VEUpdateImageModel imageModel){


        //check the device is in the same group
        if (imageModel.getmUpdateFromDev().compareToIgnoreCase(this.getVideoProperties().getDeviceInfo().getName()) != 0)
            return;


        //find self map context
        VEDeviceDataModel selfDevice = imageModel.getmDeviceList().findDeviceByRoleAndVEChannelId(this.getVideoProperties().getDeviceInfo().getRole() , this.getVideoProperties().getDeviceInfo().getVeChannelId());

        if (selfDevice!=null) {
            Log.e("handleRx", selfDevice.getM_channelSelect() + " " + selfDevice.isM_blankScreen() + " "+selfDevice.getM_status());
        }

        if (selfDevice != null && (selfDevice.getM_channelSelect() != -1) &&
                ( selfDevice.getM_channelSelect() ==  imageModel.getmDevice().getM_channelId()) && !selfDevice.isM_blankScreen() && (selfDevice.getM_ipSelect().compareTo("0.0.0.0") != 0) && selfDevice.getM_status() == 2
                ) {
            //this rx has a selected tx
            //this rx selected tx = imageModel.getmDevice
            // not blank
            // RX is online(status == 2)
            Log.e("handleRx", this.getObjId() + " " + imageModel.getmDevice().getM_devName());
            setPreviewImage(imageModel.getmUpdateImage());

        } else if (selfDevice != null && selfDevice.getM_channelSelect() == -1) {

            //RX not selected
            //set to be black
            setBlackImage();
        } else if (selfDevice != null && selfDevice.isM_blankScreen()) {

            //blank screen
            setBlackImage();
        }
    }

    /**
     * Swaps the badge to the online drawable, decoded with the same two passes as in createObject,
     * and marks the tile online even when no status view exists yet.
     */
    public void setOnlineImage(){
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(MainApplication.getContext().getResources(), R.drawable.ke_online, options);

        Bitmap bm =  MainApplication.decodeSampledBitmapFromResource(MainApplication.getContext().getResources(), R.drawable.ke_online, options.outWidth, options.outHeight);
        Drawable drawable = new BitmapDrawable(MainApplication.getContext().getResources() ,bm);

        if (this.getStatusView()!=null)
            this.getStatusView().setBackground(drawable);

        this.setbOnline(true);
    }

    /**
     * Keeps the bitmap as sourceImage, shows it as the button background and then marks the tile
     * online, so every preview frame also turns the badge online.
     */
    public void setPreviewImage(Bitmap bitmap){

        this.setSourceImage(bitmap);

        Drawable bg = new BitmapDrawable(MainApplication.getContext().getResources() ,bitmap);

        if (super.getButton()!=null)
             super.getButton().setBackground(bg);

        setOnlineImage();

    }

    /**
     * Blacks out only the picture; the badge and the online flag stay as they are.
     */
    public void setBlackImage(){

        if (super.getButton()!=null)
            super.getButton().setBackgroundColor(Color.BLACK);
    }

    /**
     * Restores the offline badge, clears the picture to black and marks the tile offline. The view
     * updates are skipped when the status view or button is null, but the flag still changes.
     */
    public void setOfflineImage(){

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(MainApplication.getContext().getResources(), R.drawable.ke_offline, options);

        Bitmap bm =  MainApplication.decodeSampledBitmapFromResource(MainApplication.getContext().getResources(), R.drawable.ke_offline, options.outWidth, options.outHeight);
        Drawable drawable = new BitmapDrawable(MainApplication.getContext().getResources() ,bm);

        if (this.getStatusView()!=null)
            this.getStatusView().setBackground(drawable);

        if (super.getButton()!=null)
            super.getButton().setBackgroundColor(Color.BLACK);

        this.setbOnline(false);
    }

    /**
     * Role "1" is looked up as a transmitter and role "0" as a receiver. Either one goes online
     * only if its device is found with status 2. Any other role string leaves the badge and the
     * flag untouched.
     */
    public void checkOnlineOffline(VEDeviceListDataModel deviceList){
        if (this.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase("1") == 0){
            //Tx device
            VEDeviceDataModel deviceModel  = deviceList.findDeviceByRoleAndVEChannelId(this.getVideoProperties().getDeviceInfo().getRole() , this.getVideoProperties().getDeviceInfo().getVeChannelId());
            if (deviceModel != null && deviceModel.getM_status() == 2)
                setOnlineImage();
            else
                setOfflineImage();
        }
        else if (this.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase("0") == 0){
            //Rx device
            VEDeviceDataModel deviceModel  = deviceList.findDeviceByRoleAndVEChannelId(this.getVideoProperties().getDeviceInfo().getRole() , this.getVideoProperties().getDeviceInfo().getVeChannelId());
            if (deviceModel != null && deviceModel.getM_status() == 2)
                setOnlineImage();
            else
                setOfflineImage();
        }

    }

    @Override
    public void parseXmlData(Node xmlData, String strFileType) {
        super.parseXmlData(xmlData, strFileType);

        // A fresh VideoProperties replaces the one copied in the constructor, and it keeps its
        // defaults when the node has no PROPERTIES child.
        this.videoProperties = new VideoProperties();

        if (xmlData.selectSingleNode("PROPERTIES")!=null)
            this.videoProperties.parseXmlData(xmlData.selectSingleNode("PROPERTIES"),strFileType);
    }


}
