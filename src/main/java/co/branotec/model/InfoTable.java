/*
 * Models a named info table with an integer type and created and updated strings. The table is
 * built from server JSON and passed between Android components as a Parcel. convertToArray maps
 * each array element through convertToObject. The Parcel constructor reads the six fields in the
 * same order writeToParcel writes them.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoTable implements Parcelable {
    /**
     * The only type constant defined here; type itself holds whatever integer the JSON gave.
     */
    public static final int TYPE_BUILDING_DIRECTORY = 1;

    protected int id;
    protected String uuid;
    protected String name;
    protected int type;
    protected String created;
    protected String updated;

    public InfoTable() {
    }

    /**
     * Field order must match writeToParcel exactly: id, uuid, name, type, created, updated.
     */
    protected InfoTable(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        type = in.readInt();
        created = in.readString();
        updated = in.readString();
    }

    public static final Creator<InfoTable> CREATOR = new Creator<InfoTable>() {
        @Override
        public InfoTable createFromParcel(Parcel in) {
            return new InfoTable(in);
        }

        @Override
        public InfoTable[] newArray(int size) {
            return new InfoTable[size];
        }
    };

    /**
     * A null array gives an empty list. Non-object elements become null in convertToObject and are
     * skipped.
     */
    public static List<InfoTable> convertToArray(JSONArray jsonArray) {
        if (jsonArray==null) {
            return new ArrayList<>();
        }
        List<InfoTable> array = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            InfoTable object = InfoTable.convertToObject(jsonArray.optJSONObject(i));
            if (object != null) {
                array.add(object);
            }
        }
        return array;
    }

    /**
     * Missing keys fall back to optInt's 0 and optString's empty string. For example, an object
     * holding only "id": 5 gives id 5, type 0 and empty strings elsewhere. The timestamps stay
     * unparsed strings.
     */
    public static InfoTable convertToObject(JSONObject jsonObject) {
        if (jsonObject==null) {
            return null;
        }
        InfoTable object = new InfoTable();
        object.setId(jsonObject.optInt("id"));
        object.setUuid(jsonObject.optString("uuid"));
        object.setName(jsonObject.optString("name"));
        object.setType(jsonObject.optInt("type"));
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

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUpdated() {
        return updated;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(created);
        dest.writeString(updated);
    }
}
