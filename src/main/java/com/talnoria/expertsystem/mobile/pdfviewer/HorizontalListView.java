/*
 * Shows adapter items in a single row and scrolls them sideways by moving the children's positions
 * rather than using View scrolling. Setting an adapter or a data change raises mDataChanged, and
 * the next onMeasure or onLayout rebuilds every child from the adapter. onMeasure measures each
 * child at its natural width and sums the widths into mContentWidth. onLayout places the children
 * left to right, shifted by mScrollX. All touches go to a GestureDetector: drags call scrollToX,
 * which clamps the offset and asks for a new layout, and taps are matched to a child by its x
 * range.
 */
package com.talnoria.expertsystem.mobile.pdfviewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its items out in one row and scrolls sideways. Meant for short lists (such as
 * search hits): every item view is created and laid out. A tap on an item goes to the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Scroll offset in pixels, kept between 0 and the content width minus the view width.
     */
    private int mScrollX;
    /**
     * Sum of the children's measured widths plus the left and right padding, recomputed in each
     * onMeasure.
     */
    private int mContentWidth;
    /**
     * Starts true so the first measure builds the children. fillFromAdapter clears it.
     */
    private boolean mDataChanged = true;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, which keeps the offset and lets onLayout clamp it, invalidated
            // data also returns the row to its start.
            mDataChanged = true;
            mScrollX = 0;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left. For example, a 30 px leftward
                // drag at offset 100 asks for 130, which scrollToX then clamps.
                scrollToX(mScrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Child bounds already include the scroll shift and e.getX() is in this view's
                    // coordinates, so no offset is added. The child index equals the adapter
                    // position.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves to the new adapter, so changes in a replaced adapter no longer
        // trigger a layout.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mScrollX = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the item at position starts at the left edge, as far as the row allows. */
    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            // The child's left is already shifted by -mScrollX, so adding mScrollX back gives its
            // offset in the row. For example, left 40 at scroll 100 gives 140.
            scrollToX(getChildAt(position).getLeft() + mScrollX);
        }
    }

    private void scrollToX(int x) {
        // For example, content 900 wide in a 400 wide view gives a max of 500. Content narrower
        // than the view gives 0, so the row cannot scroll.
        int max = Math.max(0, mContentWidth - getWidth());
        int target = Math.max(0, Math.min(x, max));
        if (target != mScrollX) {
            mScrollX = target;
            requestLayout();
            invalidate();
        }
    }

    /** Rebuilds the item views from the adapter, passing the old views back for reuse. */
    private void fillFromAdapter() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Old children are kept by position so the adapter can reuse them. Views beyond the new
        // count are dropped.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        // The InLayout variants change children without requesting another layout, since this runs
        // inside measure or layout.
        removeAllViewsInLayout();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(child, -1, params, true);
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            fillFromAdapter();
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Children may be as tall as the padded height allows, or any height when the parent sets
        // no limit. Their width is always unbounded.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(heightSize - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
        int maxHeight = 0;
        mContentWidth = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            mContentWidth += child.getMeasuredWidth();
        }
        int height = maxHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Width is the parent's size when one is given, otherwise the content width. Under AT_MOST
        // the row shrinks to its content, for example content 300 within at most 500 gives 300.
        int width = widthMode == MeasureSpec.UNSPECIFIED ? mContentWidth : MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(mContentWidth, width);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // If the data changed after the last measure, the children are rebuilt and measured here
        // at the final size, so they have sizes before they are placed.
        if (mDataChanged) {
            fillFromAdapter();
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        // Re-clamps the offset for the current width. When the content is narrower than the view,
        // the upper bound is negative and the outer max makes it 0.
        mScrollX = Math.max(0, Math.min(mScrollX, mContentWidth - (right - left)));
        int x = getPaddingLeft() - mScrollX;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Each child is centred vertically in the view's height.
            int y = (height - h) / 2;
            child.layout(x, y, x + w, y + h);
            x += w;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every touch from the children lets the detector see drags that start on an item.
        // Taps are then found in onSingleTapUp.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
