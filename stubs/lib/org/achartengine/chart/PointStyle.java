/*
 * Local stand-in for the org.achartengine chart library (chart.PointStyle), written from this
 * app's calls; only the members the app calls.
 */
package org.achartengine.chart;

/**
 * How the points of a series are marked: POINT as a dot the width of the line, CIRCLE as a circle
 * of the renderer's point size.
 */
public enum PointStyle {
    POINT, CIRCLE
}
