package countdown.marker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import co.branotec.R;

import e.d.a.a.d.h_2;
import e.d.a.a.e.m;
import e.d.a.a.g.c_2;
import e.d.a.a.k.e_2;

import java.text.DecimalFormat;

@SuppressLint("ViewConstructor")
public class PercentMarkerView extends h_2 {

    /**
     * The "##0" pattern prints whole numbers with no grouping or fraction digits, so 42.6 shows as
     * 43.
     */
    private final DecimalFormat percentFormat = new DecimalFormat("##0");
    private final TextView contentText;

    public PercentMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentText = findViewById(R.id.tvContent);
    }

    @Override
    public void a(m e, c_2 highlight) {
        // The doubled percent sign yields a literal one, so 42.6 becomes "43 %".
        contentText.setText(String.format("%s %%", percentFormat.format(e.d())));
        super.a(e, highlight);
    }

    @Override
    public e_2 getOffset() {
        // Centres the marker horizontally and lifts it its own height plus 10 pixels.
        return new e_2(-(getWidth() / 2), -getHeight() - 10);
    }
}
