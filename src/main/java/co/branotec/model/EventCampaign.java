/*
 * Pairs a Campaign with a command string. The pair is built from server JSON and carried between
 * Android components as a Parcel. convertToArray feeds each array element through convertToObject.
 * The Parcel constructor reads the campaign and then the command, in the same order that
 * writeToParcel writes them.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventCampaign implements Parcelable {
    public EventCampaign() {
    }

    private Campaign campaign;
    private String command;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on only one
     * side would misread the parcel.
     */
    protected EventCampaign(Parcel in) {
        campaign = in.readParcelable(Campaign.class.getClassLoader());
        command = in.readString();
    }

    public static final Creator<EventCampaign> CREATOR = new Creator<EventCampaign>() {
        @Override
        public EventCampaign createFromParcel(Parcel in) {
            return new EventCampaign(in);
        }

        @Override
        public EventCampaign[] newArray(int size) {
            return new EventCampaign[size];
        }
    };

    public Campaign getCampaign() {
        return campaign;
    }

    public String getCommand() {
        return command;
    }

    /**
     * A null array gives an empty list. Elements that are not JSON objects reach convertToObject
     * as null and are dropped, so an array of three entries with one number among them yields two
     * objects.
     */
    public static List<EventCampaign> convertToArray(JSONArray jsonArray) {
        List<EventCampaign> eventCampaigns = new ArrayList<>();
        if (jsonArray==null) {
            return eventCampaigns;
        }
        EventCampaign eventCampaign;
        for (int i = 0; i < jsonArray.length(); i++) {
            eventCampaign = EventCampaign.convertToObject(jsonArray.optJSONObject(i));
            if (eventCampaign != null) {
                eventCampaigns.add(eventCampaign);
            }
        }
        return eventCampaigns;
    }

    /**
     * Returns null only for a null object. A missing "command" key leaves the command as the empty
     * string that optString returns, not null.
     */
    public static EventCampaign convertToObject(JSONObject objEventCampaign) {
        if (objEventCampaign==null) {
            return null;
        }
        EventCampaign eventCampaign = new EventCampaign();
        eventCampaign.setCampaign(Campaign.convertToObject(objEventCampaign.optJSONObject("campaign")));
        eventCampaign.setCommand(objEventCampaign.optString("command"));
        return eventCampaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(campaign, flags);
        dest.writeString(command);
    }
}
