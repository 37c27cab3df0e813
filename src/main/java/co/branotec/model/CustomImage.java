/*
 * Holds the URLs of one image at four sizes, filled from a compact JSON object or a Parcel and
 * exposed through getters and setters.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CustomImage implements Parcelable {

    public static final Creator<CustomImage> CREATOR = new Creator<CustomImage>() {
        @Override
        public CustomImage createFromParcel(Parcel in) {
            return new CustomImage(in);
        }

        @Override
        public CustomImage[] newArray(int size) {
            return new CustomImage[size];
        }
    };
    /**
     * The JSON keys s, m, l and o fill small, medium, hd and original respectively.
     */
    private String smallURL;
    private String mediumURL;
    private String hdURL;
    private String originalURL;

    public CustomImage() {

    }

    /**
     * Field order must match writeToParcel exactly: small, medium, hd, original.
     */
    public CustomImage(Parcel in) {
        smallURL = in.readString();
        mediumURL = in.readString();
        hdURL = in.readString();
        originalURL = in.readString();
    }

    /**
     * Returns null only for a null object. A missing key leaves that URL as an empty string, so
     * {"s":"a.jpg"} gives smallURL "a.jpg" and three empty strings.
     */
    public static CustomImage convertToObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        CustomImage obj = new CustomImage();
        obj.smallURL = jsonObject.optString("s");
        obj.mediumURL = jsonObject.optString("m");
        obj.hdURL = jsonObject.optString("l");
        obj.originalURL = jsonObject.optString("o");

        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getHdURL() {
        return hdURL;
    }

    public String getMediumURL() {
        return mediumURL;
    }

    public String getOriginalURL() {
        return originalURL;
    }

    public String getSmallURL() {
        return smallURL;
    }

    public void setHdURL(String hdURL) {
        this.hdURL = hdURL;
    }

    public void setMediumURL(String mediumURL) {
        this.mediumURL = mediumURL;
    }

    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }

    public void setSmallURL(String smallURL) {
        this.smallURL = smallURL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(smallURL);
        dest.writeString(mediumURL);
        dest.writeString(hdURL);
        dest.writeString(originalURL);
    }
}
