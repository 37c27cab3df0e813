/*
 * Records a tap on a form as user activity, then closes the keyboard by delegating to the common
 * FormLauncher of the same name.
 */
package app.form;

import android.content.Context;

import co.branotec.application.MyApplication;

import java.util.Date;

/**
 * Called by FormSurveyView when the form itself is tapped.
 */
public class FormLauncher {

    /**
     * Counts the tap as interaction: the form's idle timeout is measured from the application's
     * last-updated time. Then the keyboard is hidden.
     */
    public static void onFormTapped(Context context) {
        MyApplication.getInstance().setLastUpdated(new Date());
        // Written fully qualified because this class has the same simple name.
        app.common.util.FormLauncher.hideKeyboard(context);
    }
}
