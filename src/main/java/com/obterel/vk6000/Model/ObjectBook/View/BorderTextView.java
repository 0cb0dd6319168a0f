/*
 * A TextView that draws a black rectangle outline along its edges before drawing its text. The
 * outline uses a default Paint, which draws a hairline stroke.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderTextView extends TextView {
    /**
     * Inset for the right and bottom edges: with width 100, the right line sits at x = 99, which
     * is inside the view.
     */
    private int sroke_width = 1;
    private float border;

    public BorderTextView(Context context) {
        super(context);

    }


    public BorderTextView(Context context, AttributeSet attrs, float border) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw border
        Paint tPaint = new Paint();
        // A new Paint is created on each draw; only its colour is changed from the defaults.
        tPaint.setColor(Color.BLACK);

        //Upper border
        canvas.drawLine(0, 0, getWidth() - sroke_width, 0, tPaint);
        //Left border
        canvas.drawLine(0, 0, 0, getHeight() - sroke_width, tPaint);
        //Right border
        canvas.drawLine(getWidth() - sroke_width, 0, getWidth() - sroke_width, getHeight() - sroke_width, tPaint);
        //Bottom border
        canvas.drawLine(0, getHeight() - sroke_width, getWidth() - sroke_width, getHeight() - sroke_width, tPaint);
        // The superclass draws the text after the lines, so the text is painted over the border.
        super.onDraw(canvas);
    }
}
