/*
 * Draws item views from an AbstractWheelTextAdapter directly onto its own canvas instead of adding
 * them as children; the views are inflated against a hidden LinearLayout and cached by index. The
 * state is currentItem plus scrollOffset, the pixel shift of the items, which doScroll keeps
 * within one item height by turning each whole item passed into a change of currentItem. Drags
 * call doScroll directly, flings drive a Scroller whose steps the animation Runnable feeds into
 * doScroll, and lifting the finger or the end of a fling calls justify() to animate back to rest.
 * isScrollingPerformed makes each started/finished notification pair fire once.
 */
package com.teldelor.weixiao.widget.wheelView.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.teldelor.weixiao.widget.wheelView.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. The current item sits in the middle between two lines, with the
 * neighbouring items above and below. Dragging or flinging turns the wheel, and it always comes
 * to rest on an item. Changing listeners hear every change of the current item; scrolling
 * listeners hear when the wheel starts moving and when it has come to rest.
 */
public class WheelView extends View {

    /**
     * Length of the justify animation, in milliseconds.
     */
    private static final int JUSTIFY_DURATION = 300;

    private AbstractWheelTextAdapter adapter;
    /**
     * Number of rows of itemHeight that onMeasure asks for; drawing covers every row that fits the
     * actual height.
     */
    private int visibleItems = 5;
    private int currentItem = 0;
    /**
     * Zero until measureItems runs; onDraw and doScroll both check for it before using it.
     */
    private int itemHeight = 0;
    // How far the items are moved down from their rest position, less than one item.
    private int scrollOffset = 0;
    /**
     * Item views cached by index; the cache is cleared when the adapter changes, and each view is
     * otherwise built once and reused.
     */
    private SparseArray<View> itemViews = new SparseArray<View>();
    // Parent for inflating the item views; it is never shown.
    private LinearLayout itemParent;
    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * The Scroller position seen in the last animation frame; each frame scrolls by the difference
     * from it.
     */
    private int lastScrollY;
    /**
     * True between the scrolling-started and scrolling-finished notifications.
     */
    private boolean isScrollingPerformed;
    /**
     * True while the Scroller runs a justify animation rather than a fling, so the animation stops
     * at rest instead of justifying again.
     */
    private boolean justifying;
    private Paint linePaint;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemParent = new LinearLayout(context);
        itemParent.setOrientation(LinearLayout.VERTICAL);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        linePaint = new Paint();
        linePaint.setColor(0xFFDDDDDD);
        // The line is density pixels wide, but never less than one pixel.
        linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    /**
     * Replaces the items; the current index is kept (setCurrentItem moves it).
     */
    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        // Stopping first resets scrollOffset, so no offset from the old items carries over to the
        // new ones.
        stopScrolling();
        adapter = viewAdapter;
        // Clearing the cache makes getItemView ask the new adapter for every view.
        itemViews.clear();
        measureItems();
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the items is ignored. A change is told to the changing listeners.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        // This also rejects every index while there is no adapter, because the count is then 0.
        if (index < 0 || index >= count) return;
        stopScrolling();
        changeCurrent(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeCurrent(int index) {
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        // Iterates over a copy, so a listener may add listeners while it is being notified without
        // breaking the loop.
        for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            l.onChanged(this, old, index);
        }
    }

    private View getItemView(int index) {
        View view = itemViews.get(index);
        if (view == null) {
            // Passing itemParent lets the adapter's inflate call resolve the item's layout params
            // without attaching the view.
            view = adapter.getItem(index, null, itemParent);
            if (view != null) itemViews.put(index, view);
        }
        return view;
    }

