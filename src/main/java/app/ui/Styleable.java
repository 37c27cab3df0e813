package app.ui;

import co.branotec.R;

/**
 * Attribute sets of the app's custom views, read by index (values/attrs.xml).
 */
public final class Styleable {
    /** MarqueeView: 0 speed, 1 textColor, 2 shadowColor, 3 textSize, 4 shadowDx, 5 shadowDy, 6 shadowRadius, 7 gap. */
    public static final int[] MarqueeView = R.styleable.MarqueeView;
}
