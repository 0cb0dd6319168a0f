/*
 * A view that draws one straight line from start to end in the view's coordinates, using the given
 * colour and stroke width. When borderType is 1, the line is drawn dashed.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class CustomLine extends View {

    Paint paint = new Paint();
    Point start;
    Point end;
    /**
     * Stroke width in pixels, passed straight to Paint.setStrokeWidth.
     */
    float border;           //Border width
    int bordercolor;        //Border color
    /**
     * 1 selects a dashed line; the code checks no other value.
     */
    int borderType;         //Border type

    //Data of dotted lines
    float dotLineLength;
    /**
     * Length of the gap between dashes; dotLineLength is the length of each drawn dash.
     */
    float dotSpaceLength;

    public CustomLine(Context context, AttributeSet attrs, Point start, Point end,
                      float border, int bordercolor, int borderType, float dotLineLength, float dotSpaceLength) {
        super(context, attrs);
        this.start = start;
        this.end = end;
        this.border = border;
        this.bordercolor = bordercolor;
        this.borderType = borderType;
        this.dotLineLength = dotLineLength;
        this.dotSpaceLength = dotSpaceLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(bordercolor);
        paint.setStrokeWidth(border);
        paint.setAntiAlias(true);

        //Line type setting
        DashPathEffect effects = new DashPathEffect(new float[]{dotLineLength, dotSpaceLength}, 0);
        if(borderType == 1)
            paint.setPathEffect(effects);

        //Start point of Coordinates
        Path path = new Path();
        // Coordinates are relative to this view, so parts of the line outside its bounds are not
        // visible.
        path.moveTo(start.x, start.y);
        //Endpoint coordinates
        path.lineTo(end.x, end.y);
        canvas.drawPath(path, paint);
    }
}
