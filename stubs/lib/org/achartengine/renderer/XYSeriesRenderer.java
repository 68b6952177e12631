/*
 * Local stand-in for the org.achartengine chart library (renderer.XYSeriesRenderer), written from
 * this app's calls; it holds only the members the app calls, plus what the stand-in's own drawing
 * reads.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/**
 * Look of one series: line colour and width, and how its points are marked. A transparent colour
 * hides the series.
 */
public class XYSeriesRenderer implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mFillPoints;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }
}
