/*
 * Local stand-in for the org.achartengine chart library (renderer.XYMultipleSeriesRenderer),
 * written from this app's calls; it holds only the members the app calls, plus what the
 * stand-in's own drawing reads.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a whole chart: titles, colours, text sizes, margins, the visible axis range (NaN
 * means "fit the data"), label counts, and what zooming and panning may do. Zoom and pan change
 * the axis range kept here. Only one Y scale (scale 0) exists.
 */
public class XYMultipleSeriesRenderer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

    private String mChartTitle = "";
    private String mXTitle = "";
    private String mYTitle = "";
    private float mChartTitleTextSize = 15;
    private float mAxisTitleTextSize = 12;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private float mPointSize = 3;

    private int mBackgroundColor = Color.BLACK;
    private int mMarginsColor = Color.BLACK;
    private int mXAxisColor = Color.LTGRAY;
    private int mYAxisColor = Color.LTGRAY;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private int mLabelsColor = Color.LTGRAY;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;

    /** top, left, bottom, right; null lets the chart size them from the text sizes */
    private int[] mMargins;

    private double mXAxisMin = Double.NaN;
    private double mXAxisMax = Double.NaN;
    private double mYAxisMin = Double.NaN;
    private double mYAxisMax = Double.NaN;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.RIGHT;
    private boolean mShowGrid;
    private boolean mShowLegend = true;

    private boolean mZoomButtonsVisible;
    private boolean mZoomEnabled = true;
    private boolean mExternalZoomEnabled = true;
    private boolean mPanEnabled = true;
    private boolean mClickEnabled;
    private boolean mInScroll;
    /** minX, maxX, minY, maxY that zooming and panning may not leave; null for none */
    private double[] mPanLimits;
    private double[] mZoomLimits;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getYTitle() {
        return mYTitle;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    /** Sets both the X and the Y axis colour. */
    public void setAxesColor(int color) {
        mXAxisColor = color;
        mYAxisColor = color;
    }

    public int getXAxisColor() {
        return mXAxisColor;
    }

    public void setXAxisColor(int color) {
        mXAxisColor = color;
    }

    public int getYAxisColor() {
        return mYAxisColor;
    }

    public void setYAxisColor(int color) {
        mYAxisColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    /** Colour of the chart and axis titles and of the legend text. */
    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    /**
     * Only Y scale 0 exists in this stub, and any other scale throws IllegalArgumentException; the
     * library's renderer can be built with several Y scales, each keeping its own label colour.
     */
    public int getYLabelsColor(int scale) {
        checkScale(scale);
        return mYLabelsColor;
    }

    public void setYLabelsColor(int scale, int color) {
        checkScale(scale);
        mYLabelsColor = color;
    }

    private static void checkScale(int scale) {
        if (scale != 0) {
            throw new IllegalArgumentException("only Y scale 0 exists, not " + scale);
        }
    }

    /**
     * This stub returns null until setMargins is called, unlike the library's renderer, which
     * starts with a set of default margins.
     */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public boolean isZoomButtonsVisible() {
        return mZoomButtonsVisible;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    /** Pinch zoom and the on-screen zoom buttons. */
    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    /** GraphicalView.zoomIn() / zoomOut() called by the app. */
    public boolean isExternalZoomEnabled() {
        return mExternalZoomEnabled;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        mExternalZoomEnabled = enabled;
    }

    public boolean isPanEnabled() {
        return mPanEnabled;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    /** When set, touches are left to the view's click listener instead of zooming and panning. */
    public boolean isClickEnabled() {
        return mClickEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    /** When set, the chart lets an enclosing scrolling parent take over drags. */
    public boolean isInScroll() {
        return mInScroll;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }

    public double[] getPanLimits() {
        return mPanLimits;
    }

    public void setPanLimits(double[] limits) {
        mPanLimits = limits;
    }

    public double[] getZoomLimits() {
        return mZoomLimits;
    }

    public void setZoomLimits(double[] limits) {
        mZoomLimits = limits;
    }
}
