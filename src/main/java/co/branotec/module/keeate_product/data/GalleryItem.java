/*
 * Holds one gallery entry: an optional image plus a title and detail text. It is built from JSON
 * by fromJson and fromJsonList, and carried through Parcels so Product can keep its gallery as a
 * typed list.
 */
package co.branotec.module.keeate_product.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryItem implements Parcelable {

    public int id;

    public ProductImage image;

    public String title;
    public String detail;

    public GalleryItem() {}

    /**
     * Field order must match writeToParcel: id, image, title, then detail.
     */
    public GalleryItem(Parcel parcel) {
        id = parcel.readInt();
        image = parcel.readParcelable(ProductImage.class.getClassLoader());
        title = parcel.readString();
        detail = parcel.readString();
    }

    /**
     * A missing "id" gives 0 and missing text gives "". image stays null unless "image" holds a
     * JSON object.
     */
    public static GalleryItem fromJson(JSONObject jsonObject) {
        if (null == jsonObject) return null;

        GalleryItem item = new GalleryItem();
        item.id = jsonObject.optInt("id");

        JSONObject sImage = jsonObject.optJSONObject("image");
        if (sImage != null) {
            item.image = ProductImage.fromJson(sImage);
        }

        item.title = jsonObject.optString("title");
        item.detail = jsonObject.optString("detail");

        return item;
    }

    /**
     * Array elements that are not objects are dropped. A null array returns an empty list, so
     * callers can iterate without a null check.
     */
    public static List<GalleryItem> fromJsonList(JSONArray jsonArray) {
        List<GalleryItem> list = new ArrayList<GalleryItem>();

        if (null == jsonArray) return list;

        int len = jsonArray.length();

        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            GalleryItem item = GalleryItem.fromJson(jsonObject);

            if (item != null) {
                list.add(item);
            }
        }

        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(image, flags);
        dest.writeString(title);
        dest.writeString(detail);
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel parcel) {
            return new GalleryItem(parcel);
        }

        @Override
        public GalleryItem[] newArray(int i) {
            return new GalleryItem[i];
        }
    };
}
