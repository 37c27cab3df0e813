/*
 * Represents a rectangular region with position, size, a duration and a list of Timeline entries.
 * Blocks arrive from JSON through convertToArray and convertToObject, which hand the nested
 * timelines array on to Timeline's own parser. They move between components as Parcelables, and
 * the Parcel constructor and writeToParcel must list the fields in the same order.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Block implements Parcelable {

    /**
     * Parcelable factory; createFromParcel delegates to the Parcel constructor, which in turn uses
     * Timeline.CREATOR for the nested list.
     */
    public static final Creator<Block> CREATOR = new Creator<Block>() {
        @Override
        public Block createFromParcel(Parcel in) {
            return new Block(in);
        }

        @Override
        public Block[] newArray(int size) {
            return new Block[size];
        }
    };
    private int id;
    private float x;
    private float y;
    private float width;
    private float height;
    private int duration;
    /**
     * Null after the no-arg constructor until setTimelines, addTimeline or JSON parsing fills it;
     * the six-argument constructor starts it as an empty list.
     */
    private List<Timeline> timelines;

    public Block() {
    }

    public Block(int id, float x, float y, float width, float height, int duration) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.duration = duration;
        timelines = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering either side alone
     * shifts every later value. A null list written by writeTypedList comes back as null.
     */
    protected Block(Parcel in) {
        id = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        duration = in.readInt();
        timelines = in.createTypedArrayList(Timeline.CREATOR);
    }

    /**
     * A null array gives an empty list. Entries that are not JSON objects are dropped, because
     * optJSONObject returns null for them and convertToObject passes that null back.
     */
    public static List<Block> convertToArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<Block> blockList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Block block = convertToObject(jsonArray.optJSONObject(i));
            if (block != null) {
                blockList.add(block);
            }
        }
        return blockList;
    }

    /**
     * Missing keys fall back to org.json defaults: id and duration become 0, and x, y, width and
     * height become NaN, because optDouble returns NaN for an absent or non-numeric value. For
     * {"id":4,"x":10} the block gets id 4, x 10.0 and y NaN.
     */
    public static Block convertToObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Block block = new Block();
        block.id = jsonObject.optInt("id");
        block.x = (float)jsonObject.optDouble("x");
        block.y = (float)jsonObject.optDouble("y");
        block.width = (float)jsonObject.optDouble("width");
        block.height = (float)jsonObject.optDouble("height");
        block.duration = jsonObject.optInt("duration");
        block.timelines = Timeline.convertToArray(jsonObject.optJSONArray("timelines"));
        return block;
    }

    /**
     * Creates the list on first use, so a block made by the no-arg constructor can still collect
     * timelines.
     */
    public void addTimeline(Timeline timeline){
        if(timelines == null){
            timelines = new ArrayList<>();
        }
        timelines.add(timeline);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public int getDuration() {
        return duration;
    }

    public float getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public List<Timeline> getTimelines() {
        return timelines;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Int overload; the value widens to float, so setHeight(3) stores 3.0.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimelines(List<Timeline> timelines) {
        this.timelines = timelines;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * This field order is the format the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeInt(duration);
        dest.writeTypedList(timelines);
    }
}
