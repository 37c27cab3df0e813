/*
 * Parses the server's repeating-campaign array into read-only items. convertToArray is the only
 * code that sets the fields, and the getters return them exactly as parsed. Dates, times and the
 * day list stay strings, so checking them against the clock is up to whoever reads them.
 */
package co.branotec.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign repeated between startdate and enddate, within starttime to endtime: every day, or
 * when type is "weekly" only on the days whose digits dow holds (0 Sunday to 6 Saturday, e.g.
 * "135"). The field names are the JSON keys, because the offline cache writes this class with
 * Gson and reads it back with convertToArray.
 */
public class RepeatingCampaign {

    private Campaign campaign;
    /**
     * A missing key leaves its field as "" rather than null, because optString returns an empty
     * string for absent keys.
     */
    private String startdate, starttime, enddate, endtime, type, dow;

    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped.
     */
    public static List<RepeatingCampaign> convertToArray(JSONArray jsonArray) {
        List<RepeatingCampaign> list = new ArrayList<>();
        // The null check sits in the loop condition, so a null array ends the loop at once instead
        // of throwing.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) continue;
            RepeatingCampaign item = new RepeatingCampaign();
            // An absent or non-object "campaign" key passes null to Campaign.convertToObject as
            // is.
            item.campaign = Campaign.convertToObject(jsonObject.optJSONObject("campaign"));
            item.startdate = jsonObject.optString("startdate");
            item.starttime = jsonObject.optString("starttime");
            item.enddate = jsonObject.optString("enddate");
            item.endtime = jsonObject.optString("endtime");
            item.type = jsonObject.optString("type");
            item.dow = jsonObject.optString("dow");
            list.add(item);
        }
        return list;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public String getStartdate() {
        return startdate;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the raw digit string. A weekday counts when its digit appears in it; for example,
     * "135" selects Monday, Wednesday and Friday.
     */
    public String getDOWString() {
        return dow;
    }
}
