/*
 * Draws bars, not the library's web of values around a centre.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

/** Stand-in for MPAndroidChart's RadarChart (not served): drawn as the plain Chart stand-in draws. */
public class RadarChart extends Chart {
    public RadarChart(Context context) {
        super(context);
    }
}
