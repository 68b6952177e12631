/*
 * Local stand-in for the org.achartengine chart library (the activity that shows a chart built
 * by ChartFactory's intents), written from this app's calls.
 */
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;

import java.util.Locale;

import org.achartengine.chart.XYChart;

/**
 * Shows the chart carried by the intent full screen. The window title is the intent's title (or
 * the chart title when none is given) followed by the intent's value.
 */
public class GraphicalActivity extends Activity {

    static final String EXTRA_CHART = "chart";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_VALUE = "value";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XYChart chart = (XYChart) getIntent().getSerializableExtra(EXTRA_CHART);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = chart.getRenderer().getChartTitle();
        }
        setTitle(title + String.format(Locale.US, " (%.2f)", getIntent().getDoubleExtra(EXTRA_VALUE, 0)));
        setContentView(new GraphicalView(this, chart));
    }
}
