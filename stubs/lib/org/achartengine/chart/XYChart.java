/*
 * Local stand-in for the org.achartengine chart library (chart.XYChart), written from this app's
 * calls; it holds only the members the app calls, plus what the stand-in's own view needs.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.Locale;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart: series i of the dataset is drawn with series renderer i (series without a
 * renderer, or with a transparent colour, are not drawn) inside axes, tick labels, grid, titles
 * and legend set by the multiple-series renderer. The axis range is the renderer's; an unset
 * (NaN) bound is fitted to the data.
 */
public class XYChart implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int MAX_TICKS = 50;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;

    /** plot area and range of the last draw, for mapping touches back to data */
    private transient RectF mPlot;
    private transient double[] mRange;

    /**
     * This XYChart is concrete and always draws a line chart, while the library's XYChart is
     * abstract and its line charts come from the LineChart subclass.
     */
    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** Plot area of the last draw, or null before the first one. */
    public RectF getPlotArea() {
        return mPlot;
    }

    /**
     * The current range as {minX, maxX, minY, maxY}: the renderer's bounds, with unset ones
     * fitted to the data.
     */
    public double[] getRange() {
        double[] r = { mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mRenderer.getYAxisMin(),
                mRenderer.getYAxisMax() };
        if (Double.isNaN(r[0]) || Double.isNaN(r[1]) || Double.isNaN(r[2]) || Double.isNaN(r[3])) {
            double[] fit = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
            synchronized (mDataset) {
                for (int i = 0; i < mDataset.getSeriesCount(); i++) {
                    XYSeries s = mDataset.getSeriesAt(i);
                    if (s.getItemCount() == 0) {
                        continue;
                    }
                    fit[0] = Math.min(fit[0], s.getMinX());
                    fit[1] = Math.max(fit[1], s.getMaxX());
                    fit[2] = Math.min(fit[2], s.getMinY());
                    fit[3] = Math.max(fit[3], s.getMaxY());
                }
            }
            for (int i = 0; i < 4; i += 2) {
                if (fit[i] > fit[i + 1]) {
                    fit[i] = 0;
                    fit[i + 1] = 1;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (Double.isNaN(r[i])) {
                    r[i] = fit[i];
                }
            }
        }
        for (int i = 0; i < 4; i += 2) {
            if (r[i + 1] <= r[i]) {
                r[i + 1] = r[i] + 1;
            }
        }
        return r;
    }

    /** Sets the renderer's axis range from {minX, maxX, minY, maxY}. */
    public void setRange(double[] range) {
        mRenderer.setXAxisMin(range[0]);
        mRenderer.setXAxisMax(range[1]);
        mRenderer.setYAxisMin(range[2]);
        mRenderer.setYAxisMax(range[3]);
    }

    public float toScreenX(double x) {
        return (float) (mPlot.left + (x - mRange[0]) * mPlot.width() / (mRange[1] - mRange[0]));
    }

    public float toScreenY(double y) {
        return (float) (mPlot.bottom - (y - mRange[2]) * mPlot.height() / (mRange[3] - mRange[2]));
    }

    public double toDataX(float screenX) {
        return mRange[0] + (screenX - mPlot.left) * (mRange[1] - mRange[0]) / mPlot.width();
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        paint.reset();
        // Antialiasing is always on here, while the library's charts follow the renderer's
        // antialiasing setting.
        paint.setAntiAlias(true);

        float labelSize = r.getLabelsTextSize();
        float axisTitleSize = r.getAxisTitleTextSize();
        float legendHeight = r.isShowLegend() ? r.getLegendTextSize() * 1.8f : 0;
        boolean hasTitle = r.getChartTitle() != null && r.getChartTitle().length() > 0;
        boolean hasXTitle = r.getXTitle() != null && r.getXTitle().length() > 0;
        boolean hasYTitle = r.getYTitle() != null && r.getYTitle().length() > 0;
        int[] m = r.getMargins();
        float top;
        float left;
        float bottom;
        float right;
        if (m != null) {
            top = m[0];
            left = m[1];
            // never so small that the X labels and title fall off the view
            bottom = Math.max(m[2], labelSize * 1.4f + (hasXTitle ? axisTitleSize * 1.4f : 0));
            right = m[3];
        } else {
            top = hasTitle ? r.getChartTitleTextSize() * 1.8f : labelSize;
            left = labelSize * 3 + (hasYTitle ? axisTitleSize * 1.5f : 0);
            bottom = labelSize * 1.6f + (hasXTitle ? axisTitleSize * 1.5f : 0);
            right = labelSize * 1.5f;
        }
        bottom += legendHeight;
        RectF plot = new RectF(x + left, y + top, x + width - right, y + height - bottom);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        double[] range = getRange();
        mPlot = plot;
        mRange = range;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(r.getMarginsColor());
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setColor(r.getBackgroundColor());
        canvas.drawRect(plot, paint);

        // ticks, grid and labels
        paint.setTextSize(labelSize);
        paint.setStrokeWidth(1);
        double xStep = niceStep(range[1] - range[0], r.getXLabels());
        paint.setTextAlign(r.getXLabelsAlign());
        int n = 0;
        for (double v = Math.ceil(range[0] / xStep) * xStep; v <= range[1] + xStep * 1e-9 && n < MAX_TICKS; v += xStep, n++) {
            float sx = toScreenX(v);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(sx, plot.top, sx, plot.bottom, paint);
            }
            paint.setColor(r.getXLabelsColor());
            canvas.drawText(format(v, xStep), sx, plot.bottom + labelSize * 1.2f, paint);
        }
        double yStep = niceStep(range[3] - range[2], r.getYLabels());
        Paint.Align yAlign = r.getYLabelsAlign();
        paint.setTextAlign(yAlign);
        float labelX = yAlign == Paint.Align.LEFT ? plot.left + 4
                : yAlign == Paint.Align.CENTER ? (x + plot.left) / 2 : plot.left - 4;
        n = 0;
        for (double v = Math.ceil(range[2] / yStep) * yStep; v <= range[3] + yStep * 1e-9 && n < MAX_TICKS; v += yStep, n++) {
            float sy = toScreenY(v);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(plot.left, sy, plot.right, sy, paint);
            }
            paint.setColor(r.getYLabelsColor(0));
            canvas.drawText(format(v, yStep), labelX, sy + labelSize / 3, paint);
        }

        // axes
        paint.setColor(r.getXAxisColor());
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        paint.setColor(r.getYAxisColor());
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);

        // titles
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        if (hasTitle) {
            paint.setTextSize(r.getChartTitleTextSize());
            canvas.drawText(r.getChartTitle(), x + width / 2f, y + r.getChartTitleTextSize() * 1.2f, paint);
        }
        paint.setTextSize(axisTitleSize);
        if (hasXTitle) {
            canvas.drawText(r.getXTitle(), plot.centerX(), plot.bottom + labelSize * 1.3f + axisTitleSize, paint);
        }
        if (hasYTitle) {
            canvas.save();
            canvas.rotate(-90, x + axisTitleSize, plot.centerY());
            canvas.drawText(r.getYTitle(), x + axisTitleSize, plot.centerY(), paint);
            canvas.restore();
        }

        // series
        canvas.save();
        canvas.clipRect(plot);
        synchronized (mDataset) {
            int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
            for (int i = 0; i < count; i++) {
                drawSeries(canvas, paint, mDataset.getSeriesAt(i), r.getSeriesRendererAt(i), range);
            }
        }
        canvas.restore();

        if (r.isShowLegend()) {
            drawLegend(canvas, paint, plot.left, y + height - legendHeight / 2);
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer sr, double[] range) {
        if (Color.alpha(sr.getColor()) == 0) {
            return;
        }
        paint.setColor(sr.getColor());
        paint.setStrokeWidth(sr.getLineWidth());
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        float[] points;
        int used = 0;
        synchronized (series) {
            int count = series.getItemCount();
            // from the last point left of the range to the first one right of it
            int start = 0;
            while (start + 1 < count && series.getX(start + 1) < range[0]) {
                start++;
            }
            int end = start;
            while (end < count && series.getX(end) <= range[1]) {
                end++;
            }
            end = Math.min(end + 1, count);
            points = new float[Math.max(0, end - start) * 2];
            for (int k = start; k < end; k++) {
                float sx = toScreenX(series.getX(k));
                float sy = toScreenY(series.getY(k));
                if (k == start) {
                    path.moveTo(sx, sy);
                } else {
                    path.lineTo(sx, sy);
                }
                points[used++] = sx;
                points[used++] = sy;
            }
        }
        canvas.drawPath(path, paint);
        if (sr.getPointStyle() == PointStyle.CIRCLE) {
            paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int k = 0; k < used; k += 2) {
                canvas.drawCircle(points[k], points[k + 1], mRenderer.getPointSize(), paint);
            }
        } else {
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawPoints(points, 0, used, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawLegend(Canvas canvas, Paint paint, float left, float centerY) {
        float size = mRenderer.getLegendTextSize();
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(3);
        float sx = left;
        synchronized (mDataset) {
            int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
            for (int i = 0; i < count; i++) {
                String title = mDataset.getSeriesAt(i).getTitle();
                paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
                canvas.drawLine(sx, centerY, sx + size * 1.5f, centerY, paint);
                paint.setColor(mRenderer.getLabelsColor());
                canvas.drawText(title, sx + size * 2, centerY + size / 3, paint);
                // Legend entries stay on one row even past the right edge, while the library's
                // legend starts a new row when an entry would not fit.
                sx += size * 3 + paint.measureText(title);
            }
        }
    }

    /** A step of 1, 2 or 5 times a power of ten giving about count intervals over span. */
    static double niceStep(double span, int count) {
        double raw = span / Math.max(1, count);
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / mag;
        return (norm < 1.5 ? 1 : norm < 3 ? 2 : norm < 7 ? 5 : 10) * mag;
    }

    static String format(double value, double step) {
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step) - 1e-9);
        if (Math.abs(value) < step * 1e-9) {
            value = 0;
        }
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
