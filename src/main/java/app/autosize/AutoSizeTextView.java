/*
 * Turns on uniform auto-sizing once both bounds are set. Each setter reapplies the range, so the
 * two setters may be called in either order.
 */
package app.autosize;

import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that scales its text to fit its bounds, between a minimum and a maximum size (sp).
 */
public class AutoSizeTextView extends AppCompatTextView {
    private float minTextSize;
    private float maxTextSize;

    public AutoSizeTextView(Context context) {
        super(context);
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        applySizeRange();
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        applySizeRange();
    }

    private void applySizeRange() {
        // Nothing changes until min is positive and max is above it. Sizes are cut to whole sp, so
        // 11.8 to 24 becomes 11 to 24 in steps of 1 sp.
        if (minTextSize > 0 && maxTextSize > minTextSize) {
            setAutoSizeTextTypeUniformWithConfiguration((int) minTextSize, (int) maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }
}
