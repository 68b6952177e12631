package com.talnoria.expertsystem.mobile.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnDrawListener;
import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnLoadCompleteListener;
import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnPageChangeListener;
import com.talnoria.expertsystem.mobile.pdfviewer.util.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows one page of a PDF document at a time through {@link PdfRenderer}. The page is fitted to
 * the view and can be zoomed (pinch or {@link #zoomTo(float)}) and panned; a horizontal swipe
 * turns the page. Pages are counted from 1.
 */
public class PDFView extends View {
    private static final String TAG = "PDFView";
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;
    /** The page bitmap is rendered at most at this zoom; higher zooms scale that bitmap up. */
    private static final float MAX_RENDER_ZOOM = 2f;

    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mRenderer;
    private int mPageCount;
    private int mCurrentPage;
    private float mZoom = 1f;
    private float mOffsetX, mOffsetY;

    private Bitmap mPageBitmap;
    private int mBitmapPage;
    private float mBitmapZoom;
    private int mBitmapViewWidth, mBitmapViewHeight;
    /** Size of the current page in PDF points. */
    private int mPageWidth, mPageHeight;

    private boolean mShowMinimap;
    private boolean mSwipeEnabled = true;
    private OnDrawListener mOnDrawListener;
    private OnLoadCompleteListener mOnLoadCompleteListener;
    private OnPageChangeListener mOnPageChangeListener;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mMinimapPaint = new Paint();
    private final RectF mPageRect = new RectF();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinimapPaint.setStyle(Paint.Style.STROKE);
        mMinimapPaint.setStrokeWidth(2f);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mOffsetX += distanceX;
                mOffsetY += distanceY;
                clampOffsets();
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A swipe turns the page only while the page is not wider than the view, so a
                // zoomed page is panned instead.
                if (!mSwipeEnabled || Math.abs(velocityX) <= Math.abs(velocityY)
                        || displayedWidth() > getWidth() + 1) {
                    return false;
                }
                if (velocityX < 0 && mCurrentPage < mPageCount) {
                    jumpTo(mCurrentPage + 1);
                } else if (velocityX > 0 && mCurrentPage > 1) {
                    jumpTo(mCurrentPage - 1);
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mZoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * Copies the named asset into the cache folder and returns a configurator for it. Throws when
     * the asset cannot be read.
     */
    public Configurator fromAsset(String assetName) throws IOException {
        File file = new File(getContext().getCacheDir(), assetName);
        InputStream in = getContext().getAssets().open(assetName);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return new Configurator(file);
    }

    /**
     * Collects the display options and listeners, then {@link #load()} opens the document.
     */
    public class Configurator {
        private final File mFile;
        private int mDefaultPage = 1;
        private boolean mMinimap;
        private boolean mSwipe = true;
        private OnDrawListener mDraw;
        private OnLoadCompleteListener mLoad;
        private OnPageChangeListener mPageChange;

        private Configurator(File file) {
            mFile = file;
        }

        /** The page shown first, counted from 1. */
        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        /** Shows a small outline of the page with the visible part marked while zoomed in. */
        public Configurator showMinimap(boolean show) {
            mMinimap = show;
            return this;
        }

        /** Lets a horizontal swipe turn the page. */
        public Configurator enableSwipe(boolean enable) {
            mSwipe = enable;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            mDraw = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mPageChange = listener;
            return this;
        }

        /**
         * Opens the document on the next turn of the main loop; the load and page listeners are
         * called from there.
         */
        public void load() {
            mShowMinimap = mMinimap;
            mSwipeEnabled = mSwipe;
            mOnDrawListener = mDraw;
            mOnLoadCompleteListener = mLoad;
            mOnPageChangeListener = mPageChange;
            PdfReader.setDocument(mFile);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    open(mFile, mDefaultPage);
                }
            });
        }
    }

    private void open(File file, int defaultPage) {
        closeDocument();
        try {
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFileDescriptor);
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + file, e);
            closeDocument();
            return;
        }
        mPageCount = mRenderer.getPageCount();
        if (mOnLoadCompleteListener != null) {
            mOnLoadCompleteListener.loadComplete(mPageCount);
        }
        jumpTo(defaultPage);
    }

    /**
     * Shows the given page, counted from 1. Values outside the document go to the first or last
     * page. The page listener is told every time.
     */
    public void jumpTo(int page) {
        if (mRenderer == null || mPageCount == 0) {
            return;
        }
        mCurrentPage = Math.max(1, Math.min(page, mPageCount));
        mOffsetX = 0;
        mOffsetY = 0;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(mCurrentPage, mPageCount);
        }
    }

    /** Sets the zoom, 1 being the page fitted to the view; kept between 1 and 3. */
    public void zoomTo(float zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
        clampOffsets();
        invalidate();
    }

    public float getZoom() {
        return mZoom;
    }

    /** Number of pages, 0 until the document is open. */
    public int getPageCount() {
        return mPageCount;
    }

    /** The page shown, counted from 1; 0 until the document is open. */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            handled |= mGestureDetector.onTouchEvent(event);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer == null || mCurrentPage == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        renderPageIfNeeded();
        float width = displayedWidth();
        float height = displayedHeight();
        // A page smaller than the view is centred; a larger one is moved by the pan offsets.
        float left = width <= getWidth() ? (getWidth() - width) / 2 : -mOffsetX;
        float top = height <= getHeight() ? (getHeight() - height) / 2 : -mOffsetY;
        mPageRect.set(left, top, left + width, top + height);
        canvas.drawBitmap(mPageBitmap, null, mPageRect, mPaint);
        if (mShowMinimap && mZoom > MIN_ZOOM) {
            drawMinimap(canvas, left, top, width, height);
        }
        if (mOnDrawListener != null) {
            mOnDrawListener.onLayerDrawn(canvas, width, height, mCurrentPage);
        }
    }

    private void drawMinimap(Canvas canvas, float left, float top, float width, float height) {
        float scale = getWidth() / 5f / width;
        float mapWidth = width * scale;
        float mapHeight = height * scale;
        float mapLeft = getWidth() - mapWidth - 10;
        float mapTop = 10;
        RectF map = new RectF(mapLeft, mapTop, mapLeft + mapWidth, mapTop + mapHeight);
        canvas.drawBitmap(mPageBitmap, null, map, mPaint);
        mMinimapPaint.setColor(Color.DKGRAY);
        canvas.drawRect(map, mMinimapPaint);
        RectF visible = new RectF(
                mapLeft + Math.max(0, -left) * scale,
                mapTop + Math.max(0, -top) * scale,
                mapLeft + Math.min(width, getWidth() - left) * scale,
                mapTop + Math.min(height, getHeight() - top) * scale);
        mMinimapPaint.setColor(Color.RED);
        canvas.drawRect(visible, mMinimapPaint);
    }

    /**
     * Renders the current page into mPageBitmap unless the bitmap already holds it at the same
     * size.
     */
    private void renderPageIfNeeded() {
        float renderZoom = Math.min(mZoom, MAX_RENDER_ZOOM);
        if (mPageBitmap != null && mBitmapPage == mCurrentPage && mBitmapZoom == renderZoom
                && mBitmapViewWidth == getWidth() && mBitmapViewHeight == getHeight()) {
            return;
        }
        // Only one page may be open at a time, so it is closed whatever happens.
        PdfRenderer.Page page = mRenderer.openPage(mCurrentPage - 1);
        try {
            mPageWidth = page.getWidth();
            mPageHeight = page.getHeight();
            float scale = fitScale() * renderZoom;
            int width = Math.max(1, Math.round(mPageWidth * scale));
            int height = Math.max(1, Math.round(mPageHeight * scale));
            if (mPageBitmap != null) {
                mPageBitmap.recycle();
            }
            mPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mPageBitmap.eraseColor(Color.WHITE);
            page.render(mPageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
        mBitmapPage = mCurrentPage;
        mBitmapZoom = renderZoom;
        mBitmapViewWidth = getWidth();
        mBitmapViewHeight = getHeight();
    }

    /** Scale from PDF points to pixels that fits the whole page in the view. */
    private float fitScale() {
        if (mPageWidth == 0 || mPageHeight == 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) mPageWidth, getHeight() / (float) mPageHeight);
    }

    private float displayedWidth() {
        return mPageWidth * fitScale() * mZoom;
    }

    private float displayedHeight() {
        return mPageHeight * fitScale() * mZoom;
    }

    private void clampOffsets() {
        mOffsetX = Math.max(0, Math.min(mOffsetX, displayedWidth() - getWidth()));
        mOffsetY = Math.max(0, Math.min(mOffsetY, displayedHeight() - getHeight()));
    }

    private void closeDocument() {
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
            mFileDescriptor = null;
        }
        if (mPageBitmap != null) {
            mPageBitmap.recycle();
            mPageBitmap = null;
        }
        mPageCount = 0;
        mCurrentPage = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeDocument();
    }
}
