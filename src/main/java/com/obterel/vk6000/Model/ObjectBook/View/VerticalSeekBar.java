package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its minimum at the bottom. Touches report start and stop of tracking
 * to the listener like the horizontal bar does.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener changeListener = null;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a lying bar, the height spec serving as its width, then the measured size is
        // turned upright.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar lays itself out lying down, with width and height swapped.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating about the origin puts the lying drawing above the view; translating by -height
        // along the rotated x axis brings it back into the bounds.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Places the thumb again in the swapped layout.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            // Start is reported before the first progress change, so the listener sees tracking
            // begin before any value moves.
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (changeListener != null)
                    changeListener.onStartTrackingTouch(this);
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                setProgress(progressAt(event.getY()));
                setPressed(false);
                if (changeListener != null)
                    changeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (changeListener != null)
                    changeListener.onStopTrackingTouch(this);
                break;
        }
        // Consumes every event, including actions not handled above, so the bar keeps the whole
        // gesture.
        return true;
    }

    /**
     * The progress at height y; the padding set for the lying bar runs along the track.
     */
    private int progressAt(float y) {
        // The lying bar's left and right padding are its bottom and top here.
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        // An empty track keeps the current value and avoids dividing by zero.
        if (track <= 0)
            return getProgress();
        float fromBottom = getHeight() - getPaddingLeft() - y;
        // E.g. height 200, padding 10 and 10 gives a track of 180; y 100 is 90 above the bottom,
        // so max 100 gives 50. Touches past either end are clamped.
        int progress = Math.round(getMax() * fromBottom / track);
        return Math.max(0, Math.min(getMax(), progress));
    }
}
