/*
 * Lets a ViewDragHelper drag the content or the menu. onViewPositionChanged moves the other child
 * by the same amount and keeps offset in step. On release, the row settles open or closed through
 * a runnable posted once per animation frame. updateState compares offset with the opened flag and
 * calls the listener only on a full open or a full close. close() skips the animation and lays the
 * children out at once.
 */
package com.teldelor.weixiao.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * List row that slides left to reveal a menu. Child 0 is the row's content, child 1 the menu
 * (laid out right of the content); any further children are laid out as in a FrameLayout.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * onDown comes with each touch down seen by onInterceptTouchEvent, before any drag is decided.
     * onOpen and onClose come once per transition.
     */
    public interface OnSwipeChangeListener {
        void onOpen(SwipeLayout swipeLayout);

        void onDown(SwipeLayout swipeLayout);

        void onClose(SwipeLayout swipeLayout);
    }

    private ViewDragHelper dragHelper;
    private View contentView;
    private View menuView;
    // How far the content is moved left, 0 (closed) to the menu's width (open).
    private int offset;
    /**
     * Remembers the last reported state, so updateState fires each callback once per transition.
     */
    private boolean opened;
    private float downX, downY;
    private OnSwipeChangeListener listener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The callback field is initialized before this constructor body runs, so it is non-null
        // here.
        dragHelper = ViewDragHelper.create(this, callback);
    }

    public void setOnSwipeChangeListener(OnSwipeChangeListener l) {
        listener = l;
    }

    /**
     * Closes the row at once.
     */
    public void close() {
        // Stopping the helper makes a pending settle runnable find nothing to continue, so it
        // stops reposting.
        dragHelper.abort();
        offset = 0;
        layoutSwipeChildren();
        updateState();
    }

    private void open() {
        // smoothSlideViewTo returns true when movement is needed. The settle runnable then
        // advances it frame by frame until the content's left edge reaches minus the menu width.
        if (contentView != null && dragHelper.smoothSlideViewTo(contentView, -menuWidth(), contentView.getTop())) {
            ViewCompat.postOnAnimation(this, settle);
        }
    }

    private void settleClosed() {
        if (contentView != null && dragHelper.smoothSlideViewTo(contentView, 0, contentView.getTop())) {
            ViewCompat.postOnAnimation(this, settle);
        }
    }

    private int menuWidth() {
        // Measured width, so 0 before the first measure.
        return menuView == null ? 0 : menuView.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout first places both children at the left edge; the positions are then
        // overwritten from offset.
        super.onLayout(changed, left, top, right, bottom);
        contentView = getChildAt(0);
        menuView = getChildAt(1);
        layoutSwipeChildren();
    }

    private void layoutSwipeChildren() {
        if (contentView == null || menuView == null) return;
        // Keeps offset in range if the menu has become narrower than the current opening.
        if (offset > menuWidth()) offset = menuWidth();
        int contentLeft = -offset;
        contentView.layout(contentLeft, contentView.getTop(),
                contentLeft + contentView.getMeasuredWidth(), contentView.getBottom());
        // The menu starts at the content's right edge. Content 720 wide at offset 200 spans -200
        // to 520, so the menu spans 520 to 720.
        int menuLeft = contentView.getRight();
        menuView.layout(menuLeft, menuView.getTop(), menuLeft + menuView.getMeasuredWidth(), menuView.getBottom());
    }

    private void updateState() {
        if (offset == 0 && opened) {
            opened = false;
            if (listener != null) listener.onClose(this);
        } else if (offset > 0 && offset == menuWidth() && !opened) {
            opened = true;
            if (listener != null) listener.onOpen(this);
        }
    }

    // Moves the row on to where it was released to, frame by frame.
    private Runnable settle = new Runnable() {
        @Override
        public void run() {
            // Each step moves the view and calls onViewPositionChanged; it returns true while the
            // motion continues, so the runnable reposts itself for the next frame.
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SwipeLayout.this, this);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            if (listener != null) listener.onDown(this);
        }
        // Turns true once the helper sees a drag past the touch slop, which takes the rest of the
        // gesture away from the children.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A sideways drag belongs to this row, not to the list scrolling.
                if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        dragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to this view after a down.
        return true;
    }

    private ViewDragHelper.Callback callback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Either child can be grabbed; dragging the menu moves the content with it.
            return child == contentView || child == menuView;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A nonzero range lets the helper count horizontal moves past the slop as drags, which
            // interception needs when the children are clickable.
            return menuWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (child == contentView) {
                // The content's left edge stays between minus the menu width (open) and 0
                // (closed).
                return Math.max(-menuWidth(), Math.min(0, left));
            }
            // The menu's left edge stays between width - menuWidth (shown) and width (hidden).
            // With width 720 and menu 200, that is 520 to 720.
            return Math.max(getWidth() - menuWidth(), Math.min(getWidth(), left));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (changedView == contentView) {
                // The other view moves by the same dx, so the two stay joined.
                offset = -left;
                menuView.offsetLeftAndRight(dx);
            } else {
                // A menu at left 600 in a 720-wide row gives offset 120.
                offset = getWidth() - left;
                contentView.offsetLeftAndRight(dx);
            }
            updateState();
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fast fling left opens the row and a fast fling right closes it. A slower release
            // uses the halfway rule: with a menu of 200, offset 120 opens and offset 90 closes.
            if (xvel < -dragHelper.getMinVelocity()) {
                open();
            } else if (xvel > dragHelper.getMinVelocity()) {
                settleClosed();
            } else if (offset > menuWidth() / 2) {
                open();
            } else {
                settleClosed();
            }
        }
    };
}
