/*
 * An AppCompatEditText with only a context constructor, so it is created in code rather than
 * inflated from XML.
 */
package app.form.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The answer box of the text-like form fields.
 */
public class FormEditText extends AppCompatEditText {

    public FormEditText(Context context) {
        super(context);
    }
}
