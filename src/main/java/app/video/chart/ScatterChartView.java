/*
 * Supplies a scatter chart to the base chart view and passes every setting through unchanged.
 */
package app.video.chart;

import android.content.Context;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.ScatterChart;

/** A scatter chart of the chart timeline (type "scatter"). */
public class ScatterChartView extends ChartView {
    public ScatterChartView(Context context) {
        super(context);
    }

    /**
     * refreshRate is in seconds. The base class fetches now, and again after each answer.
     */
    public void loadChart(String titleColor, String bgColor, int width, int height, String title, String dataUrl, Typeface typeface, int fontSize, int refreshRate) {
        load(new ScatterChart(getContext()), titleColor, bgColor, width, height, title, dataUrl, typeface, fontSize, refreshRate);
    }
}
