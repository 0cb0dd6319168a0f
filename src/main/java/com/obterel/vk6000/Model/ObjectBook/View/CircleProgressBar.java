/*
 * A circular progress view. onDraw paints a full ring in previousColor, then an arc in nextColor
 * that starts at 12 o'clock and sweeps clockwise in proportion to progress over maxProgress, then
 * a percentage label in the centre. setProgress redraws through invalidate, so it belongs on the
 * UI thread. setProgressNotInUiThread uses postInvalidate, so it can be called from a worker
 * thread. timeout is only stored and returned here.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircleProgressBar extends ProgressBarShape {
    private int previousColor;
    private int nextColor;

    private int timeout;

    //Progress
    private int maxProgress = 100;
    /**
     * A double, so the fractional steps passed to setProgressNotInUiThread are kept; it starts at
     * 30 until set.
     */
    private double progress = 30;

    //Width of arc progress bar
    private int progressStrokeWidth = 5;

    /**
     * Kept as fields and reused on every draw; each onDraw reassigns the oval bounds and paint
     * settings it needs.
     */
    RectF oval = new RectF();
    Paint paint = new Paint();

    public CircleProgressBar(Context context, AttributeSet attrs, int timeout, int previousColor, int nextColor) {
        super(context, attrs);
        this.timeout = timeout;
        this.previousColor = previousColor;
        this.nextColor = nextColor;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewSizeWidth = this.getWidth();
        int viewSizeHeight = this.getHeight();

        //Set the width and height of the view to be the same length
        if (viewSizeWidth != viewSizeHeight) {
            // Uses the shorter side, so a 200x120 view draws a 120x120 circle anchored at the
            // top-left.
            viewSizeWidth = Math.min(viewSizeWidth, viewSizeHeight);
            viewSizeHeight = viewSizeWidth;
        }
        paint.setAntiAlias(true);

        paint.setColor(previousColor);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(progressStrokeWidth);
        paint.setStyle(Style.STROKE);
        // Insets the oval by the stroke width so the stroke is not clipped at the view edges.
        oval.left = progressStrokeWidth; // Left the circle
        oval.top = progressStrokeWidth; // Up the circle
        oval.right = viewSizeWidth - progressStrokeWidth; // Right the circle
        oval.bottom = viewSizeHeight - progressStrokeWidth; // Bottom the circle
        // The start angle of -90 is 12 o'clock, and a sweep of 360 draws the full background ring.
        canvas.drawArc(oval, -90, 360, false, paint);

        paint.setColor(nextColor);
        // The sweep is progress / maxProgress * 360; progress 30 of 100 gives 108 degrees.
        canvas.drawArc(oval, -90, ((float) progress / maxProgress) * 360, false, paint);

        //text
        paint.setStrokeWidth(progressStrokeWidth);

        String text;
        // Values of 100 or more print "100%"; lower values print the double as Java formats it, so
        // 30 gives "30.0%".
        if(progress >= 100)
            text = "100%";
        else
            text = progress + "%";
        
        // The text size is a quarter of the side, for example 30 px for a 120 px circle.
        int textHeight = viewSizeHeight / 4;
        paint.setTextSize(textHeight);
        paint.measureText(text, 0, text.length());
        paint.setStyle(Style.FILL);
        // x centres the measured text width; the baseline at half height plus half the text size
        // roughly centres the glyphs, giving 75 for a 120 px circle.
        canvas.drawText(text, (viewSizeWidth - paint.measureText(text, 0, text.length())) / 2f, viewSizeHeight / 2f + textHeight / 2f, paint);

    }

    @Override
    public int getPreviousColor() {
        return previousColor;
    }

    @Override
    public void setPreviousColor(int previousColor) {
        this.previousColor = previousColor;
    }

    @Override
    public int getNextColor() {
        return nextColor;
    }

    @Override
    public void setNextColor(int nextColor) {
        this.nextColor = nextColor;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        // invalidate must run on the UI thread.
        invalidate();
    }

    @Override
    public void setProgressNotInUiThread(double progress) {
        this.progress = progress;
        // postInvalidate queues the redraw for the UI thread, so a timer thread can call this.
        this.postInvalidate();
    }
}
