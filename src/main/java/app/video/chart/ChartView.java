/*
 * Hosts one chart under a title and keeps it fed from a JSON URL. Subclasses choose the chart type
 * and call load, which sizes and colours the view, adds the chart under the title and starts the
 * first fetch. Each fetch reads the body on a new thread and posts it to the main thread. There
 * the data is shown and the next fetch is scheduled, so fetches never overlap and the chart is
 * touched only on the main thread. toData turns the parsed series into chart data and is the hook
 * that subclasses override.
 */
package app.video.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart timeline (feature 18): a title over a chart whose data is fetched from the data URL
 * now and every refresh rate seconds until release(). The data is
 * {"labels":["Jan","Feb"],"datasets":[{"label":"Sales","data":[3,5]}]}: one label per x, and
 * per series its label and one value per x.
 */
abstract class ChartView extends LinearLayout {
    /**
     * Bound to the main looper, so posted results run on the thread where views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::fetch;
    private final TextView titleView;
    private Chart chart;
    private String dataUrl;
    private int refreshRate;
    /**
     * Set by release. It is checked on the main thread, so a fetch already in flight neither shows
     * its data nor schedules another fetch.
     */
    private boolean released;

    ChartView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);
    }

    void load(Chart chart, String titleColor, String bgColor, int width, int height, String title, String dataUrl, Typeface typeface, int fontSize, int refreshRate) {
        this.chart = chart;
        this.dataUrl = dataUrl;
        this.refreshRate = refreshRate;
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Colours are six hex digits without a leading #, for example "FF0000" for red. Values of
        // any other length keep the default, and non-hex digits make parseColor throw.
        if (bgColor != null && bgColor.length() == 6) setBackgroundColor(Color.parseColor("#" + bgColor));
        if (titleColor != null && titleColor.length() == 6) titleView.setTextColor(Color.parseColor("#" + titleColor));
        titleView.setText(title);
        titleView.setTypeface(typeface);
        titleView.setTextSize(fontSize);
        // Height 0 with weight 1 lets the chart take all the height the title leaves.
        addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        fetch();
    }

    private void fetch() {
        new Thread(() -> {
            String body = null;
            try (InputStream in = new URL(dataUrl).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A failed or unreachable URL leaves body null. The old data then stays on screen,
                // and the refresh is still scheduled.
                in.transferTo(out);
                body = out.toString("UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            String result = body;
            handler.post(() -> {
                if (released) return;
                if (result != null) show(result);
                // Rescheduled after every answer, so each interval runs from the end of the
                // previous fetch. A rate of 0 fetches again at once.
                handler.postDelayed(refresh, refreshRate * 1000L);
            });
        }).start();
    }

    private void show(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray labels = json.optJSONArray("labels");
            JSONArray sets = json.optJSONArray("datasets");
            List<String> names = new ArrayList<>();
            List<float[]> values = new ArrayList<>();
            for (int i = 0; sets != null && i < sets.length(); i++) {
                JSONObject set = sets.getJSONObject(i);
                JSONArray data = set.optJSONArray("data");
                // A set without data gets an empty row, and a value that is not numeric becomes 0.
                float[] row = new float[data == null ? 0 : data.length()];
                for (int j = 0; j < row.length; j++) row[j] = (float) data.optDouble(j, 0);
                names.add(set.optString("label"));
                values.add(row);
            }
            // Missing labels become an empty array, so optString gives every entry an empty label.
            chart.setData(toData(labels == null ? new JSONArray() : labels, names, values));
        } catch (JSONException e) {
            // Malformed JSON is logged, and the chart keeps what it was showing.
            e.printStackTrace();
        }
    }

    /** One series per data set, an entry per value, labelled with the label at its x. */
    ChartData toData(JSONArray labels, List<String> names, List<float[]> values) {
        List<DataSet> sets = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            List<Entry> entries = new ArrayList<>();
            // Each series uses its own length, so series of unequal length give unequal numbers of
            // entries.
            for (int j = 0; j < values.get(i).length; j++) entries.add(new Entry(j, values.get(i)[j], labels.optString(j)));
            sets.add(new DataSet(entries, names.get(i)));
        }
        return new ChartData(sets);
    }

    public void release() {
        released = true;
        // Removes only a refresh that is already waiting; the released flag stops one whose fetch
        // is still running.
        handler.removeCallbacks(refresh);
    }
}
