package com.daimajia.slider.library;

import android.content.Context;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * Stand-in for the modified daimajia SliderLayout the app was built with: the served 1.1.5
 * SliderLayout plus setDirection/getDirection. With direction "left" (the caller then adds the
 * slides in reverse and starts at the last one) the auto cycle moves to the previous slide, and
 * from the first one back to the last.
 */
public class DirectionSliderLayout extends SliderLayout {

    private String direction = "";
    private int count;

    public DirectionSliderLayout(Context context) {
        super(context);
    }

    public void setDirection(String direction) {
        this.direction = direction == null ? "" : direction;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public <T extends BaseSliderView> void addSlider(T slider) {
        super.addSlider(slider);
        count++;
    }

    @Override
    public void removeAllSliders() {
        super.removeAllSliders();
        count = 0;
    }

    @Override
    public void moveNextPosition(boolean smooth) {
        if (!direction.equals("left")) super.moveNextPosition(smooth);
        else if (count > 0 && getCurrentPosition() > 0) movePrevPosition(smooth);
        else if (count > 0) setCurrentPosition(count - 1, smooth);
    }
}
