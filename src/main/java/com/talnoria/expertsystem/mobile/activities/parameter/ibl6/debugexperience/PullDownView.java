package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugexperience;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

/**
 * A ListView with a pull-down header and a loading footer. Pulling the list down past the
 * header's height while it is at its top asks the listener to refresh. With auto fetch on,
 * scrolling near the end asks the listener for more rows; the footer shows a loading line until
 * the owner reports the result with one of the notify methods. The first load is started by the
 * owner, so the view begins in the loading state.
 */
public class PullDownView extends LinearLayout implements AbsListView.OnScrollListener {
    private static final float HEADER_HEIGHT_DP = 60f;

    /**
     * Receives the requests of the pull-down view.
     */
    public interface OnPullDownListener {
        void onRefresh();

        void onMore();
    }

    private ListView mListView;
    private FrameLayout mHeaderView;
    private View mFooterContent;
    private OnPullDownListener mOnPullDownListener;
    private int mHeaderHeight;
    private boolean mIsLoading = true;
    private boolean mHasMore = true;
    private boolean mAutoFetchMore = false;
    private int mAutoFetchIndex = 1;
    private float mDownY;
    private boolean mIsPulling = false;

    public PullDownView(Context context) {
        super(context);
        init(context);
    }

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mHeaderHeight = (int) (HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density);

        mHeaderView = new FrameLayout(context);
        ProgressBar headerProgress = new ProgressBar(context);
        mHeaderView.addView(headerProgress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mListView = new ListView(context);
        mListView.setOnScrollListener(this);
        mListView.setOnTouchListener(mPullTouchListener);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(HORIZONTAL);
        footer.setGravity(Gravity.CENTER);
        int padding = mHeaderHeight / 6;
        footer.setPadding(padding, padding, padding, padding);
        footer.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView footerText = new TextView(context);
        footerText.setText(R.string.loading_data);
        footerText.setPadding(padding, 0, 0, 0);
        footer.addView(footerText);
        FrameLayout footerFrame = new FrameLayout(context);
        footerFrame.addView(footer);
        mFooterContent = footer;
        mListView.addFooterView(footerFrame, null, false);
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        mOnPullDownListener = listener;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * With enable set, rows are asked for once the last visible row is within index rows of the
     * end of the list (the footer counts as a row, so 1 means "the footer is in view").
     */
    public void enableAutoFetchMore(boolean enable, int index) {
        mAutoFetchMore = enable;
        mAutoFetchIndex = index;
    }

    /**
     * The first page has arrived; more pages may follow.
     */
    public void notifyDidLoad() {
        mIsLoading = false;
        mHasMore = true;
        mFooterContent.setVisibility(View.GONE);
    }

    /**
     * A further page has arrived.
     */
    public void notifyDidMore() {
        mIsLoading = false;
        mFooterContent.setVisibility(View.GONE);
    }

    /**
     * The last page has arrived; nothing more is asked for until the next first load.
     */
    public void notifyDidMoreNoData() {
        mIsLoading = false;
        mHasMore = false;
        mFooterContent.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mAutoFetchMore || mIsLoading || !mHasMore || mOnPullDownListener == null) {
            return;
        }
        // Only rows of data, not the footer alone, make a list that can be continued.
        if (totalItemCount <= mListView.getFooterViewsCount()) {
            return;
        }
        int lastVisible = firstVisibleItem + visibleItemCount - 1;
        if (lastVisible >= totalItemCount - mAutoFetchIndex) {
            mIsLoading = true;
            mFooterContent.setVisibility(View.VISIBLE);
            mOnPullDownListener.onMore();
        }
    }

    private boolean isListAtTop() {
        if (mListView.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = mListView.getChildAt(0);
        return first == null || first.getTop() >= mListView.getPaddingTop();
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = mHeaderView.getLayoutParams();
        params.height = height;
        mHeaderView.setLayoutParams(params);
    }

    /**
     * Pulling down at the top of the list opens the header by half the finger's travel, up to
     * twice its height; letting go with the header fully open asks for a refresh.
     */
    private final OnTouchListener mPullTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = event.getY();
                    mIsPulling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float distance = event.getY() - mDownY;
                    if (distance > 0 && (mIsPulling || isListAtTop())) {
                        mIsPulling = true;
                        setHeaderHeight(Math.min((int) (distance / 2), mHeaderHeight * 2));
                        return true;
                    }
                    if (mIsPulling) {
                        mIsPulling = false;
                        setHeaderHeight(0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mIsPulling) {
                        boolean refresh = mHeaderView.getLayoutParams().height >= mHeaderHeight
                                && event.getActionMasked() == MotionEvent.ACTION_UP;
                        mIsPulling = false;
                        setHeaderHeight(0);
                        if (refresh && mOnPullDownListener != null) {
                            mOnPullDownListener.onRefresh();
                        }
                        return true;
                    }
                    break;
            }
            return false;
        }
    };
}
