/*
 * Stand-in for com.smarteist.autoimageslider.SliderViewAdapter (library not served): the members
 * the app's adapter overrides and calls; SliderView builds one slide at a time from it.
 */
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

public abstract class SliderViewAdapter<VH extends SliderViewAdapter.ViewHolder> {

    SliderView sliderView;

    public abstract int getCount();

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH viewHolder, int position);

    /** Redraws the attached slider's current slide. */
    public void notifyDataSetChanged() {
        if (sliderView != null) sliderView.refresh();
    }

    View slide(ViewGroup parent, int position) {
        VH holder = onCreateViewHolder(parent);
        onBindViewHolder(holder, position);
        return holder.itemView;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
