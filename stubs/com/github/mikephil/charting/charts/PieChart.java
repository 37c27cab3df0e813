/*
 * Draws bars, not the library's pie slices.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

/** Stand-in for MPAndroidChart's PieChart (not served): drawn as the plain Chart stand-in draws. */
public class PieChart extends Chart {
    public PieChart(Context context) {
        super(context);
    }
}
