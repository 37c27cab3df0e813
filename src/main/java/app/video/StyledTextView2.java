/*
 * An auto-sizing text view that fills its parent and is set up through one constructor chain. The
 * shorter constructors fill in defaults: left alignment, "default" family, "regular" style, full
 * opacity and no decoration. The full constructor sets the background alpha, colour, alignment and
 * size bounds, then URL-decodes the text, optionally underlined through HTML, and loads a bundled
 * font. Later calls can swap the font, add a shadow, or start blink or slide-in animations.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import co.branotec.R;

import app.autosize.AutoSizeTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StyledTextView2 extends AutoSizeTextView {
    Animation animation;

    public StyledTextView2(Context context, int width, int height) {
        // A null colour keeps the default text colour, and the text starts empty.
        this(context, null, width, height, "");
    }

    public StyledTextView2(Context context, String textColor, int width, int height, String text) {
        // A null background means setBackgroundWithAlpha paints nothing.
        this(context, textColor, null, 1.0f, "left", "default", "regular", width, height, text);
    }

    public StyledTextView2(Context context, String textColor, String backgroundColor, float alpha, String alignment, String fontFamily, String fontStyle, int width, int height, String text) {
        this(context, textColor, backgroundColor, alpha, alignment, fontFamily, fontStyle, width, height, text, "");
    }

    public StyledTextView2(Context context, String textColor, String backgroundColor, float alpha, String alignment, String fontFamily, String fontStyle, int width, int height, String text, String textDecorationLine) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundWithAlpha(backgroundColor, alpha);
        if (textColor != null && textColor.length() == 6) {
            setTextColor(Color.parseColor("#" + textColor));
        }
        setAlignment(alignment);
        setTextSize(200.0f);
        setMaxTextSize(400.0f);
        setMinTextSize(8.0f);
        // Only the exact value "underline" wraps the text in <u>. Because this branch parses HTML,
        // tags inside the decoded text are rendered, while the plain branch shows them literally.
        if (textDecorationLine.equals("underline")) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Decoding turns %XX escapes and '+' into characters, e.g. "Hi+there%21"
                    // becomes "Hi there!".
                    setText(Html.fromHtml("<u>" + URLDecoder.decode(text, "UTF-8") + "</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    setText(Html.fromHtml("<u>" + URLDecoder.decode(text, "UTF-8") + "</u>"));
                }
            } catch (UnsupportedEncodingException e) {
                // Falls back to the undecoded text, still underlined.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setText(Html.fromHtml("<u>" + text + "</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    setText(Html.fromHtml("<u>" + text + "</u>"));
                }
                e.printStackTrace();
            }
        } else {
            try {
                setText(URLDecoder.decode(text, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                setText(text);
                e.printStackTrace();
            }
        }
        applyFont(fontFamily, fontStyle);
        // Each side gets half the margin_gap dimension, e.g. 24 px gives 12 px.
        setPadding((int) (((float) (getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50)) / 100.0f), (int) (((float) (getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50)) / 100.0f), (int) (((float) (getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50)) / 100.0f), (int) (((float) (getResources().getDimensionPixelSize(R.dimen.margin_gap) * 50)) / 100.0f));
        // A fully transparent background gets no padding, so the text uses the whole area.
        if (alpha == 0.0d) {
            setPadding(0, 0, 0, 0);
        }
    }

    // Maps the alpha steps 0.0 to 0.9 onto a hex alpha prefix; any other value is opaque
    public void setBackgroundWithAlpha(String backgroundColor, float alpha) {
        // Exact float comparisons, so only these ten literals match and 0.35f gives "FF". For
        // example, 0.5f with "FF0000" gives "#80FF0000".
        String str = alpha == 0.0f ? "00" : alpha == 0.1f ? "1A" : alpha == 0.2f ? "33" : alpha == 0.3f ? "4D" : alpha == 0.4f ? "66" : alpha == 0.5f ? "80" : alpha == 0.6f ? "99" : alpha == 0.7f ? "B3" : alpha == 0.8f ? "CC" : alpha == 0.9f ? "E6" : "FF";
        if (backgroundColor != null && backgroundColor.length() == 6) {
            setBackgroundColor(Color.parseColor("#" + str + backgroundColor));
        }
    }

    public void applyFont(String fontFamily, String fontWeight) {
        // Only the first letter is capitalised, e.g. "family" and "bold" give "Family" and "Bold";
        // both arguments must be non-empty or substring throws.
        String family = fontFamily.substring(0, 1).toUpperCase() + fontFamily.substring(1);
        String style = fontWeight.substring(0, 1).toUpperCase() + fontWeight.substring(1);
        // These four families always load their Regular file, whatever weight is asked for.
        if (family.toLowerCase().equals("chonburi") || family.toLowerCase().equals("pattaya") || family.toLowerCase().equals("itim") || family.toLowerCase().equals("sriracha")) {
            style = "Regular";
        }
        // createFromAsset throws if fonts/Family-Style.ttf is not in the assets.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + family + "-" + style + ".ttf"));
        // Lines are 1.4 times the font's natural spacing, with no extra added.
        setLineSpacing(0.0f, 1.4f);
    }

    public void startBlink() {
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        startAnimation(this.animation);
    }

    public void slideIn() {
        this.animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        startAnimation(this.animation);
    }

    /**
     * An unrecognised value keeps the current gravity.
     */
    public void setAlignment(String alignment) {
        if (alignment.equals("left")) {
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if (alignment.equals("center")) {
            setGravity(Gravity.CENTER);
        } else if (alignment.equals("right")) {
            setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            return;
        }
    }

    public void setFont(Typeface typeface) {
        setTypeface(typeface);
        setLineSpacing(0.0f, 1.4f);
    }

    public void setFont(String fontFamily) {
        String family = fontFamily.substring(0, 1).toUpperCase() + fontFamily.substring(1);
        // Always loads the family's Regular file, e.g. "itim" gives fonts/Itim-Regular.ttf.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + family + "-Regular.ttf"));
        setLineSpacing(0.0f, 1.4f);
    }

    public void setShadowColor(String shadowColor) {
        // The shadow has an 8 px blur and sits 6 px right and 6 px down. The colour must be six or
        // eight hex digits without a '#'.
        setShadowLayer(8.0f, 6.0f, 6.0f, Color.parseColor("#" + shadowColor));
    }
}
