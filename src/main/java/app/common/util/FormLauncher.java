/*
 * Hides the on-screen keyboard through InputMethodManager, using the window of the activity's
 * focused view.
 */
package app.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard helper for the kiosk screens.
 */
public class FormLauncher {

    /**
     * Hides the soft keyboard of the focused view. The context must be an Activity.
     */
    public static void hideKeyboard(Context context) {
        View focus = ((Activity) context).getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (focus != null)
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
