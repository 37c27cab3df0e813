/*
 * Stand-in for com.smarteist.autoimageslider.SliderView (the autoimageslider library is not
 * served), written from the app's calls only: shows the adapter's slides one at a time and, while
 * auto cycle runs, moves to the next slide every scroll time. Direction 2 goes back and forth;
 * any other wraps round forwards. The indicator and transform settings are kept, not drawn.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout {

    private SliderViewAdapter<?> adapter;
    private int position, step = 1, direction, scrollTimeInSec = 2;
    private boolean autoCycle;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                if (direction == 2 && (position + step < 0 || position + step >= count)) step = -step;
                show(position + step);
            }
            postDelayed(this, scrollTimeInSec * 1000L);
        }
    };

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.sliderView = this;
        show(0);
    }

    void show(int slide) {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        position = count == 0 ? 0 : (slide % count + count) % count;
        if (count > 0) addView(adapter.slide(this, position));
    }

    void refresh() {
        show(position);
    }

    /**
     * Empty in this stub; the library's SliderView animates its page indicator with this type.
     */
    public void setIndicatorAnimation(IndicatorAnimationType type) {
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    public void setIndicatorSelectedColor(int color) {
    }

    public void setIndicatorUnselectedColor(int color) {
    }

    /**
     * In the library, direction 1 cycles leftwards, but here only 2 is special and every other
     * value, 1 included, moves forwards.
     */
    public void setAutoCycleDirection(int direction) {
        this.direction = direction;
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
    }

    public void startAutoCycle() {
        removeCallbacks(cycle);
        if (autoCycle) postDelayed(cycle, scrollTimeInSec * 1000L);
    }

    public void stopAutoCycle() {
        removeCallbacks(cycle);
    }
}
