/*
 * Draws bars, not the library's point shapes.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

/** Stand-in for MPAndroidChart's ScatterChart (not served): drawn as the plain Chart stand-in draws. */
public class ScatterChart extends Chart {
    public ScatterChart(Context context) {
        super(context);
    }
}
