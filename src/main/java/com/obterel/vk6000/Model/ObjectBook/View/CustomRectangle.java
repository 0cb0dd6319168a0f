/*
 * Draws one rounded rectangle between two corner points, with an optional fill and an optional
 * outline. The constructor stores every drawing input in fields. On each pass, onDraw reconfigures
 * the two reused Paint objects from those fields and builds the rounded path. It paints the fill
 * first and the stroke second, so the border lies on top of the fill.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomRectangle extends View {

    /**
     * borderType selects the outline style; only the value 1 is acted on, and it produces a dashed
     * border.
     */
    int color, arcOffset, borderColor, borderType;
    float border, dotLineLength, dotSpaceLength;
    double alphaValue;
    Point start, end;
    boolean bDrawBorderColor, bDrawColor;

    Paint mFillPaint=new Paint();
    Paint mStrokePaint=new Paint();

    public CustomRectangle(Context context, AttributeSet attrs, int color, Point start, Point end, float border,
                           int arcOffset, int borderColor, int borderType, float dotLineLength, float dotSpaceLength,
                           boolean bDrawColor, boolean bDrawBorderColor, double alphaValue) {
        super(context, attrs);
        this.color = color;
        this.start = start;
        this.end = end;
        this.border = border;
        this.arcOffset = arcOffset;
        this.borderColor = borderColor;
        this.borderType = borderType;
        this.dotLineLength = dotLineLength;
        this.dotSpaceLength = dotSpaceLength;
        this.bDrawColor = bDrawColor;
        this.bDrawBorderColor = bDrawBorderColor;
        this.alphaValue=alphaValue;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(this.color);
        // setAlpha must follow setColor, because setColor also replaces the alpha byte. alphaValue
        // is a 0 to 1 fraction scaled to 0 to 255, so 0.5 gives (int)127.5 = 127.
        mFillPaint.setAlpha((int)(alphaValue*255));
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(this.borderColor);
        mStrokePaint.setStrokeWidth(border);
        mStrokePaint.setAntiAlias(true);

        //dotline
        float intervals[] = new float[] { dotLineLength, dotSpaceLength };
        // Intervals alternate between dash length and gap length, starting at phase 0. For
        // example, {10, 5} draws 10 px of line and then leaves a 5 px gap.
        DashPathEffect effect = new DashPathEffect(intervals, 0);
        if( borderType == 1)
            mStrokePaint.setPathEffect(effect);

        Path path=new Path();

        // The corners come straight from start and end, and arcOffset is used as both the
        // horizontal and the vertical corner radius.
        RectF rectF = new RectF();
        rectF.left=start.x;
        rectF.right=end.x;

        rectF.top=start.y;
        rectF.bottom=end.y;
        path.addRoundRect(rectF, arcOffset, arcOffset, Path.Direction.CW);

        // The fill is drawn before the stroke so the stroke's inner half is not covered by the
        // fill.
        if(bDrawColor)
            canvas.drawPath(path,mFillPaint);

        if(bDrawBorderColor)
            canvas.drawPath(path,mStrokePaint);
    }


}