    // Builds every item view; the item height is the tallest item. Returns the widest item.
    private int measureItems() {
        int maxWidth = 0;
        int maxHeight = 0;
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            View view = getItemView(i);
            if (view == null) continue;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // An item with a fixed positive height is measured at exactly that height; any other
            // item takes its natural height.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
            maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, view.getMeasuredHeight());
        }
        // Falls back to 36dp only when no item has ever been measured, so an empty adapter keeps
        // an earlier height. At density 3 the fallback is 108 pixels.
        if (maxHeight > 0) {
            itemHeight = maxHeight;
        } else if (itemHeight == 0) {
            itemHeight = (int) (36 * getResources().getDisplayMetrics().density);
        }
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureItems() + getPaddingLeft() + getPaddingRight();
        // For example, 5 visible items of 108 pixels with no padding ask for 540 pixels of height.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemHeight == 0) measureItems();
        int count = getItemsCount();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int centerY = getHeight() / 2;
        // Sets how many items are drawn on each side of the current one; the extra two cover
        // partly shown rows while the wheel is offset. A height of 540 with itemHeight 108 gives
        // 540 / 108 / 2 + 2 = 4.
        int half = getHeight() / itemHeight / 2 + 2;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) continue;
            View view = getItemView(i);
            if (view == null) continue;
            // Each item is measured and laid out at the content width and itemHeight before it is
            // drawn, since it has no parent to do this.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemHeight);
            // The current item is centered on centerY, and its neighbours sit whole item heights
            // away, all shifted by scrollOffset. With centerY 270, itemHeight 108 and offset 20,
            // item currentItem + 1 gets top 270 - 54 + 108 + 20 = 344.
            int top = centerY - itemHeight / 2 + (i - currentItem) * itemHeight + scrollOffset;
            canvas.save();
            canvas.translate(getPaddingLeft(), top);
            view.draw(canvas);
            canvas.restore();
        }
        // the band of the current item
        float top = centerY - itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when disabled or empty, so the touch is consumed here.
        if (!isEnabled() || getItemsCount() == 0) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Stops a scrolling parent from taking over the gesture once it starts on the wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // An up event the detector did not consume, meaning no fling, justifies the wheel; a fling
        // instead comes to rest through the animation.
        if (!gestureDetector.onTouchEvent(event) && event.getActionMasked() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a fling or a justify stops it where it is, leaving scrollOffset for
            // the new drag to continue from.
            if (!scroller.isFinished() || justifying) {
                scroller.forceFinished(true);
                removeCallbacks(animation);
                justifying = false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is the previous position minus the current one, so it is negated: a finger
            // moving down gives a positive delta and moves the items down.
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollY = 0;
            justifying = false;
            // The fling starts at 0 with bounds wide enough that the items, not the Scroller, set
            // the limit. When doScroll reports reaching the first or last item, the animation
            // stops the fling.
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
            removeCallbacks(animation);
            postOnAnimation(animation);
            return true;
        }
    };

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                l.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                l.onScrollingFinished(this);
            }
        }
        // Redraws even when no notification fires, so the wheel appears at its final position.
        invalidate();
    }

    // Stops any movement at once, at rest on the current item.
    private void stopScrolling() {
        scroller.forceFinished(true);
        removeCallbacks(animation);
        justifying = false;
        scrollOffset = 0;
        finishScrolling();
    }

    /**
     * Moves the items by delta pixels (down when positive), changing the current item for each
     * whole item passed. Returns true when the wheel hit its first or last item.
     */
    private boolean doScroll(int delta) {
        int count = getItemsCount();
        // With nothing to scroll it reports an end, so the animation stops at once.
        if (count == 0 || itemHeight == 0) return true;
        scrollOffset += delta;
        // Integer division truncates toward zero, so steps counts the whole items passed in either
        // direction. With itemHeight 108, currentItem 3 and scrollOffset 250, steps is 2, pos
        // becomes 1 and 34 pixels of offset remain.
        int steps = scrollOffset / itemHeight;
        int pos = currentItem - steps;
        boolean hitEnd = false;
        // Past the first item, only currentItem steps are taken, landing on 0. Past the last item,
        // the steps are limited so they land on count - 1.
        if (pos < 0) {
            steps = currentItem;
            pos = 0;
        } else if (pos >= count) {
            steps = currentItem - count + 1;
            pos = count - 1;
        }
        scrollOffset -= steps * itemHeight;
        // At the first item the items cannot move further down, and at the last item not further
        // up. The leftover offset is dropped and the end is reported.
        if ((pos == 0 && scrollOffset > 0) || (pos == count - 1 && scrollOffset < 0)) {
            scrollOffset = 0;
            hitEnd = true;
        }
        changeCurrent(pos);
        invalidate();
        return hitEnd;
    }

    // Brings the wheel to rest on the nearest item.
    private void justify() {
        if (scrollOffset == 0) {
            finishScrolling();
            return;
        }
        // By default the wheel returns to the current item. Past half an item toward a neighbour,
        // it completes the step instead, and doScroll changes currentItem when the offset reaches
        // a whole item. With itemHeight 108 and offset 70, the distance is 108 - 70 = 38.
        int distance = -scrollOffset;
        if (scrollOffset > itemHeight / 2 && currentItem > 0) {
            distance = itemHeight - scrollOffset;
        } else if (scrollOffset < -itemHeight / 2 && currentItem < getItemsCount() - 1) {
            distance = -itemHeight - scrollOffset;
        }
        // lastScrollY starts at 0 because startScroll begins at 0, so the first frame's delta is
        // the Scroller's first position.
        lastScrollY = 0;
        justifying = true;
        scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        removeCallbacks(animation);
        postOnAnimation(animation);
    }

    private Runnable animation = new Runnable() {
        @Override
        public void run() {
            // Advances the Scroller to the current time; it returns false once the Scroller has
            // finished.
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            // Only a nonzero step scrolls, and reaching the first or last item stops the Scroller
            // at once.
            if (delta != 0 && doScroll(delta)) {
                scroller.forceFinished(true);
                more = false;
            }
            if (more) {
                postOnAnimation(this);
            } else if (justifying) {
                justifying = false;
                scrollOffset = 0;
                finishScrolling();
            } else {
                // A finished fling is followed by a justify from wherever it stopped; justify
                // finishes at once if the offset is already 0.
                justify();
            }
        }
    };
}
