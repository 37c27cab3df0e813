/*
 * Holds an audio entry's src and time strings, parsed from JSON, where convertToArray passes each
 * element to convertToObject, and passed between Android components as a Parcelable.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsertedAudio implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<InsertedAudio> CREATOR = new Creator<InsertedAudio>() {

        @Override
        public InsertedAudio createFromParcel(Parcel in) {
            return new InsertedAudio(in);
        }

        @Override
        public InsertedAudio[] newArray(int size) {
            return new InsertedAudio[size];
        }
    };
    private String src;
    private String time;

    public InsertedAudio() {
    }

    /**
     * Reads src then time, the order writeToParcel writes them; swapping either side would cross
     * the two fields.
     */
    protected InsertedAudio(Parcel in) {
        src = in.readString();
        time = in.readString();
    }

    /**
     * A null array gives an empty list, and elements that are not JSON objects come back null and
     * are skipped, so [{…}, 5, {…}] yields two items.
     */
    public static List<InsertedAudio> convertToArray(JSONArray array){
        List<InsertedAudio> res = new ArrayList<>();
        if (array == null) return res;
        for (int i = 0; i < array.length(); i++) {
            InsertedAudio item = convertToObject(array.optJSONObject(i));
            if (item != null) {
                res.add(item);
            }
        }
        return res;
    }
    public static InsertedAudio convertToObject(JSONObject object){
        if (object == null) return null;
        InsertedAudio res = new InsertedAudio();
        // optString returns a default, not null, for a missing key.
        res.src = object.optString("src");
        res.time = object.optString("time");
        return res;
    }

    public int describeContents() {
        return 0;
    }

    public String getSrc() {
        return src;
    }

    public String getTime() {
        return time;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.src);
        out.writeString(this.time);
    }
}
