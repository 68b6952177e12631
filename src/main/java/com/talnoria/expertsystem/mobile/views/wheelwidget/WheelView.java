package com.talnoria.expertsystem.mobile.views.wheelwidget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.views.wheelwidget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel of items, the current one in the middle between two lines. It is dragged and
 * flung with the finger and always comes to rest with one item centred. Listeners are told when
 * the current item changes, when scrolling starts and finishes, and when an item is tapped.
 * <p>
 * Items come from a {@link WheelAdapter} of texts; each text is shown in a TextView built by a
 * {@link WheelViewAdapter}. The item views are laid out in a column that is never attached to
 * the window: the wheel measures it and draws it itself, shifted by the scrolling offset.
 */
public class WheelView extends View {
    /** Items shown at once; the middle one is the current item. */
    private static final int VISIBLE_ITEMS = 5;
    /** Duration of the move that settles the wheel on an item, in milliseconds. */
    private static final int JUSTIFY_DURATION = 400;
    private static final int ITEM_TEXT_SIZE_SP = 24;
    private static final int ITEM_PADDING_DP = 6;
    private static final int SHADOW_COLOR = 0xCCFFFFFF;
    private static final int LINE_COLOR = 0xFF33B5E5;

    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem = 0;
    private int mItemHeight = 0;

    /** Items not drawn but kept in view: one above and one below the visible ones. */
    private final LinearLayout mItemsLayout;
    private int mFirstItem;
    private boolean mItemsDirty = true;
    private final List<View> mRecycledItems = new LinkedList<View>();
    private final List<View> mRecycledEmptyItems = new LinkedList<View>();

    /**
     * How far the items are shifted from the rest position: positive moves them down and brings
     * earlier items towards the middle. It stays within one item height of the current item.
     */
    private int mScrollingOffset = 0;
    private boolean mIsScrollingPerformed = false;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    private int mLastScrollY;

