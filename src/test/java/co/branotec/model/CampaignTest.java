/*
 * Parses campaign JSON into the Campaign, layout, block and timeline tree and checks a value at
 * each level. It then serialises the result with Gson and parses that output again, and the JSON
 * must match exactly, so a cached copy loads the same as a fresh one. Schedule and repeating
 * wrappers get the same round trip. Layouts whose audios value is not an array are checked to
 * leave the audio list null.
 */
package co.branotec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /**
     * The \\" inside the text block becomes \" in the JSON, so jsondata arrives as a string
     * holding escaped JSON and not as a nested object. The link_campaign id 9 matches the id of
     * the entry in link_campaigns.
     */
    private static final String CAMPAIGN = """
            {"id": 7, "uuid": "c-1", "name": "Lobby", "orientation": 2, "width": 1080, "height": 1920,
             "layouts": [{"uuid": "l-1", "duration": 30, "ordering": 1, "audio": "a.mp3",
               "blocks": [{"id": 3, "x": 0, "y": 960.5, "width": 1080, "height": 959.5, "duration": 30,
                 "timelines": [{"feature": 4, "duration": 10, "ordering": 1, "jsondata": "{\\"image\\":{\\"o\\":\\"x.png\\"}}"},
                               {"feature": 1, "duration": 20, "ordering": 2, "link_campaign": 9,
                                "android_packagename": "com.example.menu"}]}]}],
             "link_campaigns": [{"id": 9, "uuid": "c-9", "layouts": []}]}""";

    /** The splash screen caches the checked campaigns with Gson and, offline, parses them back. */
    @Test
    public void campaignTreeSurvivesTheOfflineCache() throws Exception {
        Campaign campaign = Campaign.convertToObject(new JSONObject(CAMPAIGN));
        assertEquals(Campaign.ORIENTATION_PORTRAIT, campaign.getOrientation());
        CampaignLayout layout = campaign.getLayouts().get(0);
        Block block = layout.getBlocks().get(0);
        // A delta of 0 demands exact equality, and 960.5 has an exact float value.
        assertEquals(960.5f, block.getY(), 0f);
        List<Timeline> timelines = block.getTimelines();
        assertEquals(Timeline.FEATURE_IMAGE, timelines.get(0).getFeature());
        // jsondata is still a string after parsing, so it has to be parsed again to reach the
        // nested image value.
        assertEquals("x.png", new JSONObject(timelines.get(0).getJsondata()).getJSONObject("image").getString("o"));
        assertEquals(9, timelines.get(1).getLinkCampaign());
        assertEquals("com.example.menu", timelines.get(1).getPackageName());
        assertEquals("c-9", campaign.getLinkCampaigns().get(0).getUuid());

        Gson gson = new Gson();
        // Comparing the Gson strings checks every field Gson writes, without relying on equals in
        // the model classes.
        String cached = gson.toJson(campaign);
        assertEquals(cached, gson.toJson(Campaign.convertToObject(new JSONObject(cached))));
    }

    @Test
    public void scheduleAndRepeatingCampaignsSurviveTheOfflineCache() throws Exception {
        // Each entry wraps the full campaign. The schedule fields are strings and are checked
        // later only for coming back unchanged.
        List<ScheduleCampaign> schedule = ScheduleCampaign.convertToArray(new JSONArray("[{\"campaign\": " + CAMPAIGN
                + ", \"startdate\": \"2024-05-01\", \"starttime\": \"08:00\", \"is_permanent\": 1}]"));
        List<RepeatingCampaign> repeating = RepeatingCampaign.convertToArray(new JSONArray("[{\"campaign\": " + CAMPAIGN
                + ", \"startdate\": \"2024-05-01\", \"starttime\": \"08:00\", \"enddate\": \"2024-06-01\","
                + " \"endtime\": \"17:30\", \"type\": \"weekly\", \"dow\": \"15\"}]"));

        Gson gson = new Gson();
        // Gson output is fed back through convertToArray, so the cached form must be readable by
        // the same parser as the server form.
        ScheduleCampaign cachedSchedule = ScheduleCampaign.convertToArray(new JSONArray(gson.toJson(schedule))).get(0);
        RepeatingCampaign cachedRepeating = RepeatingCampaign.convertToArray(new JSONArray(gson.toJson(repeating))).get(0);

        // is_permanent arrives as 1 and must still read as true after Gson writes it in its own
        // form.
        assertTrue(cachedSchedule.is_permanent());
        assertEquals("2024-05-01 08:00", cachedSchedule.getStartdate() + " " + cachedSchedule.getStarttime());
        assertEquals("weekly", cachedRepeating.getType());
        // dow is kept and compared as its raw string.
        assertEquals("15", cachedRepeating.getDOWString());
        assertEquals("c-1", cachedRepeating.getCampaign().getUuid());
        assertEquals(gson.toJson(schedule), gson.toJson(List.of(cachedSchedule)));
        assertEquals(gson.toJson(repeating), gson.toJson(List.of(cachedRepeating)));
    }

    /** A layout with an audio folder whose audios is JSON null or not an array has no audio list. */
    @Test
    public void audioFolderWithoutAudiosArrayLeavesTheListNull() throws Exception {
        // Two inputs are tried: a JSON null and a plain string. Neither may throw, and both must
        // leave getAudios null.
        for (String audios : new String[]{"null", "\"a.mp3\""}) {
            Campaign campaign = Campaign.convertToObject(new JSONObject("{\"uuid\": \"c-2\", \"layouts\": [{\"uuid\": \"l-2\","
                    + " \"audio_folder\": \"music\", \"audios\": " + audios + ", \"blocks\": []}]}"));
            // Checking the uuid shows that the layout itself still parsed despite the unusual
            // audios value.
            assertEquals("l-2", campaign.getLayouts().get(0).getUuid());
            assertNull(campaign.getLayouts().get(0).getAudios());
        }
    }
}
