/*
 * Holds a duration and the list of Block objects shown for it. Both are carried through a Parcel,
 * with the blocks written as a typed list.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Layout implements Parcelable {
    private int duration;
    private List<Block> blocks;

    public Layout(int duration, List<Block> blocks) {
        this.duration = duration;
        this.blocks = blocks;
    }

    /**
     * Reads duration and then blocks, matching writeToParcel. Block.CREATOR rebuilds each block,
     * and a null blocks list written by writeTypedList comes back as null.
     */
    protected Layout(Parcel in) {
        duration = in.readInt();
        blocks = in.createTypedArrayList(Block.CREATOR);
    }

    public static final Creator<Layout> CREATOR = new Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel in) {
            return new Layout(in);
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };

    public List<Block> getBlocks() {
        return blocks;
    }

    public int getDuration() {
        return duration;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(duration);
        dest.writeTypedList(blocks);
    }
}
