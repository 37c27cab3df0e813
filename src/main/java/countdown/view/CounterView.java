/*
 * Shows one time unit as a bold, zero-padded number in a DividerView, with an optional label
 * stacked below it. The constructor applies a CounterStyle once. After that, the number changes
 * through setValue and the size through setStartFontSize and decreaseFontSize, which keep the
 * label at the number's size divided by 4.4.
 */
package countdown.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.branotec.R;

public class CounterView extends LinearLayout {

  private DividerView divider;
  private TextView label;
  private CounterStyle style;
  /**
   * Text size of the number in sp. It starts at 275, so the label starts at 275 / 4.4 = 62.5.
   */
  int fontSize = 275;

  public CounterView(Context ctx, CounterStyle style){
    super(ctx);
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER);
    this.style = style;
    LinearLayout.LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    int height = displayMetrics.heightPixels;
    int width = displayMetrics.widthPixels;
    float dpWidth  = width / displayMetrics.density;
    float coef     = dpWidth / 592;
    param.setMargins((int)(10 * displayMetrics.density * coef),0,(int)(10 * displayMetrics.density * coef),0);
    setLayoutParams(param);

    // A background colour of 0, which is fully transparent, hides the DividerView's middle line
    // and skips the rounded background set below.
    divider   = new DividerView(ctx, this.style.getBackgroundColor() == 0,this.style.getDividerColor());
    label     = new TextView(ctx);

    divider.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    labelParams.setMargins(0,(int)(8 * displayMetrics.density * coef),0,0);
    label.setLayoutParams(labelParams);

    if(this.style.getBackgroundColor() == 0){
      divider.setBackgroundColor(0x000000);
    }
    else {
      // The cast requires this drawable to be a GradientDrawable. Its corner radius and fill are
      // then set per view, scaled by the same screen-width coefficient as the margins.
      divider.setBackgroundResource(R.drawable.bg_round_corners);
      GradientDrawable gradientDrawable = (GradientDrawable) divider.getBackground();
      gradientDrawable.setCornerRadius(10 * displayMetrics.density * coef);
      gradientDrawable.setColor(this.style.getBackgroundColor());
    }
    divider.setGravity(Gravity.CENTER);
    divider.setPadding((int)(10 * displayMetrics.density * coef),0,(int)(10 * displayMetrics.density * coef),0);
    divider.setTextColor(Color.parseColor("#"+this.style.getTextColor()));
    divider.setText(String.format("%02d",this.style.getValue()));
    divider.setTypeface(null, Typeface.BOLD);
    divider.setTextSize(fontSize);
    label.setTextColor(Color.parseColor("#"+this.style.getLabelColor()));
    label.setText(this.style.getLabel());
    label.setTextSize(fontSize/4.4f);

    addView(divider);
    // The label is built even when it is not added, so the font-size methods can still resize it.
    if(this.style.isLabelVisible()) {
      addView(label);
    }
  }

  public void decreaseFontSize(){
    fontSize = fontSize - 5;
    Log.i("TAG_DEBUG","FONT SIZE: " + fontSize);
    this.divider.setTextSize(fontSize);
    this.label.setTextSize(fontSize/4.4f);
  }

  public int getFontSize(){
    return fontSize;
  }

  public void setStartFontSize(int fontSize){
    this.fontSize = fontSize;
    this.divider.setTextSize(fontSize);
    this.label.setTextSize(fontSize/4.4f);
  }

  public void setValue(int value){

    Log.i("TAG_DEBUG_HANDLER","NEW VALUE: " + value + " FOR " + this.style.getLabel());
    // %02d pads to at least two digits, so 7 shows as 07 while 123 stays 123. The style's stored
    // value is left unchanged.
    this.divider.setText(String.format("%02d",value));
  }

}
