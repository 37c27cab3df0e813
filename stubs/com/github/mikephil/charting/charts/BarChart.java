/*
 * No axes, legend or description are drawn, unlike the library's BarChart by default.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

/** Stand-in for MPAndroidChart's BarChart (not served): drawn as the plain Chart stand-in draws. */
public class BarChart extends Chart {
    public BarChart(Context context) {
        super(context);
    }
}
