/*
 * Checks that InfoTableView builds one row per directory entry from the parsed table and entries,
 * by reading each row's title, subtitle and value back out of its child views.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.branotec.R;
import co.branotec.model.InfoTable;
import co.branotec.model.InfoTableData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTableViewTest {

    @Test
    public void showsOneRowPerDirectoryEntry() throws Exception {
        // The second entry has an empty subtitle, which the view is expected to hide.
        JSONArray directories = new JSONArray("[{id:1,title:'Reception',subtitle:'Ground floor',value:'G'},"
                + "{id:2,title:'Cafe',subtitle:'',value:'3'}]");

        // as TimelineView builds feature 21
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfoTableView view = new InfoTableView(activity, 800, 600);
        view.setColors("000000", "555555", "1565C0", "CCCCCC");
        view.setFontSize(10);
        view.setFont("prompt");
        view.setData(InfoTable.convertToObject(new JSONObject("{id:5,name:'Tower A'}")), InfoTableData.convertToArray(directories));
        activity.setContentView(view);
        // Idling runs any work the view has queued on the main looper before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            TextView title = row.findViewById(R.id.lblTitle), subtitle = row.findViewById(R.id.lblSubtitle);
            // Children without a title view are skipped, so only directory rows are collected. A
            // hidden subtitle is recorded as empty, which gives "Cafe||3" for the second row.
            if (title != null) rows.add(title.getText() + "|" + (subtitle.getVisibility() == View.VISIBLE ? subtitle.getText() : "")
                    + "|" + ((TextView) row.findViewById(R.id.lblValue)).getText());
        }
        // The rows must follow the order of the input array.
        assertEquals(List.of("Reception|Ground floor|G", "Cafe||3"), rows);
    }
}
