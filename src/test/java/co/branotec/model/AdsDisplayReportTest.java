/*
 * Inserts three ad display reports and reads them back in insertion order. It then checks that
 * removeCurrentAndBefore deletes the given row along with every row stored before it.
 */
package co.branotec.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsDisplayReportTest {

    @Test
    public void reportsAreStoredInOrderAndRemovedUpToAnId() {
        Context context = RuntimeEnvironment.getApplication();
        AdsDisplayReport.insert(context, new AdsDisplayReport("ad-1", "Spring sale", 1000L, 6000L, 5));
        AdsDisplayReport.insert(context, new AdsDisplayReport("ad-2", "Menu", 6000L, 8000L, 2));
        // The same ad is stored a second time, so each display gets its own row instead of being
        // merged per ad.
        AdsDisplayReport.insert(context, new AdsDisplayReport("ad-1", "Spring sale", 8000L, 13000L, 5));

        List<AdsDisplayReport> reports = AdsDisplayReport.getAll(context);
        assertEquals(3, reports.size());
        assertEquals("Menu", reports.get(1).getAd_name());
        assertEquals(8000L, reports.get(2).getDisplay_start());
        assertEquals(5, reports.get(2).getDuration());

        // Passing the middle row's id removes it and the first row. Only the third row is left,
        // and its id must not change.
        AdsDisplayReport.removeCurrentAndBefore(context, reports.get(1).getId());
        List<AdsDisplayReport> left = AdsDisplayReport.getAll(context);
        assertEquals(1, left.size());
        assertEquals(reports.get(2).getId(), left.get(0).getId());
    }
}
