package co.branotec.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;
import co.branotec.model.DownloadObject;
import co.branotec.model.ScheduleCampaign;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop(server);
    }

    private static JSONObject campaign(int id, String imageUrl) throws Exception {
        JSONObject timeline = new JSONObject().put("feature", 4)
                .put("jsondata", new JSONObject().put("image", new JSONObject().put("o", imageUrl)).toString());
        JSONObject block = new JSONObject().put("timelines", new JSONArray().put(timeline));
        return new JSONObject().put("id", id).put("uuid", "campaign-" + id).put("orientation", 1)
                .put("layouts", new JSONArray().put(new JSONObject().put("blocks", new JSONArray().put(block))));
    }

    @Test
    public void downloadsTheMediaOfAnUncachedScheduleCampaignWithNotices() throws Exception {
        MyApplication app = MyApplication.getInstance();
        StandIn.register(server, app);
        app.setCampaign(Campaign.convertToObject(campaign(1, server.baseUrl() + "/media/sample2.png")));
        String media = server.baseUrl() + "/media/sample.png";
        app.setScheduleCampaigns(ScheduleCampaign.convertToArray(new JSONArray().put(new JSONObject()
                .put("startdate", "2030-01-01").put("starttime", "08:00").put("enddate", "2030-01-02").put("endtime", "08:00")
                .put("campaign", campaign(2, media)))));

        Robolectric.buildIntentService(LoadAdvancedCampaignService.class, new Intent()).create().handleIntent();
        for (int i = 0; i < 200 && !server.stateJson().contains("\"finish\""); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        File cached = new File(app.getCacheFolder(), DownloadObject.getLocalPathBySourceURL(app, media));
        assertArrayEquals(Files.readAllBytes(new File(StandIn.DATA, "media/sample.png").toPath()), Files.readAllBytes(cached.toPath()));
        JSONArray downloads = new JSONObject(server.stateJson()).getJSONArray("downloads");
        assertEquals("start", downloads.getJSONObject(0).getString("event"));
        assertEquals("progress", downloads.getJSONObject(1).getString("event"));
        assertEquals("finish", downloads.getJSONObject(downloads.length() - 1).getString("event"));
    }
}
