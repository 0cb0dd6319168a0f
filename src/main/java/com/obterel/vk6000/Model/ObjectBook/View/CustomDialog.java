/*
 * A modal dialog built from UIDialog data. onCreate scales the stored size by the app scale ratio
 * and sets the background. In demo mode the background is an asset bitmap; otherwise it is a
 * colour, a cached bitmap, or a bitmap loaded into the layout. It then adds a border view and the
 * views of all objects in the dialog's object book. The dialog cannot be closed by a back press or
 * an outside touch. Each touch-down restarts the viewer activity's timer. When the window gains or
 * loses focus, the window size is adjusted.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIDialog;
import com.obterel.vk6000.Model.ObjectBook.UIObject;

public class CustomDialog extends Dialog {

    /**
     * Must be set before the dialog is first shown, because onCreate reads its size, background
     * and objects.
     */
    UIDialog m_dialogData;
    int m_scaledWidth = 0;
    int m_scaledHeight = 0;

    public CustomDialog(Activity activity, UIDialog dialog) {
        super(activity);
        m_dialogData  = dialog;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        double ratio = MainApplication.getScaleRatio();
        // The (int) cast truncates, so width 401 at ratio 1.5 gives 601 rather than 601.5.
        m_scaledWidth = (int) (m_dialogData.getWidth() * ratio);
        m_scaledHeight = (int) (m_dialogData.getHeight() * ratio);

        // requestWindowFeature must be called before setContentView, which runs at the end of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout dialogLayout = new RelativeLayout(MainApplication.getContext());

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(m_scaledWidth, m_scaledHeight);

        dialogLayout.bringToFront();
        dialogLayout.setLayoutParams(relativeParams);
        dialogLayout.setGravity(Gravity.CENTER);

        //dialog background
        String bgPath = m_dialogData.getDialogProperties().getBgImg();

        // Demo mode always loads the background from assets and ignores bgType.
        if(MainApplication.isDemo()){
            Bitmap scaled = MainApplication.getBitmapFromAsset(bgPath, m_scaledWidth, m_scaledHeight);
            dialogLayout.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), scaled));
        }else {
            //If background is color, use background color
            if (Integer.parseInt(m_dialogData.getDialogProperties().getBgType()) == 1) {
                dialogLayout.setBackgroundColor(m_dialogData.getDialogProperties().getBgColor());
            } else {
                //Check if bitmap has been cached or not
                final Bitmap bitmap = m_dialogData.getBitmapFromMemCache(bgPath);

                // On a cache miss, the layout itself is handed to loadBitmap so the loaded image
                // can be applied to it there.
                if (bitmap == null) {
                    m_dialogData.loadBitmap(bgPath, dialogLayout, m_scaledWidth, m_scaledHeight);
                } else {
                    Resources res = MainApplication.getContext().getResources();
                    BitmapDrawable bd = new BitmapDrawable(res, bitmap);
                    dialogLayout.setBackground(bd);
                }
            }
        }

        //add dialog border to the view
        BorderTextView dialogBorder = new BorderTextView(MainApplication.getContext());
        dialogBorder.setWidth(m_scaledWidth);
        dialogBorder.setHeight(m_scaledHeight);
        // Added before the object views, so it sits below them in drawing order.
        dialogLayout.addView(dialogBorder);
        for (UIObject uiObject : m_dialogData.getObjectBook().getObjects()) {
            // Buttons get their parent dialog before createObject runs.
            if(uiObject instanceof UIButton){
                ((UIButton) uiObject).setParentUIDialog(m_dialogData);
            }
            // createObject must come before getObjView, which returns the view it built.
            uiObject.createObject();
            dialogLayout.addView(uiObject.getObjView());
        }

        setContentView(dialogLayout);
        setCanceledOnTouchOutside(false);   //click outside of the dialog
        setCancelable(false);   //click return key
    }

    //Scale the width and height of window
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View windowView = getWindow().getDecorView();
        //Window width < background width, height > background height
        if (windowView.getWidth() < m_scaledWidth && windowView.getHeight() > m_scaledHeight) {
            // The window gets the height excess added to its width: a 500x800 window for a 600x700
            // background becomes 700x800. The second branch mirrors this, so 800x500 becomes
            // 800x700. When the window is smaller in both dimensions, or larger in both, it is
            // left unchanged.
            int scaledHeight = windowView.getHeight() - m_scaledHeight;
            getWindow().setLayout(m_scaledWidth + scaledHeight, windowView.getHeight());
        } else if (windowView.getWidth() > m_scaledWidth && windowView.getHeight() < m_scaledHeight) {
            //Window width > background width, height < background height
            int scaledWidth = windowView.getWidth() - m_scaledWidth;
            getWindow().setLayout(windowView.getWidth(), m_scaledHeight + scaledWidth);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN restarts the timer; every event, including the down, is still passed on
        // to super.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.e("Timer restart", "dialog");
                ViewerActivity.getInstance().restartTimer();
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    public UIDialog getDialogData() {
        return m_dialogData;
    }

    public void setDialogData(UIDialog dialogData) {
        this.m_dialogData = dialogData;
    }
}
