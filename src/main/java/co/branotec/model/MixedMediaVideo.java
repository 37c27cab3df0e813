/*
 * Holder for a video entry whose three lists run in parallel: index i of volumes and metadatas
 * describes sources[i]. The lists are stored as given, not copied, so later changes made by the
 * caller show through.
 */
package co.branotec.model;

import java.util.List;

import org.json.JSONObject;

/**
 * A run of videos played as one playlist: local files, their volumes and playlist items.
 */
public class MixedMediaVideo extends MixedMedia {

    private List<String> sources;
    /**
     * Per-clip volumes such as 80 and 100. The slider test leaves this null for its video entry.
     */
    private List<Integer> volumes;
    private List<JSONObject> metadatas;

    public List<String> getSources() {
        return sources;
    }

    public void setSources(List<String> sources) {
        this.sources = sources;
    }

    public List<Integer> getVolumes() {
        return volumes;
    }

    public void setVolumes(List<Integer> volumes) {
        this.volumes = volumes;
    }

    public List<JSONObject> getMetadatas() {
        return metadatas;
    }

    public void setMetadatas(List<JSONObject> metadatas) {
        this.metadatas = metadatas;
    }
}
