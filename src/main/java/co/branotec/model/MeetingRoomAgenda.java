/*
 * Parses booking JSON into plain objects whose fields, apart from the room link, are read-only
 * after parsing. Every date and time is kept as the text received, with no parsing or checks;
 * convertToArray returns the bookings in array order.
 */
package co.branotec.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One booking of a meeting room. startdatetime/enddatetime are "yyyy-MM-dd HH:mm:00", the date
 * and time fields "yyyy-MM-dd" and the time as shown. meetingRoom is not in the JSON: the view
 * sets it when it lists the agendas of all rooms together.
 */
public class MeetingRoomAgenda {

    /**
     * optInt gives 0 for a missing id; optString gives an empty string, never null, for any
     * missing text field.
     */
    private int id;
    private String title, subtitle, startdatetime, enddatetime, startdate, enddate, starttime, endtime;
    /**
     * The only field with a setter; convertToArray leaves it null until a caller sets it.
     */
    private MeetingRoom meetingRoom;

    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped.
     */
    public static List<MeetingRoomAgenda> convertToArray(JSONArray jsonArray) {
        List<MeetingRoomAgenda> list = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // Entries that are not objects are skipped, so list positions may differ from array
            // indexes.
            if (jsonObject == null) continue;
            MeetingRoomAgenda agenda = new MeetingRoomAgenda();
            agenda.id = jsonObject.optInt("id");
            agenda.title = jsonObject.optString("title");
            agenda.subtitle = jsonObject.optString("subtitle");
            // Kept as text; two values of the fixed-width form "yyyy-MM-dd HH:mm:00" order by time
            // when compared as strings.
            agenda.startdatetime = jsonObject.optString("startdatetime");
            agenda.enddatetime = jsonObject.optString("enddatetime");
            agenda.startdate = jsonObject.optString("startdate");
            agenda.enddate = jsonObject.optString("enddate");
            agenda.starttime = jsonObject.optString("starttime");
            agenda.endtime = jsonObject.optString("endtime");
            // Appended in array order, so bookings come out in the order received.
            list.add(agenda);
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getStartdatetime() {
        return startdatetime;
    }

    public String getEnddatetime() {
        return enddatetime;
    }

    public String getStartdate() {
        return startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public MeetingRoom getMeetingRoom() {
        return meetingRoom;
    }

    public void setMeetingRoom(MeetingRoom meetingRoom) {
        this.meetingRoom = meetingRoom;
    }
}
