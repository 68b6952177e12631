/*
 * Local stand-in for the org.achartengine chart library (model.XYMultipleSeriesDataset), written
 * from this app's calls; it holds only the members the app calls, plus what the stand-in's own
 * drawing reads.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The ordered list of series a chart draws; series i is drawn with series renderer i.
 */
public class XYMultipleSeriesDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized void clear() {
        mSeries.clear();
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