    private final Paint mLinePaint;
    private final GradientDrawable mTopShadow;
    private final GradientDrawable mBottomShadow;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mItemsDirty = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        mTopShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {SHADOW_COLOR, 0x00FFFFFF});
        mBottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {SHADOW_COLOR, 0x00FFFFFF});
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Sets the texts of the wheel. The current item is not changed.
     */
    public void setAdapter(WheelAdapter adapter) {
        setViewAdapter(new TextItemAdapter(getContext(), adapter));
    }

    private void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        mViewAdapter.registerDataSetObserver(mDataObserver);
        mItemsLayout.removeAllViews();
        mRecycledItems.clear();
        mRecycledEmptyItems.clear();
        mItemsDirty = true;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Makes index the current item. Animated, the wheel turns there and the listeners see every
     * item passed; otherwise it jumps there at once.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (animated && mItemHeight != 0) {
            int distance = (mCurrentItem - index) * mItemHeight - mScrollingOffset;
            if (distance == 0) {
                return;
            }
            startScrolling();
            startMove(distance);
            return;
        }
        if (index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        mScrollingOffset = 0;
        mItemsDirty = true;
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, old, index);
        }
        invalidate();
    }

    /**
     * True from the first move of a drag, fling or animated turn until the wheel has settled.
     */
    public boolean getScrollingPerformed() {
        return mIsScrollingPerformed;
    }

    /**
     * Stops any movement at once, settles on the item nearest the middle and tells the scrolling
     * listeners that scrolling has finished.
     */
    public void finishScrolling() {
        mScroller.forceFinished(true);
        removeCallbacks(mAnimationRunnable);
        if (mScrollingOffset != 0) {
            int offset = mScrollingOffset;
            int count = getItemsCount();
            if (offset > mItemHeight / 2 && mCurrentItem > 0) {
                setCurrentItem(mCurrentItem - 1, false);
            } else if (offset < -mItemHeight / 2 && mCurrentItem < count - 1) {
                setCurrentItem(mCurrentItem + 1, false);
            }
            mScrollingOffset = 0;
        }
        if (mIsScrollingPerformed) {
            mIsScrollingPerformed = false;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    private int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    private void startScrolling() {
        if (!mIsScrollingPerformed) {
            mIsScrollingPerformed = true;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Shifts the items by delta pixels, passing to the next or previous items as whole item
     * heights go by. At the first and last item the shift stops half an item beyond; the return
     * value says whether it did.
     */
    private boolean doScroll(int delta) {
        int itemsCount = getItemsCount();
        if (itemsCount == 0 || mItemHeight == 0) {
            return true;
        }
        mScrollingOffset += delta;
        int count = mScrollingOffset / mItemHeight;
        int pos = mCurrentItem - count;
        if (pos < 0) {
            count = mCurrentItem;
            pos = 0;
        } else if (pos >= itemsCount) {
            count = mCurrentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        int offset = mScrollingOffset;
        if (pos != mCurrentItem) {
            setCurrentItem(pos, false);
        }
        mScrollingOffset = offset - count * mItemHeight;

        boolean atEdge = false;
        int limit = mItemHeight / 2;
        if (pos == 0 && mScrollingOffset > limit) {
            mScrollingOffset = limit;
            atEdge = true;
        } else if (pos == itemsCount - 1 && mScrollingOffset < -limit) {
            mScrollingOffset = -limit;
            atEdge = true;
        }
        invalidate();
        return atEdge;
    }

    /**
     * Moves the wheel so that the nearest item comes to the middle, or finishes scrolling when
     * one already is.
     */
    private void justify() {
        int offset = mScrollingOffset;
        int count = getItemsCount();
        int distance = -offset;
        if (offset > mItemHeight / 2 && mCurrentItem > 0) {
            distance = mItemHeight - offset;
        } else if (offset < -mItemHeight / 2 && mCurrentItem < count - 1) {
            distance = -mItemHeight - offset;
        }
        if (distance != 0) {
            startMove(distance);
        } else {
            finishScrolling();
        }
    }

    /**
     * Shifts the items by distance pixels over JUSTIFY_DURATION.
     */
    private void startMove(int distance) {
        mScroller.forceFinished(true);
        removeCallbacks(mAnimationRunnable);
        mLastScrollY = 0;
        mScroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        postOnAnimation(mAnimationRunnable);
    }

    /**
     * Runs a fling or a move frame by frame; when it ends (or hits the first or last item) the
     * wheel is settled on the nearest item.
     */

    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int y = mScroller.getCurrY();
                int delta = y - mLastScrollY;
                mLastScrollY = y;
                boolean atEdge = delta != 0 && doScroll(delta);
                if (!atEdge && !mScroller.isFinished()) {
                    postOnAnimation(this);
                    return;
                }
                mScroller.forceFinished(true);
            }
            justify();
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (mIsScrollingPerformed) {
                mScroller.forceFinished(true);
                removeCallbacks(mAnimationRunnable);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            mScroller.forceFinished(true);
            removeCallbacks(mAnimationRunnable);
            mLastScrollY = 0;
            mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
            postOnAnimation(mAnimationRunnable);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mIsScrollingPerformed || mItemHeight == 0) {
                return false;
            }
            int distance = (int) e.getY() - getHeight() / 2;
            int items = (distance + (distance > 0 ? mItemHeight / 2 : -mItemHeight / 2)) / mItemHeight;
            int index = mCurrentItem + items;
            if (index >= 0 && index < getItemsCount()) {
                for (OnWheelClickedListener listener : mClickingListeners) {
                    listener.onItemClicked(WheelView.this, index);
                }
            }
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mViewAdapter == null) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mIsScrollingPerformed && mScroller.isFinished()) {
            justify();
        }
        return true;
    }

    /**
     * Fills the column with the items from one above to one below the visible ones, reusing the
     * views taken out. Places beyond the first or last item get empty items.
     */
    private void buildItems() {
        for (int i = 0; i < mItemsLayout.getChildCount(); i++) {
            View child = mItemsLayout.getChildAt(i);
            int index = mFirstItem + i;
            if (index >= 0 && index < getItemsCount()) {
                mRecycledItems.add(child);
            } else {
                mRecycledEmptyItems.add(child);
            }
        }
        mItemsLayout.removeAllViews();
        mFirstItem = mCurrentItem - VISIBLE_ITEMS / 2 - 1;
        int count = getItemsCount();
        for (int i = 0; i < VISIBLE_ITEMS + 2; i++) {
            int index = mFirstItem + i;
            View view;
            if (index >= 0 && index < count) {
                view = mViewAdapter.getItem(index, mRecycledItems.isEmpty() ? null : mRecycledItems.remove(0),
                        mItemsLayout);
            } else {
                view = mViewAdapter.getEmptyItem(
                        mRecycledEmptyItems.isEmpty() ? null : mRecycledEmptyItems.remove(0), mItemsLayout);
            }
            mItemsLayout.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mItemsDirty = false;
    }

    /**
     * Measures and places the item column for a wheel of the given inner width.
     */
    private void layoutItems(int innerWidth) {
        mItemsLayout.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mItemsLayout.layout(0, 0, innerWidth, mItemsLayout.getMeasuredHeight());
        if (mItemsLayout.getChildCount() > 0) {
            mItemHeight = mItemsLayout.getChildAt(0).getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mViewAdapter == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (mItemsDirty) {
            buildItems();
        }
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        mItemsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = resolveSize(Math.max(mItemsLayout.getMeasuredWidth() + horizontalPadding,
                getSuggestedMinimumWidth()), widthMeasureSpec);
        layoutItems(Math.max(width - horizontalPadding, 0));
        int height = resolveSize(Math.max(mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewAdapter == null) {
            return;
        }
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (mItemsDirty || mFirstItem != mCurrentItem - VISIBLE_ITEMS / 2 - 1) {
            buildItems();
            layoutItems(innerWidth);
        }
        if (mItemHeight == 0) {
            return;
        }

        int center = getHeight() / 2;
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // The current item is the child at VISIBLE_ITEMS / 2 + 1; its middle goes to the centre.
        int top = center - mItemHeight / 2 - (VISIBLE_ITEMS / 2 + 1) * mItemHeight + mScrollingOffset;
        canvas.translate(getPaddingLeft(), top);
        mItemsLayout.draw(canvas);
        canvas.restore();

        int shadowHeight = mItemHeight * (VISIBLE_ITEMS / 2);
        mTopShadow.setBounds(0, center - mItemHeight / 2 - shadowHeight, getWidth(), center - mItemHeight / 2);
        mTopShadow.draw(canvas);
        mBottomShadow.setBounds(0, center + mItemHeight / 2, getWidth(), center + mItemHeight / 2 + shadowHeight);
        mBottomShadow.draw(canvas);

        canvas.drawLine(0, center - mItemHeight / 2, getWidth(), center - mItemHeight / 2, mLinePaint);
        canvas.drawLine(0, center + mItemHeight / 2, getWidth(), center + mItemHeight / 2, mLinePaint);
    }

    /**
     * Shows the texts of a {@link WheelAdapter} in centred TextViews, all as wide as its longest
     * text.
     */
    private static class TextItemAdapter implements WheelViewAdapter {
        private final Context mContext;
        private final WheelAdapter mAdapter;
        private final DataSetObservable mObservable = new DataSetObservable();

        TextItemAdapter(Context context, WheelAdapter adapter) {
            mContext = context;
            mAdapter = adapter;
        }

        @Override
        public int getItemsCount() {
            return mAdapter.getItemsCount();
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : createTextView();
            view.setText(mAdapter.getItem(index));
            return view;
        }

        @Override
        public View getEmptyItem(View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : createTextView();
            view.setText("");
            return view;
        }

        private TextView createTextView() {
            TextView view = new TextView(mContext);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, ITEM_TEXT_SIZE_SP);
            view.setTextColor(Color.BLACK);
            view.setGravity(Gravity.CENTER);
            view.setMaxLines(1);
            view.setEms(Math.max(mAdapter.getMaximumLength(), 1));
            int padding = (int) (ITEM_PADDING_DP * mContext.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return view;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }
    }
}
