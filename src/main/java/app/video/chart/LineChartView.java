/*
 * Supplies a line chart to the base chart view and passes every setting through unchanged.
 */
package app.video.chart;

import android.content.Context;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.LineChart;

/** A line chart of the chart timeline (type "line"). */
public class LineChartView extends ChartView {
    public LineChartView(Context context) {
        super(context);
    }

    /**
     * refreshRate is in seconds. The base class fetches now, and again after each answer.
     */
    public void loadChart(String titleColor, String bgColor, int width, int height, String title, String dataUrl, Typeface typeface, int fontSize, int refreshRate) {
        load(new LineChart(getContext()), titleColor, bgColor, width, height, title, dataUrl, typeface, fontSize, refreshRate);
    }
}
