/*
 * Builds a row of counters that show the time elapsed since a given date, in units from years down
 * to seconds, and keeps them current. The constructor parses the date and picks which units to
 * show. It then creates one CounterStyle and CounterView per unit and adds only the shown views to
 * counterRow. A global-layout listener shrinks every counter's font in steps until the row fits,
 * then saves that size in shared preferences so a later view for the same block, row and column
 * starts from it. A handler-driven runnable refreshes the values every second until stop() removes
 * it, the listener and the child views.
 */
package countdown.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.branotec.application.MyApplication;

import org.joda.time.DateTime;
import org.joda.time.Period;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CountdownView extends RelativeLayout {

    private int backgroundColor = Color.WHITE;
    private int counterColor = Color.parseColor("#444444");
    private String textColor = "FFFFFF";
    private String labelColor = "000000";
    private Date date = null;
    private boolean labelVisible = true;
    private boolean showYears = false;
    private boolean showMonths = false;
    private boolean showDays = false;
    private boolean showHours = false;
    private boolean showMinutes = false;
    private boolean showSeconds = false;
    private CounterStyle yearStyle;
    private CounterStyle monthStyle;
    private CounterStyle dayStyle;
    private CounterStyle hourStyle;
    private CounterStyle minuteStyle;
    private CounterStyle secondStyle;
    private CounterView yearView;
    private CounterView monthView;
    private CounterView dayView;
    private CounterView hourView;
    private CounterView minuteView;
    private CounterView secondView;
    private LinearLayout hintRow;
    private LinearLayout counterRow;
    /**
     * Holds the shown counters in display order, largest unit first. The layout listener compares
     * their sizes and reads the font size from the first one.
     */
    private List<CounterView> counterViews = new ArrayList<CounterView>();
    private Handler handler;
    private Runnable tickRunnable;
    /**
     * Kept so that stop() can unregister this exact listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Padding in pixels around counterRow. The layout listener also uses it when comparing a
     * counter's size with the view's size.
     */
    private int padding = 0;
    private Context ctx;
    private int blockId;
    private int rowId;
    private int columnId;


    /**
     * usedUnits is compared whole against the single letters y, m, d, h, i and s, so any other
     * string selects no starting unit. date is read as yyyy-MM-dd HH:mm:ss. The no-argument
     * Handler binds to the calling thread's Looper, so the constructor must run on a thread that
     * has one, such as the main thread.
     */
    public CountdownView(Context ctx, int backgroundColor, int counterColor, String textColor,String hintText,boolean labelVisible, String labelColor, String usedUnits, String date, int blockId, int rowId, int columnId){
        super(ctx);
        this.ctx = ctx;
        handler = new Handler();
        this.backgroundColor = backgroundColor;
        this.counterColor = counterColor;
        this.textColor = textColor;
        this.labelColor = labelColor;
        this.labelVisible = labelVisible;
        this.blockId = blockId;
        this.rowId = rowId;
        this.columnId = columnId;


        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        float density  = displayMetrics.density;
        float dpWidth  = width / density;
        // Scales sizes to the screen width relative to 592 dp. For example, a 1080 px screen at
        // density 3 is 360 dp, so coef is about 0.61 and the padding below becomes (int)(10 × 3 ×
        // 0.61) = 18 px.
        float coef     = dpWidth / 592;

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if(usedUnits.equals("y")){
            showYears = true;
        }
        if(usedUnits.equals("m")){
            showMonths = true;
        }
        if(usedUnits.equals("d")){
            showDays = true;
        }
        if(usedUnits.equals("h")){
            showHours = true;
        }
        if(usedUnits.equals("i")){
            showMinutes = true;
        }
        if(usedUnits.equals("s")){
            showSeconds = true;
        }

        // SimpleDateFormat parses in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // On a parse failure the stack trace is printed and the count starts from now, as it does
        // for a blank date.
        try {
            this.date = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            this.date = new Date();
        }

        counterRow = new LinearLayout(ctx);
        hintRow = new LinearLayout(ctx);

        hintRow.setBackgroundColor(this.backgroundColor);
        counterRow.setBackgroundColor(this.backgroundColor);

        padding = (int)(10 * density * coef);
        counterRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        counterRow.setPadding(padding,padding,padding,padding);
        counterRow.setOrientation(LinearLayout.HORIZONTAL);
        counterRow.setGravity(Gravity.CENTER);
        hintRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hintRow.setOrientation(LinearLayout.HORIZONTAL);

        // The unit code only chooses each style's default label in CounterStyle: 1000 gives Years,
        // 100 Months, 10 Days, 3 Hours, 2 Minutes and 1 Seconds. All six styles share the colours
        // and label visibility passed in, and all start at value 0.
        yearStyle = new CounterStyle();
        yearStyle.setUnit(1000);
        yearStyle.setBackgroundColor(this.counterColor);
        yearStyle.setTextColor(this.textColor);
        yearStyle.setLabelColor(this.labelColor);
        yearStyle.setLabelVisible(this.labelVisible);
        yearStyle.setValue(0);

        monthStyle = new CounterStyle();
        monthStyle.setUnit(100);
        monthStyle.setBackgroundColor(this.counterColor);
        monthStyle.setTextColor(this.textColor);
        monthStyle.setLabelColor(this.labelColor);
        monthStyle.setLabelVisible(this.labelVisible);
        monthStyle.setValue(0);

        dayStyle = new CounterStyle();
        dayStyle.setUnit(10);
        dayStyle.setBackgroundColor(this.counterColor);
        dayStyle.setTextColor(this.textColor);
        dayStyle.setLabelColor(this.labelColor);
        dayStyle.setLabelVisible(this.labelVisible);
        dayStyle.setValue(0);

        hourStyle = new CounterStyle();
        hourStyle.setUnit(3);
        hourStyle.setBackgroundColor(this.counterColor);
        hourStyle.setTextColor(this.textColor);
        hourStyle.setLabelColor(this.labelColor);
        hourStyle.setLabelVisible(this.labelVisible);
        hourStyle.setValue(0);

        minuteStyle = new CounterStyle();
        minuteStyle.setUnit(2);
        minuteStyle.setBackgroundColor(this.counterColor);
        minuteStyle.setTextColor(this.textColor);
        minuteStyle.setLabelColor(this.labelColor);
        minuteStyle.setLabelVisible(this.labelVisible);
        minuteStyle.setValue(0);

        secondStyle = new CounterStyle();
        secondStyle.setUnit(1);
        secondStyle.setBackgroundColor(this.counterColor);
        secondStyle.setTextColor(this.textColor);
        secondStyle.setLabelColor(this.labelColor);
        secondStyle.setLabelVisible(this.labelVisible);
        secondStyle.setValue(0);

        // All six views are created even when they are not shown, because the layout listener and
        // the saved font size are applied to every one of them.
        yearView   = new CounterView(ctx,yearStyle);
        monthView  = new CounterView(ctx,monthStyle);
        dayView    = new CounterView(ctx,dayStyle);
        hourView   = new CounterView(ctx,hourStyle);
        minuteView = new CounterView(ctx,minuteStyle);
        secondView = new CounterView(ctx,secondStyle);

        // A font size saved by an earlier fit for the same block, row and column replaces the
        // default 275 on all six views. For example, block 3, row 1, column 2 gives the key
        // block_3_counter_font_size_1_2. The 275 passed to getInt is only a fallback, and contains
        // has already ruled out a missing key.
        SharedPreferences preferences = this.ctx.getSharedPreferences(MyApplication.getInstance().getPreferencesName(),Context.MODE_PRIVATE);
        String key = "block_"+blockId+"_counter_font_size_"+rowId+"_"+columnId;
        if (preferences.contains(key)) {
            yearView.setStartFontSize(preferences.getInt(key, 275));
            monthView.setStartFontSize(preferences.getInt(key,275));
            dayView.setStartFontSize(preferences.getInt(key,275));
            hourView.setStartFontSize(preferences.getInt(key,275));
            minuteView.setStartFontSize(preferences.getInt(key,275));
            secondView.setStartFontSize(preferences.getInt(key,275));
        }

        // The period runs from the target date to now, so a past date gives positive parts. It is
        // computed once here to choose which units appear, and that choice is not revisited later.
        Period period = new Period(new DateTime().withMillis(this.date.getTime()),new DateTime());

        int minutes = period.getMinutes();
        int hours = period.getHours();
        int days = period.getDays();
        int months = period.getMonths();
        int years = period.getYears();

        // A shown unit also brings in the next larger one while any larger part of the period is non-zero
        if(showSeconds && (minutes > 0 || hours > 0 || days > 0 || months > 0 || years > 0)){
            showMinutes = true;
        }
        // The checks run from smallest to largest, so each newly enabled unit can enable the next.
        // For example, with "s" and a period of 2 h 5 min 3 s, minutes and hours turn on but days
        // stay off, giving hours, minutes and seconds.
        if(showMinutes && (hours > 0 || days > 0 || months > 0 || years > 0)){
            showHours = true;
        }
        if(showHours && (days > 0 || months > 0 || years > 0)){
            showDays = true;
        }
        if(showDays && (months > 0 || years > 0)){
            showMonths = true;
        }
        if(showMonths && (years > 0)){
            showYears = true;
        }

        // Views are added largest unit first, so the row reads from years to seconds and
        // counterViews.get(0) is the largest shown unit.
        if(showYears){
            counterViews.add(yearView);
            counterRow.addView(yearView);
        }
        if(showMonths){
            counterViews.add(monthView);
            counterRow.addView(monthView);
        }
        if(showDays){
            counterViews.add(dayView);
            counterRow.addView(dayView);
        }
        if(showHours){
            counterViews.add(hourView);
            counterRow.addView(hourView);
        }
        if(showMinutes){
            counterViews.add(minuteView);
            counterRow.addView(minuteView);
        }
        if(showSeconds){
            counterViews.add(secondView);
            counterRow.addView(secondView);
        }

        // Sets the shown values once before the rows are attached; the runnable posted at the end
        // of the constructor repeats this every second.
        updateCounters();

        // Neither row has layout rules, so both fill the view at the same spot. hintRow is added
        // last, so it draws over counterRow in the background colour until the listener hides it
        // after a successful fit.
        addView(counterRow);
        addView(hintRow);

        // Shrinks the counters until they share one size and no longer fill the view, then stores that font size
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.i("TAG_DEBUG","VIEW HEIGHT: " + getHeight());
                Log.i("TAG_DEBUG","MONTH VIEW HEIGHT: " + monthView.getHeight());
                Log.i("TAG_DEBUG","DAY VIEW HEIGHT: " + dayView.getHeight());
                // Runs on every layout pass; a failing pass shrinks all views, which triggers
                // another layout, so it repeats until the check passes. It keeps running on later
                // layouts until stop() removes it.
                boolean isConsistentHeight = true;
                boolean isConsistentWidth = true;

                CounterView prevView;

                // With a single counter the size comparisons are skipped and both flags stay true,
                // so only the fill checks below decide the outcome.
                if(counterViews.size() > 1) {
                    prevView = counterViews.get(0);
                    for (int i = 1; i < counterViews.size(); i++) {
                        // Each later counter is compared with the first one, and the first
                        // mismatch stops the scan.
                        if (isConsistentHeight && (prevView.getHeight() == counterViews.get(i).getHeight())) {
                            isConsistentHeight = true;
                        }
                        else {
                            isConsistentHeight = false;
                            break;
                        }
                    }
                    for (int i = 1; i < counterViews.size(); i++) {
                        if (isConsistentWidth && (prevView.getWidth() == counterViews.get(i).getWidth())) {
                            isConsistentWidth = true;
                        }
                        else {
                            isConsistentWidth = false;
                            break;
                        }
                    }
                }

                // If the counters match in height but the first one's height plus top and bottom
                // padding equals the view's height, the row is treated as not yet fitting and the
                // font shrinks again.
                if(isConsistentHeight && counterViews.size() > 0 && (counterViews.get(0).getHeight()+padding*2 == getHeight())){
                    isConsistentHeight = false;
                }

                // This value is written to preferences only when both the height and width checks
                // pass.
                int fontSize = 0;

                if(isConsistentWidth && counterViews.size() > 0){
                    fontSize = counterViews.get(0).getFontSize();
                    // This is the same fill test as for height, applied across the width using the
                    // left and right padding.
                    if(counterViews.get(0).getWidth()+padding*2 == getWidth()) {
                        isConsistentWidth = false;
                    }
                }
                // On success the first counter's size is stored under the key the constructor
                // reads, and the hint row is hidden to reveal the counters.
                if(isConsistentHeight && isConsistentWidth){
                    SharedPreferences pref = ctx.getSharedPreferences(MyApplication.getInstance().getPreferencesName(),Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    Log.i("TAG_DEBUG_FONTSIZE","KEY NAME: " + "block_"+blockId+"_counter_font_size_"+rowId+"_"+columnId + " FONTSIZE: "+fontSize);

                    editor.putInt("block_"+blockId+"_counter_font_size_"+rowId+"_"+columnId, fontSize);
                    editor.commit();
                    editor.apply();
                    hintRow.setVisibility(View.GONE);
                }
                else{
                    // All six views shrink, not just the shown ones, so every counter keeps the
                    // size read from counterViews.get(0). Each call takes 5 off, for example 275
                    // to 270.
                    yearView.decreaseFontSize();
                    monthView.decreaseFontSize();
                    dayView.decreaseFontSize();
                    hourView.decreaseFontSize();
                    minuteView.decreaseFontSize();
                    secondView.decreaseFontSize();
                }
            }
        });

        // Refreshes the values and then reposts itself 1000 ms later, so it keeps running until
        // stop() removes it from the handler.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateCounters();
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(tickRunnable);
    }

    /**
     * Recomputes the period from the target date to now on every call and writes each shown unit's
     * field into its counter. Each field is the remainder below the next larger one, so 1 h 2 min
     * 3 s sets hours to 1, minutes to 2 and seconds to 3.
     */
    private void updateCounters() {
        long current = System.currentTimeMillis();
        long diff = date.getTime() - current;

        Period period = new Period(new DateTime().withMillis(date.getTime()),new DateTime());
        int minutes = period.getMinutes();
        int hours = period.getHours();
        int days = period.getDays();
        int months = period.getMonths();
        int years = period.getYears();
        int seconds = period.getSeconds();

        if(showYears && yearView != null){
            yearView.setValue(years);
        }
        if(showMonths && monthView != null){
            monthView.setValue(months);
        }
        if(showDays && dayView != null){
            dayView.setValue(days);
        }
        if(showHours && hourView != null){
            hourView.setValue(hours);
        }
        if(showMinutes && minuteView != null){
            minuteView.setValue(minutes);
        }
        if(showSeconds && secondView != null){
            secondView.setValue(seconds);
        }

    }

    /**
     * Call this when the view is discarded. It ends the per-second updates, unregisters the fit
     * listener and removes both rows.
     */
    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        removeAllViews();
    }

}
