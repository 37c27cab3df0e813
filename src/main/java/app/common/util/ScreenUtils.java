/*
 * Reads the display width in pixels, not dp, from the context's resources.
 */
package app.common.util;

import android.content.Context;

public class ScreenUtils {

    /** Width of the display in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
