/*
 * Holds the look and starting value of one counter: text, label and divider colours as hex strings
 * without the leading '#', a background colour int, whether the label shows, and a label chosen
 * from a unit code. CounterView reads these once while it is being built.
 */
package countdown.view;

import android.graphics.Color;

public class CounterStyle {

    private String label = null;
    private int unit;
    private int backgroundColor = Color.parseColor("#444444");
    private String textColor = "FFFFFF";
    private String dividerColor = "555555";
    private String labelColor = "333333";
    private boolean labelVisible = false;
    /**
     * Only the counter's initial text comes from this value; later CounterView.setValue calls do
     * not update it.
     */
    private int value;

    public int getBackgroundColor(){
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor){
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(String textColor){
        this.textColor = textColor;
    }

    public void setLabelVisible(boolean labelVisible){
        this.labelVisible = labelVisible;
    }

    public String getTextColor(){
        return this.textColor;
    }

    public void setLabelColor(String labelColor){
        this.labelColor = labelColor;
    }

    /**
     * The default label is picked only while no label is set, so a later call changes the unit but
     * keeps the first label. Codes other than 1000, 100, 10, 3, 2 and 1 leave the label null.
     */
    public void setUnit(int unit){
        this.unit = unit;
        if(label == null){
            if(this.unit == 1000)
                label = "Years";
            else if(this.unit == 100)
                label = "Months";
            else if(this.unit == 10)
                label = "Days";
            else if(this.unit == 3)
                label = "Hours";
            else if(this.unit == 2)
                label = "Minutes";
            else if(this.unit == 1)
                label = "Seconds";
        }
    }

    public String getDividerColor(){
        return this.dividerColor;
    }

    public void setValue(int value){
        this.value = value;
    }

    public String getLabelColor(){
        return this.labelColor;
    }

    public String getLabel(){
        return label;
    }

    public int getValue(){
        return value;
    }

    public boolean isLabelVisible(){
        return labelVisible;
    }
}
