/*
 * Local stand-in for the org.achartengine chart library (GraphicalView), written from this app's
 * calls; it holds only the members the app calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Locale;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A view drawing an {@link XYChart}. A one-finger drag pans and a pinch zooms (as the renderer
 * allows, inside its pan and zoom limits); the renderer's zoom buttons sit at the plot's lower
 * right. With the cross shown, a vertical line marks the touch point and each series' value there
 * is written at the plot's top left in the colour given for it.
 */
public class GraphicalView extends View {

    /**
     * The zoom rate is fixed at 1.5 here, while the library's view takes it from the renderer's
     * zoom rate setting, which defaults to 1.5.
     */
    private static final double ZOOM_RATE = 1.5;

    private final XYChart mChart;
    private final Paint mPaint = new Paint();
    private final ScaleGestureDetector mScaleDetector;

    private boolean mShowCross;
    private float mTouchX = Float.NaN;
    private int[] mTouchColors;

    private float mLastX;
    private float mLastY;
    private boolean mScaling;
    private final RectF mZoomInButton = new RectF();
    private final RectF mZoomOutButton = new RectF();

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        mChart = chart;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public XYChart getChart() {
        return mChart;
    }

    /** Zooms in around the plot's centre, when the renderer allows external zoom. */
    public void zoomIn() {
        if (mChart.getRenderer().isExternalZoomEnabled()) {
            zoomAtCentre(ZOOM_RATE);
        }
    }

    /** Zooms out around the plot's centre, when the renderer allows external zoom. */
    public void zoomOut() {
        if (mChart.getRenderer().isExternalZoomEnabled()) {
            zoomAtCentre(1 / ZOOM_RATE);
        }
    }

    /**
     * Moves the value cursor to the view x coordinate; colors[i] is the colour of series i's
     * value (transparent ones are not shown).
     */
    public void setTouchPointX(float x, int[] colors) {
        mTouchX = x;
        mTouchColors = colors;
        postInvalidate();
    }

    public void setShowCross(boolean show) {
        mShowCross = show;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
        RectF plot = mChart.getPlotArea();
        if (plot == null) {
            return;
        }
        if (mShowCross && !Float.isNaN(mTouchX) && mTouchColors != null) {
            drawCross(canvas, plot);
        }
        if (mChart.getRenderer().isZoomButtonsVisible()) {
            drawZoomButtons(canvas, plot);
        }
    }

    private void drawCross(Canvas canvas, RectF plot) {
        XYMultipleSeriesRenderer r = mChart.getRenderer();
        float sx = Math.max(plot.left, Math.min(plot.right, mTouchX));
        double dataX = mChart.toDataX(sx);
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(r.getXAxisColor());
        canvas.drawLine(sx, plot.top, sx, plot.bottom, mPaint);
        float size = r.getLabelsTextSize();
        mPaint.setTextSize(size);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(r.getLabelsColor());
        float ty = plot.top + size * 1.2f;
        canvas.drawText("x = " + String.format(Locale.US, "%.0f", dataX), plot.left + 6, ty, mPaint);
        XYMultipleSeriesDataset dataset = mChart.getDataset();
        synchronized (dataset) {
            int count = Math.min(dataset.getSeriesCount(), mTouchColors.length);
            for (int i = 0; i < count; i++) {
                if (Color.alpha(mTouchColors[i]) == 0) {
                    continue;
                }
                XYSeries s = dataset.getSeriesAt(i);
                int index = s.getIndexForX(dataX);
                if (index < 0) {
                    continue;
                }
                double value = s.getY(index);
                mPaint.setColor(mTouchColors[i]);
                canvas.drawCircle(mChart.toScreenX(s.getX(index)), mChart.toScreenY(value), size / 4, mPaint);
                ty += size * 1.2f;
                canvas.drawText(String.format(Locale.US, "%.2f", value), plot.left + 6, ty, mPaint);
            }
        }
    }

