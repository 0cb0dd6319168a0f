/*
 * Scrolls a single child in both directions by hand. Interception watches touches bound for the
 * children, onTouchEvent turns moves into scrollBy and releases into flings, and computeScroll
 * advances a running fling each frame. These share lastX, lastY and dragging. Every position
 * passes through scrollTo, which keeps it between 0 and the child's overhang.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Holds one child larger than itself and scrolls it horizontally and vertically. A drag is taken
 * from the children once it passes the touch slop, unless a child has asked its parents not to
 * intercept (a bar or a pressed button does so).
 */
public class TwoWayNestedScrollView extends FrameLayout {
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastX;
    private float lastY;
    private boolean dragging = false;

    public TwoWayNestedScrollView(Context context) {
        super(context);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // The child gets its own layout size, or no bound when it asks for match or wrap, so it
        // can grow past this view. The parent's specs are ignored.
        int widthSpec = lp.width >= 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp.height >= 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private int getScrollRangeX() {
        if (getChildCount() == 0)
            return 0;
        // The range is how far the child sticks out past the padded inside. For example, a 1200 px
        // child in a 500 px view with 10 px padding on each side scrolls from 0 to 720. A smaller
        // child gives 0.
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getScrollRangeY() {
        if (getChildCount() == 0)
            return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamping here keeps drags and flings inside the child. With no child, both ranges are 0
        // and the view stays at the origin.
        super.scrollTo(Math.max(0, Math.min(x, getScrollRangeX())), Math.max(0, Math.min(y, getScrollRangeY())));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A touch landing during a fling is taken at once and stops the fling, so it never
                // reaches the children.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    // Keeps outer containers from taking the drag this view now owns.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true routes the rest of the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = ev.getX();
                lastY = ev.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Content moves against the finger: dragging 30 px left raises the scroll x by
                    // 30. The int cast drops fractions of a pixel.
                    scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                // Velocity is in px per second, capped at the maximum, and negated because
                // scrolling runs opposite to the finger.
                int vx = (int) -velocityTracker.getXVelocity();
                int vy = (int) -velocityTracker.getYVelocity();
                if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
                    scroller.fling(getScrollX(), getScrollY(), vx, vy, 0, getScrollRangeX(), 0, getScrollRangeY());
                    // Triggers computeScroll, which moves the view while the fling runs.
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // UP falls through to here so both endings release the tracker. The next touch
                // obtains a new one.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
