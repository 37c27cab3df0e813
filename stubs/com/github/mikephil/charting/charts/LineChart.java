/*
 * Draws bars, not the library's connected lines.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

/** Stand-in for MPAndroidChart's LineChart (not served): drawn as the plain Chart stand-in draws. */
public class LineChart extends Chart {
    public LineChart(Context context) {
        super(context);
    }
}
