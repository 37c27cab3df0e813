/*
 * Models one row of an info table: a title, three subtitles, a value, a seq number, and created
 * and updated strings. Rows are built from server JSON and passed between Android components as a
 * Parcel. convertToArray maps each array element through convertToObject. The Parcel constructor
 * reads the ten fields in the same order writeToParcel writes them.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoTableData implements Parcelable {
    protected int id;
    protected String uuid;
    protected String title;
    protected String subtitle;
    protected String subtitle2;
    protected String subtitle3;
    protected String value;
    protected int seq;
    protected String created;
    protected String updated;

    public InfoTableData() {
    }

    /**
     * Reads in writeToParcel's order, with the two ints first and eighth. Adding a field on one
     * side only would shift every later read.
     */
    protected InfoTableData(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        title = in.readString();
        subtitle = in.readString();
        subtitle2 = in.readString();
        subtitle3 = in.readString();
        value = in.readString();
        seq = in.readInt();
        created = in.readString();
        updated = in.readString();
    }

    public static final Creator<InfoTableData> CREATOR = new Creator<InfoTableData>() {
        @Override
        public InfoTableData createFromParcel(Parcel in) {
            return new InfoTableData(in);
        }

        @Override
        public InfoTableData[] newArray(int size) {
            return new InfoTableData[size];
        }
    };

    /**
     * A null array gives an empty list rather than null. Elements that are not JSON objects come
     * back null from convertToObject and are left out, so the list can be shorter than the array.
     */
    public static List<InfoTableData> convertToArray(JSONArray jsonArray) {
        if (jsonArray==null) {
            return new ArrayList<>();
        }
        List<InfoTableData> array = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            InfoTableData object = InfoTableData.convertToObject(jsonArray.optJSONObject(i));
            if (object != null) {
                array.add(object);
            }
        }
        return array;
    }

    /**
     * Returns null only for a null object. Missing keys default to 0 for id and seq and to an
     * empty string for the text fields. seq is stored as given; nothing here orders rows by it.
     */
    public static InfoTableData convertToObject(JSONObject jsonObject) {
        if (jsonObject==null) {
            return null;
        }
        InfoTableData object = new InfoTableData();
        object.setId(jsonObject.optInt("id"));
        object.setUuid(jsonObject.optString("uuid"));
        object.setTitle(jsonObject.optString("title"));
        object.setSubtitle(jsonObject.optString("subtitle"));
        object.setSubtitle2(jsonObject.optString("subtitle2"));
        object.setSubtitle3(jsonObject.optString("subtitle3"));
        // value is kept as a string even when the JSON holds a number, since optString converts
        // it; for example, 42 becomes "42".
        object.setValue(jsonObject.optString("value"));
        object.setSeq(jsonObject.optInt("seq"));
        object.setCreated(jsonObject.optString("created"));
        object.setUpdated(jsonObject.optString("updated"));
        return object;
    }

    public String getCreated() {
        return created;
    }

    public int getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitle2() {
        return subtitle2;
    }

    public String getSubtitle3() {
        return subtitle3;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdated() {
        return updated;
    }

    public String getUuid() {
        return uuid;
    }

    public String getValue() {
        return value;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSubtitle2(String subtitle2) {
        this.subtitle2 = subtitle2;
    }

    public void setSubtitle3(String subtitle3) {
        this.subtitle3 = subtitle3;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(subtitle2);
        dest.writeString(subtitle3);
        dest.writeString(value);
        dest.writeInt(seq);
        dest.writeString(created);
        dest.writeString(updated);
    }
}
