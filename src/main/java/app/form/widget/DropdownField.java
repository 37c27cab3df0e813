/*
 * Builds a numbered single-choice question as a label above a spinner whose rows OptionAdapter
 * draws in the shared typeface. Position 0 acts as the empty choice: picking it reports an empty
 * string, and any other position reports that option's text. After each pick the host window is
 * put back into immersive full-screen mode, so the context passed in must be an Activity. A preset
 * value is applied by matching it against the options once the listener is attached.
 */
package app.form.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.branotec.R;

public class DropdownField extends LinearLayout {

    private int number, required = 0;
    private String label;
    private String selected;
    private String[] options;
    private Context context;
    private DropdownListener listener;
    /**
     * This is a field rather than a local because OptionAdapter reads it for every row it draws;
     * build assigns it before the adapter is created.
     */
    private Typeface tf;

    public DropdownField(Context context, int number, String name, String label, String[] options, int required, String selected) {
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
        tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Prompt-Regular.ttf");

        TextView labelView = new TextView(context);
        labelView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Example: number 2, label "Size", required 1 gives "2. Size <font color='red'>*</font>",
        // shown with a red asterisk.
        String labelTxt = number+". "+label;
        if(required==1){
            labelTxt = labelTxt + " <font color='red'>*</font>";
        }

        labelView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(labelTxt,Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(labelTxt));
        labelView.setTypeface(tf);
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_element_text_size));

        this.addView(labelView);

        LinearLayout spinnerContainer = new LinearLayout(context);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0,(int)getResources().getDimension(R.dimen.margin_gap),0, 0);
        spinnerContainer.setLayoutParams(containerParams);
        spinnerContainer.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_container_drop_shadow));


        Spinner dropdown = new Spinner(context);
        LayoutParams dropDownParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dropdown.setLayoutParams(dropDownParams);

        // The adapter holds the same options array, so a position reported by the spinner indexes
        // options directly.
        dropdown.setAdapter(new OptionAdapter(context, options));

        spinnerContainer.addView(dropdown);
        this.addView(spinnerContainer);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // With options ["Pick one", "Red", "Blue"], choosing position 2 reports (true,
            // "Blue"). Choosing position 0 reports (false, "") if the field is required, or (true,
            // "") if it is not.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener is told first. The code then casts context to Activity and
                // reapplies the immersive sticky flags, which hides the status and navigation bars
                // again; a non-Activity context makes the cast throw ClassCastException.
                if(listener!=null){
                    if(position==0){
                        if(required==1){
                            listener.onSelectionChanged(false, "");
                        }else{
                            listener.onSelectionChanged(true, "");
                        }
                    }else{
                        listener.onSelectionChanged(true, options[position]);
                    }
                }

                ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(
                        SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_FULLSCREEN);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Selects the first option exactly equal to selected. If none matches, the spinner stays
        // at its default position.
        for(int i =0; i< options.length; i++){
            if(options[i].equals(selected)){
                dropdown.setSelection(i);
                break;
            }
        }
    }


    /**
     * Supplies one text row per option. BaseAdapter's getDropDownView falls back to getView, so
     * the same row layout serves both the closed spinner and its popup list.
     */
    public class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] options;

        public OptionAdapter(Context context, String[] options) {
            inflater = LayoutInflater.from(context);
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int position) {
            return options[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when no recycled view is offered. A recycled row carries its
            // ViewHolder in its tag, which is set on every call below, so findViewById runs once
            // per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);

                holder.label = convertView.findViewById(R.id.text);

            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText(options[position]);
            // tf is the outer DropdownField field, so rows use the same font as the label.
            holder.label.setTypeface(tf);

            convertView.setTag(holder);
            return convertView;
        }

        public class ViewHolder {
            TextView label;
        }
    }


    /**
     * complete is false only when a required field is set back to position 0.
     */
    public interface DropdownListener{
        public void onSelectionChanged(boolean complete, String selected);
    }
    public void setOnCheckRequiredListener(DropdownListener listener){
        this.listener = listener;
    }

}
