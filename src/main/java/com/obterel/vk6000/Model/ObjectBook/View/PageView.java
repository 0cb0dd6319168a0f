/*
 * An ImageView that manages system UI visibility for an immersive view. When the window's
 * visibility changes, it shows the navigation and schedules mNavHider to hide it 2000 ms later. It
 * re-shows the navigation when the system reports that the hide-navigation bit has cleared. Every
 * visibility value starts from mBaseSystemUiVisibility, and hiding adds two further flags. Only
 * the single-argument constructor registers this view as its own visibility listener.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PageView extends ImageView
        implements View.OnSystemUiVisibilityChangeListener, View.OnClickListener{



    public PageView(Context context) {
        super(context);

        setOnSystemUiVisibilityChangeListener(this);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /*
    For the Immersive mode
    */
    boolean mNavVisible;
    int mBaseSystemUiVisibility= 0x0002|0x0400;
    int mLastSystemUiVis;
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // XOR keeps only the bits that changed since the last callback. Navigation is re-shown
        // only when the hide-navigation bit both changed and is now clear.
        int diff = mLastSystemUiVis ^ visibility;
        mLastSystemUiVis = visibility;
        if ((diff&SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                && (visibility&SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            setNavVisibility(true);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // When we become visible, we show our navigation elements briefly
        // before hiding them.
        setNavVisibility(true);
        // Showing happens first, and the hide runs 2000 ms later on this view's handler unless
        // setNavVisibility cancels it earlier.
        getHandler().postDelayed(mNavHider, 2000);
    }
    @Override
    public void onClick(View v) {
        // Acts as a toggle: if navigation is currently hidden, true is passed to show it;
        // otherwise false is passed to hide it.
        setNavVisibility((getSystemUiVisibility()&SYSTEM_UI_FLAG_HIDE_NAVIGATION)!=0);
    }
    Runnable mNavHider = new Runnable() {
        @Override
        public void run() {
            setNavVisibility(false);
        }
    };
    /**
     * Replaces the flag set that every later setNavVisibility call starts from.
     */
    void setBaseSystemUiVisibility(int visibility) {
        mBaseSystemUiVisibility = visibility;
    }
    void setNavVisibility(boolean visible) {
        int newVis = mBaseSystemUiVisibility;
        if (!visible) {
            newVis |= 0x0002|0x0004;
        }
        // changed holds true when newVis already equals the current flags. In that case, or
        // whenever the UI is being shown, the pending hide is removed.
        final boolean changed = newVis == getSystemUiVisibility();

        // Unschedule any pending event to hide navigation if the new
        // visibility equals the current one, or making the UI visible.
        if (changed || visible) {
            Handler h = getHandler();
            // getHandler returns null while the view is detached, and in that case there is
            // nothing to unschedule.
            if (h != null) {
                h.removeCallbacks(mNavHider);
            }
        }

        // Set the new desired visibility.
        setSystemUiVisibility(newVis);
    }

}
