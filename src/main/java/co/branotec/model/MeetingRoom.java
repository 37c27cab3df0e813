/*
 * Holds one meeting room read from JSON, together with its bookings. convertToArray builds rooms
 * from an array in input order and hands each room's "agendas" array to
 * MeetingRoomAgenda.convertToArray, whose list replaces the empty default.
 */
package co.branotec.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A meeting room of the meeting-room feature (jsondata "rooms") with its agendas.
 */
public class MeetingRoom {

    /**
     * Missing keys read as 0 for id and as an empty string, never null, for the text fields.
     */
    private int id;
    private String uuid, name, description;
    /**
     * Starts empty, so a room made with new and never parsed still returns a list.
     */
    private List<MeetingRoomAgenda> agendas = new ArrayList<>();

    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped, and a room
     * without "agendas" gets an empty list.
     */
    public static List<MeetingRoom> convertToArray(JSONArray jsonArray) {
        List<MeetingRoom> list = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // Skipped entries add nothing, so a room's position in the list may differ from its
            // index in the array.
            if (jsonObject == null) continue;
            MeetingRoom room = new MeetingRoom();
            room.id = jsonObject.optInt("id");
            room.uuid = jsonObject.optString("uuid");
            room.name = jsonObject.optString("name");
            room.description = jsonObject.optString("description");
            // A missing or non-array "agendas" gives null here, which the agenda parser turns into
            // an empty list.
            room.agendas = MeetingRoomAgenda.convertToArray(jsonObject.optJSONArray("agendas"));
            list.add(room);
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<MeetingRoomAgenda> getAgendas() {
        return agendas;
    }

    public void setAgendas(List<MeetingRoomAgenda> agendas) {
        this.agendas = agendas;
    }
}
