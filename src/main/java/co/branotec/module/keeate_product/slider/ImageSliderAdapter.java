/*
 * Feeds a list of gallery items to an auto-scrolling image slider. Each page inflates the slider
 * item layout and has Glide load the item's large image URL into it. The list starts empty until
 * setItems supplies one.
 */
package co.branotec.module.keeate_product.slider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.branotec.R;
import co.branotec.module.keeate_product.data.GalleryItem;

import com.smarteist.autoimageslider.SliderViewAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ImageSliderAdapter extends SliderViewAdapter<ImageSliderAdapter.SliderViewHolder> {
    /**
     * Starts empty, so getCount is 0 and no pages show before setItems is called.
     */
    private List<GalleryItem> items;

    public ImageSliderAdapter(Context context) {
        this.items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SliderViewHolder viewHolder, int position) {
        // Loads the large URL of item.image, so every item passed to setItems needs its image set.
        GalleryItem item = items.get(position);

        // fitCenter scales the image to fit inside the view while keeping its aspect ratio.
        Glide.with(viewHolder.itemView)
                .load(item.image.largeUrl)
                .fitCenter()
                .into(viewHolder.imageView);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Keeps the caller's list itself, then asks the slider to rebind every page.
     */
    public void setItems(List<GalleryItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public SliderViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With a null parent, the layout params on the item layout's root are not applied.
        View view = inflater.inflate(R.layout.image_slider_layout_item, null);
        return new SliderViewHolder(view);
    }

    class SliderViewHolder extends SliderViewAdapter.ViewHolder {

        ImageView imageView;
        View itemView;

        public SliderViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.iv_auto_image_slider);
            ImageView imageViewBackground = itemView.findViewById(R.id.iv_gif_container);

            this.itemView = itemView;

        }
    }
}
