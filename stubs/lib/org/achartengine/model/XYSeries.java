/*
 * Local stand-in for the org.achartengine chart library (model.XYSeries), written from this
 * app's calls; it holds only the members the app calls, plus what the stand-in's own drawing reads.
 */
package org.achartengine.model;

import java.io.Serializable;

/**
 * A named list of (x, y) points. Points are kept in insertion order; callers add them in
 * ascending x. Methods are synchronized because points are added off the UI thread while the
 * chart draws.
 */
public class XYSeries implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mTitle;
    private double[] mX = new double[16];
    private double[] mY = new double[16];
    private int mCount;
    private double mMinY = Double.MAX_VALUE;
    private double mMaxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public synchronized void add(double x, double y) {
        if (mCount == mX.length) {
            double[] nx = new double[mCount * 2];
            double[] ny = new double[mCount * 2];
            System.arraycopy(mX, 0, nx, 0, mCount);
            System.arraycopy(mY, 0, ny, 0, mCount);
            mX = nx;
            mY = ny;
        }
        mX[mCount] = x;
        mY[mCount] = y;
        mCount++;
        mMinY = Math.min(mMinY, y);
        mMaxY = Math.max(mMaxY, y);
    }

    public synchronized void clear() {
        mCount = 0;
        mMinY = Double.MAX_VALUE;
        mMaxY = -Double.MAX_VALUE;
    }

    public synchronized int getItemCount() {
        return mCount;
    }

    public synchronized double getX(int index) {
        if (index >= mCount) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mCount);
        }
        return mX[index];
    }

    public synchronized double getY(int index) {
        if (index >= mCount) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mCount);
        }
        return mY[index];
    }

    public synchronized double getMinX() {
        return mCount == 0 ? Double.MAX_VALUE : mX[0];
    }

    public synchronized double getMaxX() {
        return mCount == 0 ? -Double.MAX_VALUE : mX[mCount - 1];
    }

    public synchronized double getMinY() {
        return mMinY;
    }

    public synchronized double getMaxY() {
        return mMaxY;
    }

    /**
     * Index of the point whose x is nearest to the given x (points in ascending x), or -1 when
     * the series is empty.
     */
    public synchronized int getIndexForX(double x) {
        if (mCount == 0) {
            return -1;
        }
        int lo = 0;
        int hi = mCount - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (mX[mid] < x) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (lo > 0 && Math.abs(mX[lo - 1] - x) <= Math.abs(mX[lo] - x)) {
            return lo - 1;
        }
        return lo;
    }
}
