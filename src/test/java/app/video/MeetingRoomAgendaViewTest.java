/*
 * Robolectric tests for MeetingRoomAgendaView. Each test builds rooms as JSON, turns them into
 * models with MeetingRoom.convertToArray and passes them to setRooms. It then checks either the
 * agenda titles that end up as child rows or the adapter class the view picks. The first test
 * changes the JVM default time zone so that "now" is known relative to the agenda times, and the
 * @After method puts back the zone captured when the test instance was made. Each test ends by
 * calling unregisterTimeReceiver on its view.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import co.branotec.R;
import co.branotec.model.MeetingRoom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetingRoomAgendaViewTest {

    /**
     * JUnit creates a new instance for every test, so this holds the default zone from before that
     * test changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // The default zone is JVM-wide, so without this the GMT offset from the first test would
        // leak into every later test and change how their dates are formatted.
        TimeZone.setDefault(zone);
    }

    /**
     * Builds one agenda with both the combined "date time:00" fields and the separate date and
     * time fields, so the view finds whichever form it reads. For example, start "11:00" gives
     * starttime "11:00" and startdatetime date + " 11:00:00". The subtitle is always empty.
     */
    private static JSONObject agenda(int id, String title, String date, String start, String end) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("subtitle", "")
                .put("startdatetime", date + " " + start + ":00").put("enddatetime", date + " " + end + ":00")
                .put("startdate", date).put("enddate", date).put("starttime", start).put("endtime", end);
    }

    /**
     * The offset is 12 minus the current UTC hour. For example, at UTC hour 3 the zone is GMT+9
     * and at UTC hour 20 it is GMT-8, so the local hour is 12 either way. %+d always writes the
     * sign.
     */
    @Test
    public void listsTodaysAgendasAndDropsOneThatHasEnded() throws Exception {
        // a zone where it is now about noon, so the times below lie safely before and after now
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        // This formatter is created after setDefault, so today and tomorrow are days in the
        // shifted zone. Tomorrow is now plus 24 hours.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(new Date()), tomorrow = day.format(new Date(System.currentTimeMillis() + 86400000L));
        // At about noon, agenda 1 (01:00-02:00) has ended and is dropped. Agenda 2 (11:00-23:00)
        // is running and agenda 4 (20:00-21:00) is still to come. Agenda 3 is dated tomorrow, so
        // only 2 and 4 are expected, in input order.
        JSONArray agendas = new JSONArray().put(agenda(1, "Budget review", today, "01:00", "02:00"))
                .put(agenda(2, "Design sync", today, "11:00", "23:00")).put(agenda(3, "Board meeting", tomorrow, "13:00", "14:00"))
                .put(agenda(4, "Planning", today, "20:00", "21:00"));
        JSONArray rooms = new JSONArray().put(new JSONObject().put("id", 7).put("name", "Room A").put("agendas", agendas));

        // as TimelineView builds feature 17 with current_date 1 and one_agenda_per_room 1
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingRoomAgendaView view = new MeetingRoomAgendaView(activity, 800, 600);
        view.setLayout("single_column");
        view.setColors("000000", "444444", "1565C0", "FFFFFF", "607D8B", "CCCCCC");
        view.setFontSize(10);
        view.setFont("prompt");
        view.setRooms(MeetingRoom.convertToArray(rooms), 1, 1);
        activity.setContentView(view);
        // Runs the layout and adapter work posted to the main looper, so the children exist before
        // they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = new ArrayList<>();
        // Children without an lblTitle view are skipped, so only agenda rows are compared.
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView title = view.getChildAt(i).findViewById(R.id.lblTitle);
            if (title != null) shown.add(title.getText().toString());
        }
        assertEquals(List.of("Design sync", "Planning"), shown);
        view.unregisterTimeReceiver();
    }

    @Test
    public void autoLayoutFollowsTheCountOfVisibleAgendas() throws Exception {
        // Every agenda is dated tomorrow, so none has ended whatever the hour; for that reason
        // this test leaves the zone alone.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        JSONArray one = new JSONArray().put(new JSONObject().put("id", 1).put("name", "Room A")
                .put("agendas", new JSONArray().put(agenda(1, "Budget review", tomorrow, "09:00", "10:00"))));
        // Parsing one.toString() makes a separate array, so adding Room B here leaves one with a
        // single room for the later steps.
        JSONArray two = new JSONArray(one.toString()).put(new JSONObject().put("id", 2).put("name", "Room B")
                .put("agendas", new JSONArray().put(agenda(2, "Design sync", tomorrow, "11:00", "12:00"))));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingRoomAgendaView view = new MeetingRoomAgendaView(activity, 800, 600);
        view.setLayout("multiple_column_auto_single");
        activity.setContentView(view);

        // one agenda, then two rooms, then one again, then two rooms again
        String[] expected = {"SingleAgendaAdapter", "TableAdapter", "SingleAgendaAdapter", "TableAdapter"};
        // The list goes one, two, one, two so that the adapter is checked being swapped in both
        // directions on an existing view, not only chosen on the first call.
        JSONArray[] rooms = {one, two, one, two};
        for (int i = 0; i < rooms.length; i++) {
            view.setRooms(MeetingRoom.convertToArray(rooms[i]), 0, 1);
            assertEquals(expected[i], view.getExpandableListAdapter().getClass().getSimpleName());
        }
        view.unregisterTimeReceiver();
    }
}
