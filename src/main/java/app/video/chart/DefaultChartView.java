/*
 * Supplies a pie chart and limits the data to a single series before the base conversion.
 */
package app.video.chart;

import android.content.Context;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;

import org.json.JSONArray;

import java.util.List;

/** The chart timeline's default type: a pie chart of the first data set, a slice per label. */
public class DefaultChartView extends ChartView {
    public DefaultChartView(Context context) {
        super(context);
    }

    public void loadChart(String titleColor, String bgColor, int width, int height, String title, String dataUrl, Typeface typeface, int fontSize, int refreshRate) {
        load(new PieChart(getContext()), titleColor, bgColor, width, height, title, dataUrl, typeface, fontSize, refreshRate);
    }

    @Override
    ChartData toData(JSONArray labels, List<String> names, List<float[]> values) {
        // subList keeps the first data set, or nothing when there are none. Three data sets chart
        // only the first, and an empty list gives empty chart data.
        return super.toData(labels, names.subList(0, Math.min(1, names.size())), values.subList(0, Math.min(1, values.size())));
    }
}
