/*
 * Holds a linked Campaign together with an idle-interaction duration and action, and carries all
 * three through a Parcel in a fixed order.
 */
package co.branotec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkCampaign implements Parcelable {
    /**
     * New instances start with duration 0 and action "home". The Parcel constructor skips these
     * defaults and takes whatever was written.
     */
    public LinkCampaign() {
        this.idle_interaction_duration = 0;
        this.idle_interaction_action = "home";
    }

    private Campaign campaign;
    private int idle_interaction_duration;
    private String idle_interaction_action;

    /**
     * Reads campaign, duration and action in the same order writeToParcel writes them. Campaign's
     * class loader is passed so readParcelable can find that class's CREATOR.
     */
    protected LinkCampaign(Parcel in) {
        campaign = in.readParcelable(Campaign.class.getClassLoader());
        idle_interaction_duration = in.readInt();
        idle_interaction_action = in.readString();
    }

    public static final Creator<LinkCampaign> CREATOR = new Creator<LinkCampaign>() {
        @Override
        public LinkCampaign createFromParcel(Parcel in) {
            return new LinkCampaign(in);
        }

        @Override
        public LinkCampaign[] newArray(int size) {
            return new LinkCampaign[size];
        }
    };

    public Campaign getCampaign() {
        return campaign;
    }

    public String getIdleInteractionAction() {
        return idle_interaction_action;
    }

    public int getIdleInteractionDuration() {
        return idle_interaction_duration;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setIdleInteractionAction(String idle_interaction_action) {
        this.idle_interaction_action = idle_interaction_action;
    }

    public void setIdleInteractionDuration(int idle_interaction_duration) {
        this.idle_interaction_duration = idle_interaction_duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(campaign, flags);
        dest.writeInt(idle_interaction_duration);
        dest.writeString(idle_interaction_action);
    }
}
