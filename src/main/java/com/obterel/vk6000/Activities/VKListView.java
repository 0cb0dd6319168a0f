/*
 * Makes a ListView report the full height of all its rows instead of a clipped height, by
 * measuring with an AT_MOST limit far above any real height.
 */
package com.obterel.vk6000.Activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class VKListView extends ListView {

    public VKListView(Context context) {
        super(context);
    }

    public VKListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public VKListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the size must fit in 30 bits.
        // Integer.MAX_VALUE>>2 is 536870911, the largest size that stays clear of the mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST));
    }
}
