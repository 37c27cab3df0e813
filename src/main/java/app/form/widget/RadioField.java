/*
 * Builds a numbered single-choice question as a label above a RadioGroup with one radio button per
 * option. A preset value is checked after all buttons are in the group and before the group
 * listener is attached, so construction sends no report. Later, each change scans the buttons in
 * order and reports the checked one's text as complete. If none is checked, a required field
 * reports incomplete with an empty string and an optional one reports nothing.
 */
package app.form.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.branotec.R;

import java.util.ArrayList;
import java.util.List;

public class RadioField extends LinearLayout {

    private int number, required = 0;
    private String label;
    private String[] options;
    private String selected;
    /**
     * Mirrors the group's children in option order, so the change handler finds the checked button
     * by scanning rather than by mapping checkedId.
     */
    private List<RadioButton> buttons = new ArrayList<>();
    private Context context;
    private RadioListener listener;


    public RadioField(Context context, int number, String name, String label, String[] options, int required, String selected) {
        super(context);
        this.context = context;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        this.number = number;
        this.label = label;
        this.options = options;
        this.required = required;
        this.selected = selected;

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

        RadioGroup rb_group = new RadioGroup(context);
        rb_group.setOrientation(VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0,(int)getResources().getDimension(R.dimen.margin_gap),0,0);
        rb_group.setLayoutParams(params);

        this.addView(labelView);
        buttons = new ArrayList<>();
        // Index of the option to preselect, with -1 meaning no match. Each equal option overwrites
        // it, so with duplicate texts the last match wins: options ["Yes", "No", "Yes"] with
        // selected "Yes" gives 2.
        int select_index = -1;
        for(int i=0; i< options.length; i++){
            RadioButton rb_option = new RadioButton(context);
            // RadioGroup.LayoutParams is used because the buttons are children of the RadioGroup,
            // not of this layout.
            RadioGroup.LayoutParams options_params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            options_params.setMargins(0,(int)getResources().getDimension(R.dimen.margin_gap),0,0);
            rb_option.setLayoutParams(options_params);
            rb_option.setText(options[i]);
            rb_option.setTypeface(tf);
            rb_option.setTextColor(Color.GRAY);
            rb_option.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_answer_text_size));

            rb_option.setChecked(false);

            if(options[i].equals(selected)){
                select_index = i;
            }

            rb_option.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_radio_container_drop_shadow));
            rb_option.setPadding((int)getResources().getDimension(R.dimen.normal_margin_gap),
                    (int)getResources().getDimension(R.dimen.normal_margin_gap),
                    (int)getResources().getDimension(R.dimen.normal_margin_gap),
                    (int)getResources().getDimension(R.dimen.normal_margin_gap));

            buttons.add(rb_option);
            rb_group.addView(rb_option);
        }

        // The check is applied after every button has been added, so the group sees it as its one
        // checked button.
        if(select_index>-1){
            buttons.get(select_index).setChecked(true);
        }

        rb_group.setDividerPadding((int)getResources().getDimension(R.dimen.double_large_margin_gap));
        // This is registered after the initial check, so the preset selection reaches no listener.
        rb_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reports the first checked button found; RadioGroup keeps at most one checked, so
                // that button is the selection.
                for(int i=0; i< buttons.size(); i++){
                    if(buttons.get(i).isChecked()) {
                        if(listener!=null){
                            listener.onSelectionChanged(true, buttons.get(i).getText().toString());
                        }

                        return;
                    }
                }
                // Reached only when no button is checked; only a required field then sends (false,
                // "").
                if(required==1) {
                    if (listener != null) {
                        listener.onSelectionChanged(false, "");
                    }
                }
            }
        });

        this.addView(rb_group);
    }


    public interface RadioListener{
        public void onSelectionChanged(boolean complete, String selected);
    }
    public void setOnCheckRequiredListener(RadioListener listener){
        this.listener = listener;
    }

}
