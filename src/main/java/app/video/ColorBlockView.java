/*
 * Image view that fills its parent and, when given a hex colour string, paints it as a solid
 * background.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

public class ColorBlockView extends androidx.appcompat.widget.AppCompatImageView {

    public ColorBlockView(Context context, int blockWidth, int blockHeight) {
        // Passing null as the colour keeps the view's default background.
        this(context, null, blockWidth, blockHeight);
    }

    public ColorBlockView(Context context, String bgColor, int blockWidth, int blockHeight) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a six-character value is prefixed with '#' and parsed, e.g. "FF0000" becomes
        // "#FF0000"; null or any other length is ignored.
        if (bgColor != null && bgColor.length() == 6)
            setBackgroundColor(Color.parseColor("#" + bgColor));
    }

    public void setLastContent(String content) {

    }
}
