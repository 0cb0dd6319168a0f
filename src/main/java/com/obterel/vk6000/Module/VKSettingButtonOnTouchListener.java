/*
 * Tints a button's background dark gray while it is pressed and removes the tint on release or
 * cancel. setResources must be called before the first touch, because the press branch reads the
 * colour through mResources.
 */
package com.obterel.vk6000.Module;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import com.obterel.vk6000.R;

/**
 * Darkens a settings screen button while it is pressed. Returns false, so the click listener still
 * gets the tap.
 */
public class VKSettingButtonOnTouchListener implements View.OnTouchListener {
    Resources mResources;

    public Resources getResources() {
        return mResources;
    }

    public void setResources(Resources r) {
        mResources = r;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index bits. Second-finger down and up actions then keep their
        // own codes and fall to default.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                v.getBackground().setColorFilter(mResources.getColor(R.color.dark_gray), PorterDuff.Mode.DST_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing on cancel as well as on up matters: a gesture taken over by a parent
                // ends in cancel and would otherwise leave the button dark.
                v.getBackground().clearColorFilter();
                v.invalidate();
                break;
            default:
                break;
        }
        return false;
    }
}
