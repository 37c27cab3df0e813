/*
 * There is no legend or description label, both of which the library's charts show by default.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's Chart (the library is not served): a plain renderer that draws
 * every chart type the same way, as groups of bars (one group per x, one colour per series, a
 * stacked entry as stacked parts) scaled to the largest value, with each entry's String data
 * as its label under the group.
 */
public abstract class Chart extends View {
    private static final int[] COLORS = {0xFF2196F3, 0xFFF44336, 0xFF4CAF50, 0xFFFFC107, 0xFF9C27B0, 0xFF00BCD4};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartData data;

    public Chart(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24);
    }

    public void setData(ChartData data) {
        this.data = data;
        invalidate();
    }

    public ChartData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data or empty data sets nothing is drawn, where the library's Chart draws its
        // no-data text.
        if (data == null || data.getDataSets().isEmpty()) return;
        int count = 0;
        float max = 0;
        for (DataSet set : data.getDataSets()) {
            count = Math.max(count, set.getValues().size());
            for (Entry entry : set.getValues()) max = Math.max(max, entry.getY());
        }
        if (count == 0 || max <= 0) return;
        int sets = data.getDataSets().size();
        float slot = getWidth() / (float) count, bar = slot / (sets + 1), base = getHeight() - paint.getTextSize() * 1.5f;
        for (int i = 0; i < sets; i++) {
            for (int j = 0; j < data.getDataSets().get(i).getValues().size(); j++) {
                Entry entry = data.getDataSets().get(i).getValues().get(j);
                float[] parts = entry instanceof BarEntry ? ((BarEntry) entry).getYVals() : new float[]{entry.getY()};
                float left = j * slot + (i + 0.5f) * bar, top = base;
                for (int k = 0; k < parts.length; k++) {
                    paint.setColor(COLORS[(i + k) % COLORS.length]);
                    float height = base * Math.max(parts[k], 0) / max;
                    canvas.drawRect(left, top - height, left + bar, top, paint);
                    top -= height;
                }
                if (i == 0 && entry.getData() instanceof String) {
                    paint.setColor(Color.GRAY);
                    canvas.drawText((String) entry.getData(), j * slot + slot / 2, getHeight() - paint.getTextSize() / 3, paint);
                }
            }
        }
    }
}
