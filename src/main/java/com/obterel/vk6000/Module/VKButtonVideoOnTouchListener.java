/*
 * Reacts to the start of a touch on a video button. On ACTION_DOWN it performs the view's click
 * and, when the device info allows dragging, starts a drag that carries the object id. Returning
 * false lets the view's own touch handling run as well. Two static helpers shrink sizes:
 * getPreviewBtnSize caps them at 400- or 200-pixel boxes, and adjustSizeToScreen, which
 * VKButtonOnTouchListener also uses, caps them at a fraction of the display.
 */
package com.obterel.vk6000.Module;

import android.content.ClipData;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.R;

public class VKButtonVideoOnTouchListener implements View.OnTouchListener {
    UIButtonVideo buttonVideo;

    public VKButtonVideoOnTouchListener(UIButtonVideo btn){
        this.buttonVideo = btn;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.e("onTouch", "onTouch");
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            Log.e("onTouch", "ACTION_DOWN");
            // While reconnecting, the alert replaces both the click and the drag.
            if (ViewerActivity.getInstance().isBgReconnecting())
            {
                ViewerActivity.getInstance().showAlert(ViewerActivity.getInstance().getResources().getString(R.string.IDS_INFORMATION),
                        ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT), "", false);
                return true;
            }

            v.performClick();
            // compareToIgnoreCase("1") == 0 holds only when the flag text is "1".
            if(buttonVideo.getVideoProperties().getDeviceInfo().getbSupportDrag().compareToIgnoreCase("1") == 0)
            {
                ClipData dragData = ClipData.newPlainText("objid", buttonVideo.getObjId());

                Size originalSize = new Size(v.getWidth(), v.getHeight());
                Size scaledSize = adjustSizeToScreen(originalSize, 0.2F);
                v.startDragAndDrop(dragData,
                        ImageDragShadowBuilder.scaleShadow(MainApplication.getContext(), v, scaledSize, originalSize),
                        null, 0);
            }
        }
        return false;
    }

    /**
     * Sizes above 400 in either dimension fit a 400 box and sizes above 200 fit a 200 box, keeping
     * aspect; anything else is returned unchanged. Example: 800x600 scales by 0.5 to 400x300, and
     * 300x100 scales by 0.667 to 200x66.
     */
    static Size getPreviewBtnSize(Size size){
        int newWidth;
        int newHeight;

        int srcWidth = size.getWidth();
        int srcHeight = size.getHeight();
        if (srcWidth > 400 || srcHeight > 400) {
            float scale = Math.min(400F / srcWidth, 400F / srcHeight);
            newWidth = (int) (srcWidth * scale);
            newHeight = (int) (srcHeight * scale);
        } else if (srcWidth > 200 || srcHeight > 200) {
            float scale = Math.min(200F / srcWidth, 200F / srcHeight);
            newWidth = (int) (srcWidth * scale);
            newHeight = (int) (srcHeight * scale);
        } else {
            newWidth = srcWidth;
            newHeight = srcHeight;
        }
        Size newSize = new Size(newWidth, newHeight);
        return newSize;
    }

    /**
     * Limits desiredSize to maxScreenPercentage of the display in each dimension while keeping its
     * aspect, and never enlarges it. Example: on a 1080x1920 screen at 0.2 the limits are 216x384;
     * 540x300 uses factor min(0.4, 1.28) = 0.4, giving 216x120.
     */
    public static Size adjustSizeToScreen(Size desiredSize, float maxScreenPercentage) {
        DisplayMetrics displayMetrics = MainApplication.getContext().getResources().getDisplayMetrics();

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        int maxWidth = (int) (screenWidth * maxScreenPercentage);
        int maxHeight = (int) (screenHeight * maxScreenPercentage);

        int desiredWidth = desiredSize.getWidth();
        int desiredHeight = desiredSize.getHeight();

        if(desiredWidth > maxWidth || desiredHeight > maxHeight){
            float widthScaleFactor = (float) maxWidth / desiredWidth;
            float heightScaleFactor = (float) maxHeight / desiredHeight;
            float scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);

            // Compound assignment casts back to int, so fractional pixels are truncated.
            desiredWidth *= scaleFactor;
            desiredHeight *= scaleFactor;
        }

        return new Size(desiredWidth, desiredHeight);
    }
}
