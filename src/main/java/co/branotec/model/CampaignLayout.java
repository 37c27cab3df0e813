/*
 * Holds one campaign layout (identifier, duration, ordering, a list of Block items and audio
 * settings), built from server JSON by convertToObject or convertToArray and passed between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must handle the
 * same seven fields in the same order, so a new field has to be added to both at matching
 * positions.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignLayout implements Parcelable {

    public static final Creator<CampaignLayout> CREATOR = new Creator<CampaignLayout>() {
        @Override
        public CampaignLayout createFromParcel(Parcel in) {
            return new CampaignLayout(in);
        }

        @Override
        public CampaignLayout[] newArray(int size) {
            return new CampaignLayout[size];
        }
    };
    private String uuid;
    private int duration;
    private int ordering;
    private List<Block> blocks;

    /**
     * Set only from JSON or a Parcel and not exposed by any accessor, but whether it is null
     * decides whether audios is filled during parsing.
     */
    private String audio_folder;
    private String audio;
    private List<String> audios;

    public CampaignLayout() {

    }

    /**
     * Reads uuid, duration, ordering, audio_folder, audio, audios and then blocks, which is the
     * order writeToParcel writes them; a mismatch would shift every later value.
     */
    protected CampaignLayout(Parcel in) {
        uuid = in.readString();
        duration = in.readInt();
        ordering = in.readInt();
        audio_folder = in.readString();
        audio = in.readString();
        audios = in.createStringArrayList();
        blocks = in.createTypedArrayList(Block.CREATOR);
    }

    /**
     * A null array gives an empty list, not null. An entry that is not a JSON object reaches
     * convertToObject as null and is skipped, so a three-entry array holding one number yields two
     * layouts.
     */
    public static List<CampaignLayout> convertToArray(JSONArray jsonArray) {
        List<CampaignLayout> arrayData = new ArrayList<>();

        if (jsonArray == null) return arrayData;

        for (int i = 0; i < jsonArray.length(); i++) {
            CampaignLayout obj = CampaignLayout.convertToObject(jsonArray.optJSONObject(i));
            if (obj != null) arrayData.add(obj);
        }

        return arrayData;
    }

    /**
     * Missing string keys become empty strings and missing int keys become 0, while audio_folder
     * and audio stay null when absent or JSON null, because isNull covers both cases.
     */
    public static CampaignLayout convertToObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        CampaignLayout obj = new CampaignLayout();
        obj.uuid = jsonObject.optString("uuid");
        obj.duration = jsonObject.optInt("duration");
        obj.ordering = jsonObject.optInt("ordering");
        if (jsonObject.isNull("audio_folder")) {
            obj.audio_folder = null;
        } else {
            obj.audio_folder = jsonObject.optString("audio_folder");
        }
        obj.blocks = Block.convertToArray(jsonObject.optJSONArray("blocks"));
        // The audios list is only built when audio_folder is present and audios is an array.
        // Otherwise it stays null, even if the JSON contains audios.
        if (!jsonObject.isNull("audio_folder")) {
            if (jsonObject.optJSONArray("audios") != null) {
                obj.audios = new ArrayList<>();
                JSONArray arrAudios = jsonObject.optJSONArray("audios");
                for (int i=0; i < arrAudios.length(); i++) {
                    obj.audios.add(arrAudios.optString(i));
                }
            }
        }
        // A non-null audio is read from audio_src when that key exists, so
        // {"audio":"a.mp3","audio_src":"b.mp3"} yields "b.mp3".
        if (jsonObject.isNull("audio")) {
            obj.audio = null;
        } else {
            if (jsonObject.has("audio_src")) {
                obj.audio = jsonObject.optString("audio_src");
            } else {
                obj.audio = jsonObject.optString("audio");
            }
        }

        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAudio() {
        return audio;
    }

    public List<String> getAudios() {
        return audios;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public int getDuration() {
        return duration;
    }

    public int getOrdering() {
        return ordering;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setAudios(List<String> audios) {
        this.audios = audios;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * writeStringList and writeTypedList accept null lists, and the Parcel constructor reads them
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(duration);
        dest.writeInt(ordering);
        dest.writeString(audio_folder);
        dest.writeString(audio);
        dest.writeStringList(audios);
        dest.writeTypedList(blocks);
    }
}
