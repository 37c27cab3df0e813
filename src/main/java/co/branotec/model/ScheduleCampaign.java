/*
 * Parses one-off schedule entries from the server array. convertToArray alone fills the fields,
 * and the getters hand them back unchanged. is_permanent stays an int so that it matches the JSON
 * and Gson form, and is_permanent() turns it into a boolean.
 */
package co.branotec.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign shown from startdate starttime to enddate endtime ("yyyy-MM-dd", "HH:mm"), or with
 * no end when is_permanent is 1. The field names are the JSON keys, because the offline cache
 * writes this class with Gson and reads it back with convertToArray.
 */
public class ScheduleCampaign {

    private Campaign campaign;
    /**
     * A missing key leaves its field as "" rather than null, because optString returns an empty
     * string for absent keys.
     */
    private String startdate, starttime, enddate, endtime;
    /**
     * optInt gives 0 when the key is missing or not a number, so such entries count as not
     * permanent.
     */
    private int is_permanent;

    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped.
     */
    public static List<ScheduleCampaign> convertToArray(JSONArray jsonArray) {
        List<ScheduleCampaign> list = new ArrayList<>();
        // The null check sits in the loop condition, so a null array yields an empty list without
        // throwing.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) continue;
            ScheduleCampaign item = new ScheduleCampaign();
            item.campaign = Campaign.convertToObject(jsonObject.optJSONObject("campaign"));
            item.startdate = jsonObject.optString("startdate");
            item.starttime = jsonObject.optString("starttime");
            item.enddate = jsonObject.optString("enddate");
            item.endtime = jsonObject.optString("endtime");
            item.is_permanent = jsonObject.optInt("is_permanent");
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

    public boolean is_permanent() {
        // Only exactly 1 counts as permanent; 0, 2 or any other value reads as false.
        return is_permanent == 1;
    }
}
