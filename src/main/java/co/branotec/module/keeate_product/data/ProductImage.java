/*
 * Holds the four size variants of one image URL, read from compact JSON keys and carried through
 * Parcels so Category, Product and GalleryItem can embed it.
 */
package co.branotec.module.keeate_product.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProductImage implements Parcelable {

    public String smallUrl;
    public String mediumUrl;
    public String largeUrl;
    public String originalUrl;

    public ProductImage() {}

    /**
     * Reads small, medium, large, then original, the same order writeToParcel uses.
     */
    public ProductImage(Parcel parcel) {
        smallUrl = parcel.readString();
        mediumUrl = parcel.readString();
        largeUrl = parcel.readString();
        originalUrl = parcel.readString();
    }

    /**
     * Keys "s", "m", "l" and "o" map to small, medium, large and original. A missing key gives ""
     * rather than null.
     */
    public static ProductImage fromJson(JSONObject jsonObject) {
        if (null == jsonObject) return null;

        ProductImage image = new ProductImage();
        image.smallUrl = jsonObject.optString("s");
        image.mediumUrl = jsonObject.optString("m");
        image.largeUrl = jsonObject.optString("l");
        image.originalUrl = jsonObject.optString("o");

        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(smallUrl);
        dest.writeString(mediumUrl);
        dest.writeString(largeUrl);
        dest.writeString(originalUrl);
    }

    public static final Creator<ProductImage> CREATOR = new Creator<ProductImage>() {
        @Override
        public ProductImage createFromParcel(Parcel parcel) {
            return new ProductImage(parcel);
        }

        @Override
        public ProductImage[] newArray(int i) {
            return new ProductImage[i];
        }
    };
}
