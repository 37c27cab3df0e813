/*
 * Bars stand upright here, not horizontal as in the library.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

/** Stand-in for MPAndroidChart's HorizontalBarChart (not served): drawn as the plain Chart stand-in draws. */
public class HorizontalBarChart extends Chart {
    public HorizontalBarChart(Context context) {
        super(context);
    }
}
