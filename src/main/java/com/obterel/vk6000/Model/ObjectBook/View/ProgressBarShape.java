/*
 * Base View that holds progress-bar settings (two colors, a timeout, a maximum and a progress
 * value) behind accessors and draws nothing itself. Changing progress requests a redraw through
 * invalidate from setProgress, or through postInvalidate from setProgressNotInUiThread. All fields
 * are private, so subclasses only reach them through these methods.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBarShape extends View {
    /** Colors */
    private int previousColor;
    private int nextColor;
    private int timeout;

    private int maxProgress = 100;

    /** Progress value */
    private double progress = 30;

    public ProgressBarShape(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * postInvalidate lets this be called off the UI thread.
     */
    public void setProgressNotInUiThread(double progress) {
        this.progress = progress;
        this.postInvalidate();
    }
}
