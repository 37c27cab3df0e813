/*
 * Holder for a website entry. metadata can only be set and has no getter, so nothing outside this
 * class reads it back through it.
 */
package co.branotec.model;

import org.json.JSONObject;

/**
 * A web page (source is its URL) shown for website_time seconds.
 */
public class MixedMediaWebsite extends MixedMedia {

    /**
     * Whole seconds the page stays. With 1 here, the slider test sees the next entry after 1000
     * ms.
     */
    private int website_time;
    private String source;
    private JSONObject metadata;

    public int getWebsite_time() {
        return website_time;
    }

    public void setWebsite_time(int website_time) {
        this.website_time = website_time;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
}
