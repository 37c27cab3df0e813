package com.daimajia.slider.library;

import android.content.Context;

/**
 * Stand-in for the modified daimajia SliderLayout the app was built with: the served 1.1.5
 * SliderLayout plus setDirection/getDirection. With direction "left" (the caller then adds the
 * slides in reverse and starts at the last one) the auto cycle moves to the previous slide.
 */
public class DirectionSliderLayout extends SliderLayout {

    private String direction = "";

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
    public void moveNextPosition(boolean smooth) {
        if (direction.equals("left")) movePrevPosition(smooth);
        else super.moveNextPosition(smooth);
    }
}
