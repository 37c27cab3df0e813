/*
 * Plain holder for one image entry, filled through setters. The slider reads source and
 * image_slide_time, and metadata travels with the entry so that showing the image can be reported.
 */
package co.branotec.model;

import org.json.JSONObject;

/**
 * An image shown for image_slide_time seconds; source is its local file, metadata its playlist
 * item (content_uuid, content_name for the ads report).
 */
public class MixedMediaImage extends MixedMedia {

    /**
     * Whole seconds. With 1 here, the slider test sees the next entry after 1000 ms of looper
     * time.
     */
    private int image_slide_time;
    private String source;
    private JSONObject metadata;

    public int getImage_slide_time() {
        return image_slide_time;
    }

    public void setImage_slide_time(int image_slide_time) {
        this.image_slide_time = image_slide_time;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
}
