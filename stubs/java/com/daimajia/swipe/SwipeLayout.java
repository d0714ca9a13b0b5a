/*
 * Stand-in for AndroidSwipeLayout (com.daimajia.swipe), which is not served here.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom view (first child) under a surface view (last child). The surface is dragged left to
 * reveal the bottom view, which lies at the right edge, and settles open or closed on release.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only LayDown here, while the library also offers PullOut, where the bottom view moves in
     * with the surface.
     */
    public enum ShowMode { LayDown }

    /**
     * Only Right here, while the library also lets the surface be dragged from the Left, Top or
     * Bottom edge.
     */
    public enum DragEdge { Right }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private static final int CLOSED = 0, MIDDLE = 1, OPEN = 2;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private int surfaceLeft;
    private int status = CLOSED;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override public boolean tryCaptureView(View child, int pointerId) {
                return child == getSurfaceView() && getChildCount() > 1;
            }

            @Override public int getViewHorizontalDragRange(View child) {
                return dragRange();
            }

            @Override public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(-dragRange(), Math.min(0, left));
            }

            @Override public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                surfaceLeft = left;
                dispatchSwipe(left, top);
            }

            @Override public void onViewReleased(View child, float xvel, float yvel) {
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                boolean open = xvel < 0 || (xvel == 0 && surfaceLeft < -dragRange() / 2);
                dragHelper.settleCapturedViewAt(open ? -dragRange() : 0, 0);
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        });
    }

    /** LayDown is the only mode there is: the bottom view stays put under the surface. */
    public void setShowMode(ShowMode mode) {
    }

    /** Right is the only edge there is. */
    public void setDragEdge(DragEdge edge) {
    }

    public void addSwipeListener(SwipeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private int dragRange() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredWidth() : 0;
    }

    private void dispatchSwipe(int left, int top) {
        int now = left == 0 ? CLOSED : (left <= -dragRange() ? OPEN : MIDDLE);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (status == CLOSED && now != CLOSED) {
                l.onStartOpen(this);
            } else if (status == OPEN && now != OPEN) {
                l.onStartClose(this);
            }
            l.onUpdate(this, left, top);
            if (now == OPEN && status != OPEN) {
                l.onOpen(this);
            } else if (now == CLOSED && status != CLOSED) {
                l.onClose(this);
            }
        }
        status = now;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View surface = getSurfaceView();
        if (getChildCount() > 1) {
            View bottom = getChildAt(0);
            bottom.layout(r - l - bottom.getMeasuredWidth(), 0, r - l, bottom.getMeasuredHeight());
        }
        surface.layout(surfaceLeft, 0, surfaceLeft + surface.getMeasuredWidth(), surface.getMeasuredHeight());
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
