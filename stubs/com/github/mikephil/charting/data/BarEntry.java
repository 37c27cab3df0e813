/*
 * The library's BarEntry also keeps positive and negative sums and the range of each stacked part.
 */
package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's BarEntry (not served): a stacked bar, its value the sum of its parts. */
public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float[] yVals, Object data) {
        super(x, sum(yVals), data);
        this.yVals = yVals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) sum += value;
        return sum;
    }
}
