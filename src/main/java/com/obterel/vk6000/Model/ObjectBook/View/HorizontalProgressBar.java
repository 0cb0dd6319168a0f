/*
 * Draws a horizontal bar with a full-width background line in previousColor and an overlay line in
 * nextColor whose extent follows progress/maxProgress. A percentage label is centred over the bar.
 * setProgress and setProgressNotInUiThread store an int progress and request a redraw, from the UI
 * thread and from other threads respectively. This class keeps its own copies of the colors,
 * timeout, maximum and progress, and its accessors and onDraw read these copies rather than the
 * private fields of ProgressBarShape.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class HorizontalProgressBar extends ProgressBarShape {

    private int previousColor;
    private int nextColor;
    private int timeout = 0;
    private int maxProgress = 100;
    private int progress = 0;

    RectF oval =  new RectF();

    Paint paint = new Paint();

    public HorizontalProgressBar(Context context, AttributeSet attrs, int timeout, int previousColor, int nextColor) {
        super(context, attrs);
        this.timeout = timeout;
        this.previousColor = previousColor;
        this.nextColor = nextColor;
    }

    /**
     * Draw the bar and the text.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        paint.setAntiAlias(true);
        paint.setColor(previousColor);

        canvas.drawColor( Color.TRANSPARENT );
        // The stroke is as thick as the view is tall and is centred on y = height, so only its
        // upper half, height/2 thick, falls inside the view.
        paint.setStrokeWidth(height);
        paint.setStyle(Paint.Style.STROKE);
        // The background line spans the full width of the view.
        canvas.drawLine(0, height, width, height, paint);//draw background

        paint.setColor(nextColor);

        // A ratio above 1 draws a zero-length line at the right edge. Otherwise the line runs from
        // the right edge to ratio*width. For example, progress 30 of 100 on a 200 px view covers x
        // = 60 to 200.
        if((float)progress/(float)maxProgress>1)
            canvas.drawLine(width, height, width, height, paint);
        else
            canvas.drawLine(width,height,(float)progress/(float)maxProgress*width, height, paint);

        paint.setStrokeWidth(1);
        String text="";
        // The label uses the raw progress, not the ratio, and is capped only at 100. For example,
        // progress 50 with maxProgress 200 reads "50%".
        if(progress>=100)
            text="100%";
        else
            text = progress + "%";
        // The text size is a quarter of the view height. x centres the measured text width, and
        // the baseline sits half a text height below the vertical middle.
        int textHeight = height/4;
        paint.setTextSize(textHeight);
        int textWidth = (int)paint.measureText(text, 0, text.length());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, width/2 - textWidth/2, height/2 + textHeight/2, paint);
    }

    public int getPreviousColor() {
        return previousColor;
    }

    public void setPreviousColor(int previousColor) {
        this.previousColor = previousColor;
    }

    public int getNextColor() {
        return nextColor;
    }

    public void setNextColor(int nextColor) {
        this.nextColor = nextColor;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * invalidate must be called on the UI thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * postInvalidate queues the redraw on the UI thread, so this can be called from a worker
     * thread.
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }
}
