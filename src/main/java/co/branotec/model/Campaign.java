/*
 * Describes a campaign: its size, aspect ratio, orientation, layouts and a list of linked
 * campaigns that are Campaigns themselves. convertToObject parses org.json input and recurses into
 * link_campaigns through convertToArray. The Parcel constructor and writeToParcel carry the same
 * tree through a Parcel, using Campaign.CREATOR for the nested list. getJSONString produces a
 * smaller JSON form that leaves out source and the links.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign implements Parcelable {
    /**
     * Values expected in orientation; a campaign parsed without an orientation key gets 0, which
     * matches neither.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;
    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };
    /**
     * Starts empty and is replaced by parsing or unparceling. Each entry is itself a Campaign, so
     * links can nest.
     */
    private List<Campaign> link_campaigns = new ArrayList<>();
    private int id;
    private int source;
    private String uuid;
    private String name;
    private int screen_ratio;
    private int orientation;
    private int width;
    private int height;
    private int ratio_width;
    private int ratio_height;
    private String created;
    private String updated;
    private List<CampaignLayout> layouts;

    public Campaign() {
    }

    /**
     * Reads in writeToParcel's order. The last list uses this class's own CREATOR, so linked
     * campaigns and their own links are rebuilt recursively.
     */
    protected Campaign(Parcel in) {
        id = in.readInt();
        source = in.readInt();
        uuid = in.readString();
        name = in.readString();
        screen_ratio = in.readInt();
        orientation = in.readInt();
        width = in.readInt();
        height = in.readInt();
        ratio_width = in.readInt();
        ratio_height = in.readInt();
        created = in.readString();
        updated = in.readString();
        layouts = in.createTypedArrayList(CampaignLayout.CREATOR);
        link_campaigns = in.createTypedArrayList(Campaign.CREATOR);
    }

    /**
     * A null array returns an empty list, and entries that are not objects are skipped.
     */
    public static List<Campaign> convertToArray(JSONArray jsonArray) {
        List<Campaign> campaignList = new ArrayList<>();
        if (jsonArray == null) {
            return campaignList;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            Campaign campaign = convertToObject(jsonArray.optJSONObject(i));
            if (campaign != null) {
                campaignList.add(campaign);
            }
        }
        return campaignList;
    }

    public static Campaign convertToObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Campaign campaign = new Campaign();
        campaign.id = jsonObject.optInt("id");
        // source defaults to 1 rather than 0 when the key is absent. For {"id":7} the campaign
        // gets id 7, source 1 and orientation 0.
        campaign.source = jsonObject.optInt("source", 1);
        campaign.uuid = jsonObject.optString("uuid");
        campaign.name = jsonObject.optString("name");
        campaign.screen_ratio = jsonObject.optInt("screen_ratio");
        campaign.orientation = jsonObject.optInt("orientation");
        campaign.width = jsonObject.optInt("width");
        campaign.height = jsonObject.optInt("height");
        campaign.ratio_width = jsonObject.optInt("ratio_width");
        campaign.ratio_height = jsonObject.optInt("ratio_height");
        campaign.layouts = CampaignLayout.convertToArray(jsonObject.optJSONArray("layouts"));
        // A missing key or explicit JSON null gives an empty list. A non-array value also ends up
        // empty, because optJSONArray returns null and convertToArray maps null to an empty list.
        // So link_campaigns is never null after parsing, and a present array is parsed by
        // convertToArray again, as deep as the JSON nests.
        campaign.link_campaigns = jsonObject.has("link_campaigns") && !jsonObject.isNull("link_campaigns")
                ? convertToArray(jsonObject.optJSONArray("link_campaigns"))
                : new ArrayList<>();

        return campaign;
    }

    /**
     * Writes only part of the fields. source and link_campaigns are left out, so convertToObject
     * on this output gives source 1 and no links.
     */
    public static String getJSONString(Campaign campaign) {
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", campaign.getId());
        jsonObject.addProperty("uuid", campaign.getUuid());
        jsonObject.addProperty("name", campaign.getName());
        jsonObject.addProperty("screen_ratio", campaign.getScreen_ratio());
        jsonObject.addProperty("orientation", campaign.getOrientation());
        jsonObject.addProperty("width", campaign.getWidth());
        jsonObject.addProperty("height", campaign.getHeight());
        jsonObject.addProperty("ratio_width", campaign.getRatio_width());
        jsonObject.addProperty("ratio_height", campaign.getRatio_height());
        jsonObject.addProperty("created", campaign.getCreated());
        jsonObject.addProperty("updated", campaign.getUpdated());
        // addProperty with a String stores Gson's text of the layouts list as a JSON string value,
        // not as a nested array, so a reader sees layouts as quoted text that needs a second
        // parse.
        jsonObject.addProperty("layouts", gson.toJson(campaign.getLayouts()));

        return gson.toJson(jsonObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCreated() {
        return created;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public List<CampaignLayout> getLayouts() {
        return layouts;
    }

    public List<Campaign> getLinkCampaigns() {
        return link_campaigns;
    }

    public String getName() {
        return name;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getRatio_height() {
        return ratio_height;
    }

    public int getRatio_width() {
        return ratio_width;
    }

    public int getScreen_ratio() {
        return screen_ratio;
    }

    public int getSource() {
        return source;
    }

    public String getUpdated() {
        return updated;
    }

    public String getUuid() {
        return uuid;
    }

    public int getWidth() {
        return width;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLayouts(List<CampaignLayout> layouts) {
        this.layouts = layouts;
    }

    public void setLinkCampaigns(List<Campaign> link_campaigns) {
        this.link_campaigns = link_campaigns;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setRatio_height(int ratio_height) {
        this.ratio_height = ratio_height;
    }

    public void setRatio_width(int ratio_width) {
        this.ratio_width = ratio_width;
    }

    public void setScreen_ratio(int screen_ratio) {
        this.screen_ratio = screen_ratio;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Order matches the Parcel constructor. writeTypedList calls each linked campaign's own
     * writeToParcel, so nested links are written depth first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(source);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeInt(screen_ratio);
        dest.writeInt(orientation);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(ratio_width);
        dest.writeInt(ratio_height);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeTypedList(layouts);
        dest.writeTypedList(link_campaigns);
    }
}
