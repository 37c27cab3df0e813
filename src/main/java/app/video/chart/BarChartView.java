/*
 * Chooses a vertical or horizontal bar chart. When stacked, it reshapes the series into one
 * multi-value entry per label before the base view sets the data.
 */
package app.video.chart;

import android.content.Context;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Bars of the chart timeline: vertical or horizontal, and grouped or stacked (one bar per label, a part per data set). */
public class BarChartView extends ChartView {
    private boolean stacked;

    public BarChartView(Context context) {
        super(context);
    }

    public void loadChart(boolean vertical, String titleColor, String bgColor, int width, int height, String title, String dataUrl, Typeface typeface, int fontSize, int refreshRate, boolean stacked) {
        // Stored before load, whose fetch later leads to toData, so the choice already applies to
        // the first data.
        this.stacked = stacked;
        load(vertical ? new BarChart(getContext()) : new HorizontalBarChart(getContext()), titleColor, bgColor, width, height, title, dataUrl, typeface, fontSize, refreshRate);
    }

    @Override
    ChartData toData(JSONArray labels, List<String> names, List<float[]> values) {
        // Grouped bars keep the base class's layout of one series per data set.
        if (!stacked) return super.toData(labels, names, values);
        List<Entry> entries = new ArrayList<>();
        for (int j = 0; j < labels.length(); j++) {
            float[] parts = new float[values.size()];
            // Stacking counts x by the labels: a series shorter than the labels adds 0, and a
            // longer one is cut. Labels Jan and Feb with Sales [3,5] and Costs [2] give x0 [3,2]
            // and x1 [5,0].
            for (int i = 0; i < parts.length; i++) parts[i] = j < values.get(i).length ? values.get(i)[j] : 0;
            entries.add(new BarEntry(j, parts, labels.optString(j)));
        }
        // All parts form one series, named after the data sets joined with commas, for example
        // "Sales, Costs".
        return new ChartData(Collections.singletonList(new DataSet(entries, String.join(", ", names))));
    }
}
