/*
 * Draws bars, not the library's circles.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

/** Stand-in for MPAndroidChart's BubbleChart (not served): drawn as the plain Chart stand-in draws. */
public class BubbleChart extends Chart {
    public BubbleChart(Context context) {
        super(context);
    }
}
