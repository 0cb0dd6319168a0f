package com.obterel.vk6000.Activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A grid or list cell that inflates the given layout into itself and can be checked by its list's
 * choice mode. The checked state is passed on to a Checkable root of that layout.
 */
public class EditCheckableLayout extends LinearLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean mChecked = false;

    public EditCheckableLayout(Context context, AttributeSet attrs, int layoutRes) {
        super(context, attrs);
        // With attachToRoot true, the layout's root becomes the only direct child. That child is
        // what setChecked forwards the state to.
        LayoutInflater.from(context).inflate(layoutRes, this, true);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Only direct children are reached. A Checkable nested deeper in the inflated layout is
        // not updated.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
        }
        // Without this, state-list drawables would keep showing the old checked state.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
