/*
 * Shows a chart point's Y value as a whole-number percent in a bubble centred just above the
 * touched point. The chart calls refreshContent with the selected entry, then getOffset to place
 * the inflated layout, which must contain a TextView with id tvContent.
 */
package countdown.marker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import co.branotec.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;

@SuppressLint("ViewConstructor")
public class PercentMarkerView extends MarkerView {

    private final DecimalFormat percentFormat = new DecimalFormat("##0");
    private final TextView contentText;

    public PercentMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentText = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // With the "##0" pattern the decimals are rounded away, so a Y of 42.6 shows as "43 %".
        // The text is set before the superclass call, which measures and lays out the marker with
        // that text.
        contentText.setText(String.format("%s %%", percentFormat.format(e.getY())));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moving half the width left and the full height plus 10 px up centres the bubble
        // horizontally just above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
    }
}
