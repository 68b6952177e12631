/*
 * Local stand-in for the org.achartengine chart library (ChartFactory), written from this app's
 * calls; only the members the app calls.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds line charts, as a view to embed or as an intent for {@link GraphicalActivity}.
 */
public class ChartFactory {

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, new XYChart(dataset, renderer));
    }

    /**
     * An intent showing the line chart in {@link GraphicalActivity}, titled activityTitle (the
     * chart title when null) followed by value.
     */
    public static Intent getLineChartIntent(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String activityTitle, double value) {
        Intent intent = new Intent(context, GraphicalActivity.class);
        intent.putExtra(GraphicalActivity.EXTRA_CHART, new XYChart(dataset, renderer));
        intent.putExtra(GraphicalActivity.EXTRA_TITLE, activityTitle);
        intent.putExtra(GraphicalActivity.EXTRA_VALUE, value);
        return intent;
    }
}
