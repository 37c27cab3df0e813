/*
 * Holds a business account's identity, image, API credentials, download-page override settings and
 * ad-report settings. convertToObject builds instances from org.json input, getJSONString turns
 * them back into JSON text through Gson's tree model, and the class passes between components as a
 * Parcelable. For every scalar field, the JSON keys that getJSONString writes match those
 * convertToObject reads. The Parcel constructor mirrors writeToParcel field by field.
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

public class Business implements Parcelable {
    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel in) {
            return new Business(in);
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };
    private int id;
    private String uuid;
    private String name;
    private CustomImage image;
    private String api_key;
    private String api_secret;
    private String created;
    private String updated;

    /**
     * Int flag, 0 unless JSON or a setter supplies another value; its JSON key is
     * override_download_page.
     */
    private int isOverrideDownloadPage = 0;
    private String downloadPageBGLand;
    private String downloadPageBGPort;

    /**
     * Int flag read from the enable_ads_report key, 0 by default.
     */
    private int enable_ads_report = 0;
    private String ads_report_server;
    private String ads_report_api_key;

    public Business() {
    }

    /**
     * Reads the fourteen fields in the order writeToParcel writes them. The image is read with
     * CustomImage's class loader so the nested Parcelable can be rebuilt.
     */
    protected Business(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        image = in.readParcelable(CustomImage.class.getClassLoader());
        api_key = in.readString();
        api_secret = in.readString();
        created = in.readString();
        updated = in.readString();
        isOverrideDownloadPage = in.readInt();
        downloadPageBGLand = in.readString();
        downloadPageBGPort = in.readString();
        enable_ads_report = in.readInt();
        ads_report_server = in.readString();
        ads_report_api_key = in.readString();
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped because
     * convertToObject returns null for them.
     */
    public static List<Business> convertToArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<Business> businessList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Business business = convertToObject(jsonArray.optJSONObject(i));
            if (business != null) {
                businessList.add(business);
            }
        }
        return businessList;
    }

    /**
     * Strings come from optString, so an absent key yields an empty string rather than null,
     * unlike the nulls the no-arg constructor leaves. Absent ints become 0.
     */
    public static Business convertToObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Business business = new Business();
        business.id = jsonObject.optInt("id");
        business.uuid = jsonObject.optString("uuid");
        business.name = jsonObject.optString("name");
        // image is assigned only when the key exists; without it the field stays null.
        if (jsonObject.has("image")) {
            // optJSONObject returns null when image holds something other than an object, and that
            // null is what CustomImage.convertToObject then receives.
            business.image = CustomImage.convertToObject(jsonObject.optJSONObject("image"));
        }
        business.api_key = jsonObject.optString("api_key");
        business.api_secret = jsonObject.optString("api_secret");
        business.created = jsonObject.optString("created");
        business.updated = jsonObject.optString("updated");
        business.isOverrideDownloadPage = jsonObject.optInt("override_download_page");
        business.downloadPageBGLand = jsonObject.optString("download_page_bg_land");
        business.downloadPageBGPort = jsonObject.optString("download_page_bg_port");
        business.enable_ads_report = jsonObject.optInt("enable_ads_report");
        business.ads_report_server = jsonObject.optString("ads_report_server");
        business.ads_report_api_key = jsonObject.optString("ads_report_api_key");
        return business;
    }

    /**
     * Builds the JSON form with the same keys convertToObject reads, so the scalar fields survive
     * a round trip. business must not be null, since its getters are called directly.
     */
    public static String getJSONString(Business business) {
        JsonObject jsonObject = new JsonObject();
        // Stays null when the business has no image, and that null is what gets added under the
        // image key.
        JsonObject imageObject = null;

        if (business.getImage() != null) {
            imageObject = new JsonObject();
            // The four image URLs go under the short keys s, m, l and o: small, medium, HD and
            // original.
            imageObject.addProperty("s", business.getImage().getSmallURL());
            imageObject.addProperty("m", business.getImage().getMediumURL());
            imageObject.addProperty("l", business.getImage().getHdURL());
            imageObject.addProperty("o", business.getImage().getOriginalURL());
        }

        jsonObject.add("image", imageObject);

        jsonObject.addProperty("id", business.getId());
        jsonObject.addProperty("uuid", business.getUuid());
        jsonObject.addProperty("name", business.getName());
        jsonObject.addProperty("api_key", business.getApiKey());
        jsonObject.addProperty("api_secret", business.getApiSecret());
        jsonObject.addProperty("created", business.getCreated());
        jsonObject.addProperty("updated", business.getUpdated());
        // isOverrideDownloadPage returns the int flag, so the value is written as a number,
        // matching the optInt that reads it.
        jsonObject.addProperty("override_download_page", business.isOverrideDownloadPage());
        jsonObject.addProperty("download_page_bg_land", business.getDownloadPageBGLand());
        jsonObject.addProperty("download_page_bg_port", business.getDownloadPageBGPort());
        jsonObject.addProperty("enable_ads_report", business.getEnableAdsReport());
        jsonObject.addProperty("ads_report_server", business.getAdsReportServer());
        jsonObject.addProperty("ads_report_api_key", business.getAdsReportApiKey());
        return new Gson().toJson(jsonObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAdsReportApiKey() {
        return ads_report_api_key;
    }

    public String getAdsReportServer() {
        return ads_report_server;
    }

    public String getApiKey() {
        return api_key;
    }

    public String getApiSecret() {
        return api_secret;
    }

    public String getCreated() {
        return created;
    }

    public String getDownloadPageBGLand() {
        return downloadPageBGLand;
    }

    public String getDownloadPageBGPort() {
        return downloadPageBGPort;
    }

    public int getEnableAdsReport() {
        return enable_ads_report;
    }

    public int getId() {
        return id;
    }

    public CustomImage getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getUpdated() {
        return updated;
    }

    public String getUuid() {
        return uuid;
    }

    public int isOverrideDownloadPage() {
        return isOverrideDownloadPage;
    }

    public void setAdsReportApiKey(String ads_report_api_key) {
        this.ads_report_api_key = ads_report_api_key;
    }

    public void setAdsReportServer(String ads_report_server) {
        this.ads_report_server = ads_report_server;
    }

    public void setApiKey(String api_key) {
        this.api_key = api_key;
    }

    public void setApiSecret(String api_secret) {
        this.api_secret = api_secret;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDownloadPageBGLand(String downloadPageBGLand) {
        this.downloadPageBGLand = downloadPageBGLand;
    }

    public void setDownloadPageBGPort(String downloadPageBGPort) {
        this.downloadPageBGPort = downloadPageBGPort;
    }

    public void setEnableAdsReport(int enable_ads_report) {
        this.enable_ads_report = enable_ads_report;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(CustomImage image) {
        this.image = image;
    }

    public void setIsOverrideDownloadPage(int isOverrideDownloadPage) {
        this.isOverrideDownloadPage = isOverrideDownloadPage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Must stay in step with the Parcel constructor. The image is written as a nested Parcelable
     * with the same flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeParcelable(image, flags);
        dest.writeString(api_key);
        dest.writeString(api_secret);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(isOverrideDownloadPage);
        dest.writeString(downloadPageBGLand);
        dest.writeString(downloadPageBGPort);
        dest.writeInt(enable_ads_report);
        dest.writeString(ads_report_server);
        dest.writeString(ads_report_api_key);
    }
}
