/*
 * Builds a numbered multi-choice question as a vertical layout: a label line, then one checkbox
 * per option, with options named in the preselected array already ticked. The constructor stores
 * its arguments and then calls build once, so every field must be set before build runs. After
 * that, each tick or untick rebuilds the list of checked option texts and, when a listener is set,
 * reports it with a completeness flag.
 */
package app.form.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.branotec.R;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class CheckboxField extends LinearLayout {

    /**
     * required is only ever compared with 1; any other value makes the field optional.
     */
    private int number, required = 0;
    private String label;
    /**
     * selected lists the option texts to tick at build time; it must be non-null, and entries are
     * matched by exact string equality.
     */
    private String[] options, selected;
    /**
     * Holds the checkboxes in option order so collectSelections can read their state; build
     * replaces it with a fresh list.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();
    private Context context;
    private CheckListener listener;


    public CheckboxField(Context context, int number, String name, String label, String[] options, int required, String[] selected) {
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
        // The label is parsed as HTML, so markup inside label is rendered. For number 3, label
        // "Colours" and required 1 the source is "3. Colours <font color='red'>*</font>", which
        // shows a red asterisk.
        String labelTxt = number+". "+label;
        if(required==1){
            labelTxt = labelTxt + " <font color='red'>*</font>";
        }

        // FROM_HTML_MODE_LEGACY is passed only on API 24 and later, where the one-argument
        // fromHtml is deprecated.
        labelView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(labelTxt,Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(labelTxt));
        labelView.setTypeface(tf);
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_element_text_size));

        LinearLayout checkboxLayoutContainer = new LinearLayout(context);
        checkboxLayoutContainer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0,(int)getResources().getDimension(R.dimen.margin_gap),0,0);
        checkboxLayoutContainer.setLayoutParams(params);

        this.addView(labelView);
        checkBoxes = new ArrayList<>();
        for(int i=0; i< options.length; i++){
            CheckBox c_option = new CheckBox(context);
            LayoutParams options_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            options_params.setMargins(0,(int)getResources().getDimension(R.dimen.margin_gap),0,0);
            c_option.setLayoutParams(options_params);
            c_option.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_radio_container_drop_shadow));
            c_option.setPadding((int)getResources().getDimension(R.dimen.normal_margin_gap),
                    (int)getResources().getDimension(R.dimen.normal_margin_gap),
                    (int)getResources().getDimension(R.dimen.normal_margin_gap),
                    (int)getResources().getDimension(R.dimen.normal_margin_gap));

            c_option.setText(options[i]);
            c_option.setTypeface(tf);
            c_option.setTextColor(Color.GRAY);
            c_option.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_answer_text_size));
            // Each option starts unchecked, then the inner loop ticks it if its text appears
            // anywhere in selected; duplicate entries in selected change nothing.
            c_option.setChecked(false);

            for(int j=0; j< selected.length; j++){
                if(options[i].equals(selected[j])){
                    c_option.setChecked(true);
                    break;
                }
            }
            // The listener is attached after the initial setChecked calls, so preselected options
            // send no report during construction.
            c_option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    collectSelections();
                }
            });
            checkBoxes.add(c_option);
            checkboxLayoutContainer.addView(c_option);
        }
        this.addView(checkboxLayoutContainer);
    }

    /**
     * Walks checkBoxes in option order and collects the text of each ticked box. With options A,
     * B, C and C then A ticked, the result is ["A", "C"], not the tick order.
     */
    private void collectSelections(){
        JsonArray checked_items = new JsonArray();
        for(int i=0; i< checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                checked_items.add(checkBoxes.get(i).getText().toString());
            }
        }

        if(listener!=null){
            // A required field with nothing ticked reports complete false; an optional field
            // reports true even with an empty array.
            if(required==1 && checked_items.size()==0){
                listener.onSelectionChanged(false, checked_items);
            }else{
                listener.onSelectionChanged(true, checked_items);
            }
        }
    }

    public interface CheckListener{
        void onSelectionChanged(boolean complete, JsonArray selected);
    }
    public void setOnCheckRequiredListener(CheckListener listener){
        this.listener = listener;
    }

}
