package com.obterel.vk6000.Module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;

/**
 * Drag shadow of a dragged button or video tile: a picture of the view, scaled so that a view of
 * sourceSize fills shadowSize, held by the middle.
 */
public class ImageDragShadowBuilder extends View.DragShadowBuilder {
    private final Drawable shadow;

    private ImageDragShadowBuilder(View view, Drawable shadow) {
        super(view);
        this.shadow = shadow;
    }

    public static View.DragShadowBuilder scaleShadow(Context context, View view, Size shadowSize, Size sourceSize) {
        int width = Math.max(1, shadowSize.getWidth());
        int height = Math.max(1, shadowSize.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) width / Math.max(1, sourceSize.getWidth()), (float) height / Math.max(1, sourceSize.getHeight()));
        view.draw(canvas);
        Drawable shadow = new BitmapDrawable(context.getResources(), bitmap);
        shadow.setBounds(0, 0, width, height);
        return new ImageDragShadowBuilder(view, shadow);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(shadow.getBounds().width(), shadow.getBounds().height());
        outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        shadow.draw(canvas);
    }
}
