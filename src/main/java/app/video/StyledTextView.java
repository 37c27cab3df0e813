/*
 * Builds a single-line TextView that marquee-scrolls text with fixed sizing rules, for use as a
 * text component. The shorter constructors fill in defaults: no colors, empty text, and the athiti
 * family in regular style. The text size is first taken from dimension resources by campaign
 * orientation. After the first layout pass it is reset to the view's height divided by 2.2. Fonts
 * are loaded from assets by family and style name, and each font change also sets a 1.4
 * line-spacing multiplier.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;

public class StyledTextView extends AppCompatTextView {

    public StyledTextView(Context context, int width, int height) {
        this(context, null, width, height, "");
    }

    public StyledTextView(Context context, String color, int width, int height, String text) {
        this(context, color, null, width, height, text);
    }

    public StyledTextView(Context context, String color, String backgroundColor, int width, int height, String text) {
        this(context, color, backgroundColor, width, height, text, "athiti", "regular");
    }

    /**
     * Colors are six hex digits without '#'. Any other length, or null, is ignored and the default
     * is kept.
     */
    public StyledTextView(Context context, String color, String backgroundColor, int width, int height, String text, final String fontFamily, final String fontStyle) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        if (backgroundColor != null && backgroundColor.length() == 6) this.setBackgroundColor(Color.parseColor("#" + backgroundColor));
        if (color != null && color.length() == 6) this.setTextColor(Color.parseColor("#" + color));

        this.setGravity(Gravity.CENTER_VERTICAL);
        // One line with MARQUEE ellipsizing and horizontal scrolling lets long text scroll instead
        // of wrapping. A repeat limit of -1 repeats it without end.
        this.setLines(1);
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.setMarqueeRepeatLimit(-1);
        this.setHorizontallyScrolling(true);
        this.setFreezesText(true);

        this.setText(text);
        // Portrait selects component_text_size and any other orientation the _land size. This size
        // holds only until the first layout pass.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (MyApplication.getInstance().getCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT) ?
                        getResources().getDimension(R.dimen.component_text_size) :
                        getResources().getDimension(R.dimen.component_text_size_land)
        );
        this.loadFont(fontFamily, fontStyle);

        // Once laid out, scale the text to the view's actual height
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            //noinspection ObsoleteSdkInt
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }else{
                            // Platform levels before 16 only have this older name for the same
                            // removal.
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // Text size follows the laid-out height. For example, a 110 px tall view
                        // gets 50 px text.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight()/2.2f);
                    }
                }
        );

    }

    public void loadFont(String family, String style){
        // Same naming rule as MarqueeView.loadFont: "athiti" with "regular" loads
        // fonts/Athiti-Regular.ttf. An empty family or style throws.
        family = family.substring(0, 1).toUpperCase() + family.substring(1);
        style = style.substring(0, 1).toUpperCase() + style.substring(1);
        if(family.toLowerCase().equals("chonburi") || family.toLowerCase().equals("pattaya") || family.toLowerCase().equals("itim") || family.toLowerCase().equals("sriracha")){
            style = "Regular";
        }
        this.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + family + "-" + style + ".ttf"));
        // A 1.4 line-height multiplier with no extra spacing is applied with every font change.
        this.setLineSpacing(0, 1.4f);
    }

    public void setFont(Typeface font){
        this.setTypeface(font);
        this.setLineSpacing(0, 1.4f);
    }

    public void setShadowColor(String color){
        // Takes hex digits without '#'. Color.parseColor throws IllegalArgumentException on text
        // it cannot parse. The shadow has a 4 px blur and is offset 2 px right and down.
        this.setShadowLayer(4.0f, 2.0f, 2.0f, Color.parseColor("#" + color));
    }
}
