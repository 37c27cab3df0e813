/*
 * Builds a numbered free-text question as a label above a FormEditText whose keyboard type follows
 * the inputType string. Two paths report to the listener: every text edit calls onValueChanged,
 * and the keyboard's editor action calls onEditorDone. For email-typed fields, both paths first
 * check the text with EmailValidator and report an invalid address as incomplete through
 * onValueChanged. Otherwise, completeness means non-empty for a required field and is always true
 * for an optional one.
 */
package app.form.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.branotec.R;

import app.util.EmailValidator;

public class TextInputField extends LinearLayout {

    private int number, required = 0;
    private String label;
    /**
     * Expected values are "text", "number", "email" or "textarea". It must be non-null because
     * build and both handlers call equals on it; any other string keeps the default input type.
     */
    private String inputType;
    private String value;
    private FormEditText input;
    private Context context;
    private TextInputListener listener;

    public TextInputField(Context context, int number, String name, String label, String inputType, int required, String value) {
        super(context);
        this.context = context;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        this.number = number;
        this.label = label;
        this.inputType = inputType;
        this.required = required;
        this.value = value;

        build();
    }

    private void build(){
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Prompt-Regular.ttf");

        TextView labelView = new TextView(context);
        labelView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        String labelTxt = number+". "+label;
        if(required==1){
            labelTxt = labelTxt + " <font color='red'>*</font>";
        }

        labelView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(labelTxt,Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(labelTxt));
        labelView.setTypeface(tf);
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_element_text_size));

        input = new FormEditText(context);
        input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.form_answer_text_size));
        input.setTypeface(tf);
        input.setTextColor(Color.GRAY);

        // "text", "number" and "email" are limited to one line; "textarea" only caps the visible
        // height at five lines.
        if(this.inputType.equals("text")){
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setLines(1);
        }
        else if(this.inputType.equals("number")){
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setLines(1);
        }
        else if(this.inputType.equals("email")){
            // TYPE_CLASS_TEXT is combined with the email variation because a variation alone
            // selects no input class.
            input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            input.setLines(1);
        }
        else if(this.inputType.equals("textarea")){
            input.setMaxLines(5);
        }


        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // An invalid email stops here. The listener gets onValueChanged(false, text)
                // instead of onEditorDone, and the immersive flags below are not reapplied.
                if(inputType.equals("email")){
                    if(!EmailValidator.isValid(input.getText().toString())){
                        if(listener!=null){
                            listener.onValueChanged(false, input.getText().toString());
                        }
                        return false;
                    }
                }


                if(listener!=null){
                    // For a required field, completeness is whether any text is present: "" gives
                    // false and "a" gives true.
                    if(required==1){
                        listener.onEditorDone(!TextUtils.isEmpty(input.getText()), input.getText().toString());
                    }else{
                        listener.onEditorDone(true, input.getText().toString());
                    }
                }
                ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(
                        SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_FULLSCREEN);

                // The window flags above re-hide the system bars and need an Activity context.
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });


        input.setHint("Enter your info here..");
        // The initial value is set before the TextWatcher is added below, so it triggers no
        // onValueChanged call.
        input.setText(this.value);

        this.addView(labelView);
        this.addView(input);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, deletions included. With inputType "email", each partial
                // address that EmailValidator rejects reports (false, text).
                if(inputType.equals("email")){
                    if(!EmailValidator.isValid(input.getText().toString())){
                        if(listener!=null){
                            listener.onValueChanged(false, input.getText().toString());
                        }
                        return;
                    }
                }
                if(listener!=null){
                    if(required==1){
                        listener.onValueChanged(!TextUtils.isEmpty(input.getText()), input.getText().toString());
                    }else{
                        listener.onValueChanged(true, input.getText().toString());
                    }
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }


    /**
     * Both callbacks follow the same completeness rule, and value is always the full current text
     * of the input.
     */
    public interface TextInputListener{
        public void onValueChanged(boolean complete, String value);
        public void onEditorDone(boolean complete, String value);
    }
    public void setOnCheckRequiredListener(TextInputListener listener){
        this.listener = listener;
    }

}
