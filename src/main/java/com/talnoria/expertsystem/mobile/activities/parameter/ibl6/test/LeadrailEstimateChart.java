/*
 * Draws a line chart of recorded measurements against a band around their mean, and returns the
 * Intent that shows it. Each record string from getRecordData is split on commas: field 0 becomes
 * the x value and the absolute value of field 3 becomes y. The loop collects the points, the y
 * total, a rounded-up y ceiling and the last x. These give the mean and the axis bounds. The data
 * series is then drawn beside three horizontal lines at the mean and at 5 above and below it.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;

import com.talnoria.expertsystem.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * @类功能说明: 导轨与导靴间的间隙的评定  /平层停靴间隔评定
 */

public class LeadrailEstimateChart extends AbstractBaseChart{

    public Intent execute(Activity activity) {

        // A record with fewer than four comma-separated fields throws here, as does a non-numeric
        // field.
        ArrayList<String> valuesList = getRecordData(activity);

        // An empty record list leaves meanY at 0.
        int length = valuesList.size();
        double[] x = new double[length];
        double[] y = new double[length];
        double sumYvalue = 0;
        int maxY = 0,maxX=0;
        // maxX comes from the last record's x only, so the axis ends just past that point; e.g. a
        // last x of 12.4 gives maxX 13.
        for (int i = 0; i < length ;i++){
             String value = valuesList.get(i);
             String[] values = value.split(",");
             x[i] = Double.parseDouble(values[0]);
             y[i] = Math.abs(Double.parseDouble(values[3]));
            // The test is against the already rounded-up maxY: y 3.2 sets maxY to 4, and a later y
            // of 3.5 leaves it at 4.
            if (y[i] > maxY)
                maxY = (int) y[i] + 1;
            sumYvalue += y[i];
            if (i == length - 1)
                maxX = (int) x[i] + 1;
        }
        double meanY = length > 0 ? sumYvalue / length : 0;

        // Six units of headroom above the largest value and the lower bound of meanY - 6 keep the
        // ±5 lines inside the view; e.g. meanY 2 and maxY 4 give a y range of -4 to 10.
        maxY += 6;

        //获取标题
        String[] titles = new String[] { activity.getString(R.string.test_lec_title_1),
                activity.getString(R.string.test_lec_title_2), activity.getString(R.string.test_lec_title_3),
                activity.getString(R.string.test_lec_title_4)};
        List<double[]> xs = new ArrayList<double[]>();
        for (int i = 0; i < 4; i++) {
            xs.add(x);
            xs.add(new double[] { 0, maxX });
            xs.add(new double[] { 0, maxX });
            xs.add(new double[] { 0, maxX });
        }
        List<double[]> ys = new ArrayList<double[]>();
        ys.add(y);//磨损量
        // Each reference line is a two-point series at a constant y, drawn from x 0 to maxX.
        ys.add(new double[] { meanY, meanY });//平均值
        ys.add(new double[] { meanY + 5, meanY + 5 });//参考值5间隙上限
        ys.add(new double[] { meanY - 5, meanY - 5 });//参考值5间隙下限

        // Colors and styles are matched by position to titles and ys: green filled circles for the
        // data, yellow for the mean, red for both limits.
        int[] colors = new int[] { Color.GREEN, Color.YELLOW, Color.RED, Color.RED };
        PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.POINT, PointStyle.POINT,
                PointStyle.POINT };
        XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
        int length1 = renderer.getSeriesRendererCount();
        for (int i = 0; i < length1; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }

        double minX = 0;

        setChartSettings(renderer, activity.getString(R.string.test_lec_title), "", "", minX, maxX, meanY - 6,
                maxY, Color.LTGRAY, Color.LTGRAY);
        renderer.setXLabels(12);
        renderer.setYLabels(10);
        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.CENTER);
        renderer.setZoomButtonsVisible(true);
        renderer.setLabelsTextSize(30);

        // Pan and zoom limits equal the initial view, so the user cannot move outside the computed
        // bounds.
        renderer.setPanLimits(new double[] { minX, maxX, meanY - 6, maxY });
        renderer.setZoomLimits(new double[] { minX, maxX, meanY - 6, maxY });
        XYMultipleSeriesDataset dataSet = buildDataset(titles, xs, ys);
        return ChartFactory.getLineChartIntent(activity, dataSet, renderer, null, meanY);
    }
}
