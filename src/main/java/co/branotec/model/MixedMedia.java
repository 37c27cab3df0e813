/*
 * Common base of the mixed-playlist entries, holding only the numeric type that the slider
 * switches on to pick what it shows.
 */
package co.branotec.model;

/**
 * One entry of a mixed playlist; type is 1 image, 2 video group, 3 website.
 */
public class MixedMedia {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
