/*
 * Runs LoadAdvancedCampaignService under Robolectric against one ContentServer shared by the whole
 * class, then checks which media it cached and which download notices the server recorded. The
 * campaign and schedule helpers build the JSON that the app's model converters read. runService
 * notes how many finish notices exist, runs the service, then idles the main looper until that
 * count rises, so each test waits only for its own run. The server and the MyApplication singleton
 * outlive single tests, so each test registers the server before setting campaigns.
 */
package co.branotec.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;
import co.branotec.model.DownloadObject;
import co.branotec.model.EventCampaign;
import co.branotec.model.ScheduleCampaign;
import co.branotec.model.Timeline;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LoadAdvancedCampaignServiceTest {
    /**
     * Started once in startServer and stopped in stopServer, so the notices it records carry over
     * between tests.
     */
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop(server);
    }

    /**
     * Builds one layout with one block holding one image timeline. Its jsondata is a serialized
     * JSON string, not a nested object, with the URL under image.o; for id 2 the uuid is
     * campaign-2.
     */
    private static JSONObject campaign(int id, String imageUrl) throws Exception {
        JSONObject timeline = new JSONObject().put("feature", Timeline.FEATURE_IMAGE)
                .put("jsondata", new JSONObject().put("image", new JSONObject().put("o", imageUrl)).toString());
        JSONObject block = new JSONObject().put("timelines", new JSONArray().put(timeline));
        return new JSONObject().put("id", id).put("uuid", "campaign-" + id).put("orientation", Campaign.ORIENTATION_LANDSCAPE)
                .put("layouts", new JSONArray().put(new JSONObject().put("blocks", new JSONArray().put(block))));
    }

    /**
     * Passes a one-entry array with fixed start and end fields through the app's own converter.
     */
    private static List<ScheduleCampaign> schedule(JSONObject campaign) throws Exception {
        return ScheduleCampaign.convertToArray(new JSONArray().put(new JSONObject()
                .put("startdate", "2030-01-01").put("starttime", "08:00").put("enddate", "2030-01-02").put("endtime", "08:00")
                .put("campaign", campaign)));
    }

    private static int finishNotices() {
        // Splitting on the quoted word gives one more piece than there are matches, so text
        // holding it twice gives 3 pieces and a count of 2. The -1 limit keeps trailing empty
        // pieces, without which a match at the very end would be missed.
        return server.stateJson().split("\"finish\"", -1).length - 1;
    }

    /** Runs the service and the main looper until the server has one more finish notice (at most 5 s). */
    private static JSONArray runService() throws Exception {
        // The baseline is taken before the run, so notices left by an earlier test don't end the
        // wait at once.
        int finished = finishNotices();
        Robolectric.buildIntentService(LoadAdvancedCampaignService.class, new Intent()).create().handleIntent();
        // At most 200 passes of 25 ms, about 5 s; the loop stops on the first pass where the count
        // has risen.
        for (int i = 0; i < 200 && finishNotices() == finished; i++) {
            // Tasks posted to the main looper run only when it is idled here; the sleep gives
            // other threads time to reach the server.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no finish notice", finishNotices() > finished);
        // The tests read the events in this array by position.
        return new JSONObject(server.stateJson()).getJSONArray("downloads");
    }

    @Test
    public void downloadsTheMediaOfAnUncachedScheduleCampaignWithNotices() throws Exception {
        MyApplication app = MyApplication.getInstance();
        StandIn.register(server, app);
        app.setCampaign(Campaign.convertToObject(campaign(1, server.baseUrl() + "/media/sample2.png")));
        String media = server.baseUrl() + "/media/sample.png";
        app.setScheduleCampaigns(schedule(campaign(2, media)));
        // an event campaign waits while a schedule campaign downloads
        String eventMedia = server.baseUrl() + "/media/logo.png";
        app.setEventCampaigns(EventCampaign.convertToArray(new JSONArray().put(new JSONObject().put("campaign", campaign(3, eventMedia)))));

        JSONArray downloads = runService();

        // Derives where the service should have stored the media, then compares its bytes with the
        // server's data file of the same name.
        File cached = new File(app.getCacheFolder(), DownloadObject.getLocalPathBySourceURL(app, media));
        assertArrayEquals(Files.readAllBytes(new File(StandIn.DATA, "media/sample.png").toPath()), Files.readAllBytes(cached.toPath()));
        // A null local path shows that this run cached nothing for the event campaign.
        assertNull(DownloadObject.getLocalPathBySourceURL(app, eventMedia));
        // The server must record start first, progress second and finish last.
        assertEquals("start", downloads.getJSONObject(0).getString("event"));
        assertEquals("progress", downloads.getJSONObject(1).getString("event"));
        assertEquals("finish", downloads.getJSONObject(downloads.length() - 1).getString("event"));
    }

    /** A file the server doesn't have is skipped; a plain string image and a form's missing page name no file. */
    @Test
    public void skipsAMissingFileAndStillFinishes() throws Exception {
        MyApplication app = MyApplication.getInstance();
        StandIn.register(server, app);
        String media = server.baseUrl() + "/media/";
        JSONObject campaign = campaign(4, media + "missing.png");
        // Reaches into the block that campaign() built so that its timelines can be replaced.
        JSONObject block = campaign.getJSONArray("layouts").getJSONObject(0).getJSONArray("blocks").getJSONObject(0);
        // The argument is built before put replaces the array, so get(0) still reads the original
        // missing.png timeline, which ends up third, after the plain-string image and the form.
        block.put("timelines", new JSONArray()
                .put(new JSONObject().put("feature", Timeline.FEATURE_IMAGE).put("jsondata", new JSONObject().put("image", "plain.png").toString()))
                .put(new JSONObject().put("feature", Timeline.FEATURE_FORM).put("jsondata", new JSONObject().put("form", new JSONObject()
                        .put("finished_page_portrait", new JSONObject().put("o", media + "sample2.png"))).toString()))
                .put(block.getJSONArray("timelines").get(0)));
        app.setCampaign(Campaign.convertToObject(campaign));
        // The same JSON serves as both the current campaign and the schedule campaign.
        app.setScheduleCampaigns(schedule(campaign));

        JSONArray downloads = runService();

        // The run must still end with a finish notice even though one file is not cached.
        assertEquals("finish", downloads.getJSONObject(downloads.length() - 1).getString("event"));
        assertNull(DownloadObject.getLocalPathBySourceURL(app, media + "missing.png"));
        assertNotNull(DownloadObject.getLocalPathBySourceURL(app, media + "sample2.png"));
    }
}
