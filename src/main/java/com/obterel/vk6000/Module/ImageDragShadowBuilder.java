/*
 * Makes a drag shadow that redraws the dragged view scaled to a chosen size, with the finger at
 * its centre. The drag framework asks for the metrics first, then calls onDrawShadow on a canvas
 * of that size.
 */
package com.obterel.vk6000.Module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Size;
import android.view.View;

/**
 * Drag shadow of a button: the view's drawing, of viewSize, scaled into a shadow of shadowSize,
 * held at its centre.
 */
public class ImageDragShadowBuilder extends View.DragShadowBuilder {
    private final Size shadowSize;
    private final Size viewSize;

    private ImageDragShadowBuilder(View v, Size shadowSize, Size viewSize) {
        super(v);
        this.shadowSize = shadowSize;
        this.viewSize = viewSize;
    }

    public static View.DragShadowBuilder scaleShadow(Context context, View v, Size shadowSize, Size viewSize) {
        return new ImageDragShadowBuilder(v, shadowSize, viewSize);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        // Each side is raised to at least 1 pixel, so the shadow is never empty.
        outShadowSize.set(Math.max(1, shadowSize.getWidth()), Math.max(1, shadowSize.getHeight()));
        // The centre comes from integer halving: a 101 by 60 shadow is held at (50, 30).
        outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // For example, a 200 by 100 view drawn into a 100 by 50 shadow scales by 0.5 on both axes.
        // A zero view side divides by 1, which keeps the factor finite.
        canvas.scale((float) shadowSize.getWidth() / Math.max(1, viewSize.getWidth()),
                (float) shadowSize.getHeight() / Math.max(1, viewSize.getHeight()));
        getView().draw(canvas);
    }
}