    private void drawZoomButtons(Canvas canvas, RectF plot) {
        float side = Math.max(48, mChart.getRenderer().getLabelsTextSize() * 1.6f);
        mZoomOutButton.set(plot.right - side - 8, plot.bottom - side - 8, plot.right - 8, plot.bottom - 8);
        mZoomInButton.set(mZoomOutButton.left - side - 8, mZoomOutButton.top, mZoomOutButton.left - 8,
                mZoomOutButton.bottom);
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.argb(175, 150, 150, 150));
        canvas.drawRoundRect(mZoomInButton, 8, 8, mPaint);
        canvas.drawRoundRect(mZoomOutButton, 8, 8, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(side / 10);
        float h = side / 4;
        canvas.drawLine(mZoomInButton.centerX() - h, mZoomInButton.centerY(), mZoomInButton.centerX() + h,
                mZoomInButton.centerY(), mPaint);
        canvas.drawLine(mZoomInButton.centerX(), mZoomInButton.centerY() - h, mZoomInButton.centerX(),
                mZoomInButton.centerY() + h, mPaint);
        canvas.drawLine(mZoomOutButton.centerX() - h, mZoomOutButton.centerY(), mZoomOutButton.centerX() + h,
                mZoomOutButton.centerY(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer r = mChart.getRenderer();
        if (r.isClickEnabled() || mChart.getPlotArea() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !r.isInScroll() && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (r.isZoomEnabled()) {
            mScaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScaling = false;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mScaling = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaling && event.getPointerCount() == 1 && r.isPanEnabled()) {
                    pan(event.getX() - mLastX, event.getY() - mLastY);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (r.isZoomButtonsVisible() && r.isZoomEnabled()) {
                    if (mZoomInButton.contains(event.getX(), event.getY())) {
                        zoomAtCentre(ZOOM_RATE);
                    } else if (mZoomOutButton.contains(event.getX(), event.getY())) {
                        zoomAtCentre(1 / ZOOM_RATE);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void zoomAtCentre(double factor) {
        double[] range = mChart.getRange();
        applyZoom(range, factor, (range[0] + range[1]) / 2, (range[2] + range[3]) / 2);
    }

    /** factor above 1 zooms in, keeping the data point under the focus where it is */
    private void zoom(double factor, float focusX, float focusY) {
        RectF plot = mChart.getPlotArea();
        double[] range = mChart.getRange();
        double cx = range[0] + (focusX - plot.left) * (range[1] - range[0]) / plot.width();
        double cy = range[2] + (plot.bottom - focusY) * (range[3] - range[2]) / plot.height();
        applyZoom(range, factor, cx, cy);
    }

    private void applyZoom(double[] range, double factor, double cx, double cy) {
        double[] limits = mChart.getRenderer().getZoomLimits();
        double[] next = {
                cx - (cx - range[0]) / factor, cx + (range[1] - cx) / factor,
                cy - (cy - range[2]) / factor, cy + (range[3] - cy) / factor };
        if (limits != null) {
            fitInside(next, 0, limits);
            fitInside(next, 2, limits);
        }
        mChart.setRange(next);
        postInvalidate();
    }

    private void pan(float dx, float dy) {
        RectF plot = mChart.getPlotArea();
        double[] range = mChart.getRange();
        double shiftX = -dx * (range[1] - range[0]) / plot.width();
        double shiftY = dy * (range[3] - range[2]) / plot.height();
        double[] next = { range[0] + shiftX, range[1] + shiftX, range[2] + shiftY, range[3] + shiftY };
        double[] limits = mChart.getRenderer().getPanLimits();
        if (limits != null) {
            fitInside(next, 0, limits);
            fitInside(next, 2, limits);
        }
        mChart.setRange(next);
        invalidate();
    }

    /** Shrinks and moves range[i..i+1] so it lies within limits[i..i+1]. */
    private static void fitInside(double[] range, int i, double[] limits) {
        double span = Math.min(range[i + 1] - range[i], limits[i + 1] - limits[i]);
        if (range[i] < limits[i]) {
            range[i] = limits[i];
            range[i + 1] = limits[i] + span;
        } else if (range[i + 1] > limits[i + 1]) {
            range[i + 1] = limits[i + 1];
            range[i] = limits[i + 1] - span;
        } else {
            range[i + 1] = range[i] + span;
        }
    }
}
