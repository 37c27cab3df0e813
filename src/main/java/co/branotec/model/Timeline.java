/*
 * Holds the settings of one entry read from JSON: a feature code, an opaque jsondata payload, a
 * duration, an ordering position, a linked campaign, a link direction, idle-interaction settings
 * and an optional Android package name. convertToArray hands each array element to
 * convertToObject, which fills missing keys with 0 or "home" and leaves package_name null.
 * Instances travel between Android components as Parcelables, so writeToParcel and the Parcel
 * constructor must keep the same nine-field order.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Timeline implements Parcelable{

	/**
	 * Integer codes compared against the feature field. convertToObject stores whatever integer
	 * the JSON gives without checking it against this list, and a missing key yields 0, which
	 * matches no code here.
	 */
	public static final int FEATURE_WEBURL = 1;
	public static final int FEATURE_WEBEMBEDDED = 2;
	public static final int FEATURE_MARQUEE = 3;
	public static final int FEATURE_IMAGE = 4;
	public static final int FEATURE_VIDEO = 5;
	public static final int FEATURE_SLIDESHOW = 6;
	public static final int FEATURE_ANIMATION = 7;
	public static final int FEATURE_DATETIME = 8;
	public static final int FEATURE_YOUTUBE = 9;
	public static final int FEATURE_MESSAGE = 10;
	public static final int FEATURE_VIDEO_PROGRAM = 11;
	public static final int FEATURE_YOUTUBE_PLAYLIST = 12;
	public static final int FEATURE_LIVESTREAM = 13;
	public static final int FEATURE_ANALOG_CLOCK = 14;
	public static final int FEATURE_FORM = 15;
	public static final int FEATURE_HTML_EDITOR = 16;
	public static final int FEATURE_MEETING_ROOM = 17;
	public static final int FEATURE_CHART = 18;
	public static final int FEATURE_PERSONALIZED = 19;
	public static final int FEATURE_RSS_FEED_SCROLLING = 20;
	public static final int FEATURE_BUILDING_DIRECTORY = 21;
	public static final int FEATURE_EVENT_COUNTER = 22;
	public static final int FEATURE_WEATHER_FORECAST = 23;
	public static final int FEATURE_MIXED_PLAYLIST = 24;
	public static final int FEATURE_PDF = 25;
	public static final int FEATURE_KEEATE_PRODUCT = 26;
	public static final int FEATURE_FACEBOOK_VIDEO = 27;
	public static final int FEATURE_DYNAMIC_QRCODE = 28;
	public static final int FEATURE_USB_SOURCE = 29;


	/**
	 * Only idle_interaction_duration has an explicit initializer, but int fields default to 0
	 * anyway, so all six start at 0.
	 */
	private int feature, duration, link_campaign, link_inside_layout_direction,ordering, idle_interaction_duration=0;
	/**
	 * Objects built without JSON start with idle action "home" and a null package_name. Gson
	 * writes package_name under its JSON key, so the offline cache keeps it.
	 */
	private String idle_interaction_action="home", jsondata;
	@SerializedName("android_packagename")
	private String package_name;

	public Timeline(){}
	/**
	 * Sets only the three core values, so link, ordering and idle settings keep their defaults of
	 * 0 and "home" and package_name stays null.
	 */
	public Timeline(int feature, String jsondata, int duration){
		this.feature = feature;
		this.jsondata = jsondata;
		this.duration = duration;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
	 * other shifts every later value: swapping ordering and feature would load the feature code
	 * into ordering.
	 */
	protected Timeline(Parcel in) {
		ordering = in.readInt();
		feature = in.readInt();
		jsondata = in.readString();
		duration = in.readInt();
		link_campaign = in.readInt();
		link_inside_layout_direction = in.readInt();
		idle_interaction_duration = in.readInt();
		idle_interaction_action = in.readString();
		package_name = in.readString();
	}
	
	/**
	 * A null array yields an empty list rather than null. Elements that are not JSON objects are
	 * dropped, because optJSONObject returns null for them and convertToObject passes that null
	 * back, so [{...}, 5, {...}] gives two entries.
	 */
	public static List<Timeline> convertToArray(JSONArray jsonArray){
		if(jsonArray==null) return new ArrayList<Timeline>();

		List<Timeline> temp = new ArrayList<Timeline>();

		for(int i=0; i<jsonArray.length(); i++){
			Timeline tl = Timeline.convertToObject(jsonArray.optJSONObject(i));
			if(tl!=null) temp.add(tl);
		}

		return temp;
	}

	public static Timeline convertToObject(JSONObject jsonObject){
		if(jsonObject==null) return null;

		Timeline tl = new Timeline();
		// optString and optInt fall back to an empty string and 0 for missing keys, so jsondata is
		// never null on this path.
		tl.setJsondata(jsonObject.optString("jsondata"));
		tl.setDuration(jsonObject.optInt("duration"));
		tl.setOrdering(jsonObject.optInt("ordering"));
		tl.setFeature(jsonObject.optInt("feature"));

		// link_campaign is the only key also checked with isNull, so an explicit JSON null is
		// stored as 0.
		if(jsonObject.has("link_campaign") && !jsonObject.isNull("link_campaign")){
			tl.setLinkCampaign(jsonObject.optInt("link_campaign",0));
		}else{
			tl.setLinkCampaign(0);
		}


		if(jsonObject.has("link_inside_layout_direction")){
			tl.setLinkInsideLayoutDirection(jsonObject.optInt("link_inside_layout_direction",0));
		}else{
			tl.setLinkInsideLayoutDirection(0);
		}

		if(jsonObject.has("idle_interaction_duration")){
			tl.setIdleInteractionDuration(jsonObject.optInt("idle_interaction_duration",0));
		}else{
			tl.setIdleInteractionDuration(0);
		}

		if(jsonObject.has("idle_interaction_action")){
			tl.setIdleInteractionAction(jsonObject.optString("idle_interaction_action","home"));
		}else{
			tl.setIdleInteractionAction("home");
		}

		// Without this key package_name keeps its null default rather than an empty string, so
		// callers must handle null.
		if(jsonObject.has("android_packagename")){
			tl.setPackageName(jsonObject.optString("android_packagename",""));
		}

		return tl;
	}

	public static final Creator<Timeline> CREATOR = new Creator<Timeline>() {
		@Override
		public Timeline createFromParcel(Parcel in) {
			return new Timeline(in);
		}

		@Override
		public Timeline[] newArray(int size) {
			return new Timeline[size];
		}
	};

	public int getDuration() {
		return duration;
	}
	public int getFeature() {
		return feature;
	}
	public String getJsondata() {
		return jsondata;
	}
	
	public int getOrdering() {
		return ordering;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public void setFeature(int feature) {
		this.feature = feature;
	}
	
	public void setJsondata(String jsondata) {
		this.jsondata = jsondata;
	}
	
	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}

	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads these values back in this order. writeString accepts null, so a
	 * missing package_name round-trips as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordering);
		dest.writeInt(feature);
		dest.writeString(jsondata);
		dest.writeInt(duration);
		dest.writeInt(link_campaign);
		dest.writeInt(link_inside_layout_direction);
		dest.writeInt(idle_interaction_duration);
		dest.writeString(idle_interaction_action);
		dest.writeString(package_name);
	}

	public String getIdleInteractionAction() {
		return idle_interaction_action;
	}

	public void setIdleInteractionAction(String idle_interaction_action) {
		this.idle_interaction_action = idle_interaction_action;
	}

	public int getIdleInteractionDuration() {
		return idle_interaction_duration;
	}

	public void setIdleInteractionDuration(int idle_interaction_duration) {
		this.idle_interaction_duration = idle_interaction_duration;
	}

	public int getLinkCampaign(){
		return link_campaign;
	}
	public void setLinkCampaign(int linkCampaignid){
		this.link_campaign = linkCampaignid;
	}


	public int getLinkInsideLayoutDirection(){
		return link_inside_layout_direction;
	}
	public void setLinkInsideLayoutDirection(int layout_direction){
		this.link_inside_layout_direction = layout_direction;
	}

	public String getPackageName(){
		return this.package_name;
	}
	public void setPackageName(String packageName){
		this.package_name = packageName;
	}
}
