/*
 * A TextClock whose typeface is set either directly or from a bundled asset, whose path is built
 * from a family name and a style name.
 */
package app.clock;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextClock;

/**
 * The digital clock of the date-time timeline: a TextClock in a downloaded typeface or in a
 * bundled font, fonts/Family-Style.ttf, named as the other text views of the app name them.
 */
public class ClockView extends TextClock {

    public ClockView(Context context) {
        super(context);
    }

    public void setFont(Typeface typeface) {
        setTypeface(typeface);
    }

    /** Like the app's other loadFont methods, an empty family or style throws. */
    public void loadFont(String family, String style) {
        // Only the first letter is raised, so "roboto" and "bold" give fonts/Roboto-Bold.ttf.
        family = family.substring(0, 1).toUpperCase() + family.substring(1);
        style = style.substring(0, 1).toUpperCase() + style.substring(1);
        // These four families load as Regular whatever style is asked for. The match is
        // case-insensitive and must cover the whole name.
        if (family.toLowerCase().matches("chonburi|pattaya|itim|sriracha")) style = "Regular";
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + family + "-" + style + ".ttf"));
    }
}
