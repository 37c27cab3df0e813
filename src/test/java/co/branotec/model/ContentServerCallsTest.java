/*
 * Exercises the app's network calls against a content server started once on a local port for the
 * whole class: activation, campaign check and metadata, download notices, form submission, ads
 * report upload, and keeate categories and products. The server's address is placed in system
 * properties that the calls use to build their URLs. Most replies are delivered on the main
 * looper, so await pumps it while polling the arrays that the listeners fill. Several tests then
 * read the server's recorded state as JSON to check what was sent.
 */
package co.branotec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.module.keeate_product.data.Category;
import co.branotec.module.keeate_product.data.Product;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;

/** The app's own network calls (model and keeate data classes) against the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerCallsTest {
    /**
     * startServer and stopServer both loop over this array, and values in startServer must line up
     * with it index by index.
     */
    private static final String[] SETTINGS = {"api_hostname", "media_url", "keeate_api_url"};
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl reports the port that was chosen.
        server = ContentServer.start(0, StandIn.DATA);
        String base = server.baseUrl();
        // In order: the API host, the media folder under it, and the keeate API base path.
        String[] values = {base, base + "/media/", base + "/app/index.php/api/thirdparty/v1/"};
        for (int i = 0; i < SETTINGS.length; i++) System.setProperty(SETTINGS[i], values[i]);
    }

    @AfterClass
    public static void stopServer() {
        // The properties are JVM-wide, so they are cleared to keep this class's address from
        // reaching tests that run afterwards.
        for (String name : SETTINGS) System.clearProperty(name);
        server.stop();
    }

    /** Volley answers on the main looper: runs it until done holds, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s ceiling. idle runs the tasks already queued
        // on the main looper, and the sleep gives the network threads time to post more.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails here with "no answer" and not later
        // as a null cast.
        assertTrue("no answer", done.getAsBoolean());
    }

    private static JSONArray recorded(String list) throws Exception {
        // list names a collection in the server's recorded state, such as "downloads", "forms" or
        // "ads_reports".
        return new JSONObject(server.stateJson()).getJSONArray(list);
    }

    private static JSONObject last(JSONArray list) throws Exception {
        return list.getJSONObject(list.length() - 1);
    }

    /** Activation as the splash screen does it: code for this MAC address, verified, kept by the application. */
    private static String register() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // Slots: 0 code, 1 the second argument of the first listener, 2 business, 3 player, 4
        // token, 5 error. Slot 5 is shared by both calls.
        Object[] got = new Object[6];
        Core.getNewDeviceID(app, (id, embedded, error) -> { got[0] = id; got[1] = embedded; got[5] = error; });
        await(() -> got[0] != null || got[5] != null);
        assertNull(got[5]);
        assertEquals(false, got[1]);
        // Verification starts only after the first wait ends, because it needs the code the first
        // call returned.
        Core.verifyDeviceID(app, (String) got[0], false, (business, player, pack, token, error) -> {
            got[2] = business; got[3] = player; got[4] = token; got[5] = error;
        });
        await(() -> got[4] != null || got[5] != null);
        assertNull(got[5]);
        // Stored on the application so that later calls in the same test find the business, player
        // and access token there.
        app.setBusiness((Business) got[2]);
        app.setPlayer((Player) got[3]);
        app.setAccessToken((String) got[4]);
        return (String) got[0];
    }

    @Test
    public void activationCodeIsFetchedAndVerified() throws Exception {
        String code = register();
        MyApplication app = MyApplication.getInstance();
        // The code must be six characters, each an uppercase letter or a digit from 2 to 9.
        assertTrue(code, code.matches("[A-Z2-9]{6}"));
        assertEquals("sample-api-key", app.getApiKey());
        assertEquals("sample-api-secret", app.getApiSecret());
        assertEquals(server.baseUrl(), app.getBusiness().getAdsReportServer());
        assertEquals(code, app.getPlayer().getDeviceId());
        // The token kept by the app must equal the one the server recorded for this code.
        assertEquals(new JSONObject(server.stateJson()).getJSONObject("devices").getJSONObject(code).getString("access_token"),
                app.getAccessToken());
    }

    @Test
    public void wrongActivationCodeIsRefused() throws Exception {
        Object[] got = new Object[2];
        // Verifying a code the server does not know gives no business, and the server's error code
        // comes through unchanged as a string.
        Core.verifyDeviceID(MyApplication.getInstance(), "NOCODE", false, (business, player, pack, token, error) -> {
            got[0] = business; got[1] = error;
        });
        await(() -> got[1] != null);
        assertNull(got[0]);
        assertEquals("1002", ((ServerResponse) got[1]).getCode());
    }

    /** Runs the campaign check and returns what its listener got: command, campaign, motion, player, error. */
    private static Object[] checkCampaign(String code) throws Exception {
        // Slots: 0 command, 1 campaign, 2 motion, 3 player, 4 schedules, 5 error. The listener
        // gets eleven arguments, and only these six are kept.
        Object[] got = new Object[6];
        Player.checkCampaign(MyApplication.getInstance(), code, false,
                (command, updated, campaign, motion, schedules, repeating, events, player, config, time, error) -> {
                    got[0] = command; got[1] = campaign; got[2] = motion; got[3] = player; got[4] = schedules; got[5] = error;
                });
        // The wait ends on either a command or an error, and a set error then fails the assert
        // below.
        await(() -> got[0] != null || got[5] != null);
        assertNull(got[5]);
        return got;
    }

    @Test
    public void checkCampaignIsParsedIntoTheCampaignTree() throws Exception {
        String code = register();
        Object[] got = checkCampaign(code);
        assertEquals("1", got[0]);
        Campaign campaign = (Campaign) got[1];
        assertEquals("c0000000-0000-4000-8000-000000000001", campaign.getUuid());
        assertEquals(2, campaign.getLayouts().size());
        assertEquals(2, campaign.getLayouts().get(0).getBlocks().size());
        Timeline image = campaign.getLayouts().get(0).getBlocks().get(0).getTimelines().get(0);
        assertEquals(Timeline.FEATURE_IMAGE, image.getFeature());
        // The image URL is built from the media_url property, so it starts with this server's base
        // URL.
        assertEquals(server.baseUrl() + "/media/sample.png", new JSONObject(image.getJsondata()).getJSONObject("image").getString("o"));
        assertEquals(5, campaign.getLayouts().get(1).getDuration());
        assertNull(got[2]);
        assertEquals(code, ((Player) got[3]).getDeviceId());
        // An empty schedule list comes back as an empty list, not null.
        assertTrue(((List<?>) got[4]).isEmpty());
    }

    /** A reply whose player is JSON null reaches the listener without a player, as a reply without one does. */
    @Test
    public void replyWithNullPlayerReachesTheListener() throws Exception {
        String code = register();
        // A second HTTP server on loopback, with its port chosen by the system, returns one fixed
        // body for every path.
        HttpServer reply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        reply.createContext("/", ex -> {
            byte[] body = "{\"status\": 1, \"data\": {\"command\": \"1\", \"player\": null}}".getBytes(StandardCharsets.UTF_8);
            // The declared length must match the byte count so that the client reads the whole
            // body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        reply.start();
        // Only api_hostname is redirected. The finally block points it back at the main server
        // even if an assert fails, so later tests are unaffected.
        System.setProperty("api_hostname", "http://" + reply.getAddress().getHostString() + ":" + reply.getAddress().getPort());
        try {
            assertNull(checkCampaign(code)[3]);
            Object[] got = new Object[3];
            // getCampaignMetadata is checked against the same reply and must also pass a null
            // player.
            Player.getCampaignMetadata(MyApplication.getInstance(), code, false, (command, player, config, metadata, error) -> {
                got[0] = command; got[1] = player; got[2] = error;
            });
            await(() -> got[0] != null || got[2] != null);
            assertNull(got[2]);
            assertNull(got[1]);
        } finally {
            System.setProperty("api_hostname", server.baseUrl());
            reply.stop(0);
        }
    }

    @Test
    public void downloadNoticesCarryTheCampaignCounts() throws Exception {
        MyApplication app = MyApplication.getInstance();
        Campaign campaign = (Campaign) checkCampaign(register())[1];
        app.setMainCampaign(campaign);
        String cached = server.baseUrl() + "/media/sample.png";
        // sample.png gets both a real file and a cache row, so it counts as downloaded.
        // sample2.png has neither.
        assertTrue(new File(app.getCacheFolder(), "sample.png").createNewFile());
        DownloadObject.addToCache(app, new DownloadObject("sample.png", cached, DownloadObject.TYPE_IMAGE, "sample.png"));
        Map<Campaign, List<String>> files = Collections.singletonMap(campaign,
                Arrays.asList(cached, server.baseUrl() + "/media/sample2.png"));
        boolean[] done = new boolean[3];
        // Each notice waits for its own success before the next one starts, so the server records
        // start, progress and finish in that order.
        Player.startDownload(app, files, "t", (ok, error) -> done[0] = ok);
        await(() -> done[0]);
        Player.downloading(app, files, "t", (ok, error) -> done[1] = ok);
        await(() -> done[1]);
        Player.finishDownload(app, files, "t", (ok, error) -> done[2] = ok);
        await(() -> done[2]);

        JSONArray downloads = recorded("downloads");
        String[] events = {"start", "progress", "finish"};
        for (int i = 0; i < 3; i++) {
            // The last three recorded notices, read oldest first, must be start, progress and
            // finish.
            JSONObject notice = downloads.getJSONObject(downloads.length() - 3 + i);
            assertEquals(events[i], notice.getString("event"));
            JSONObject counts = notice.getJSONArray("campaigns").getJSONObject(0);
            assertEquals(campaign.getUuid(), counts.getString("uuid"));
            // Two URLs are listed for the campaign and one of them is cached, so every notice
            // reports a total of 2 and 1 downloaded.
            assertEquals(2, counts.getInt("total_file"));
            assertEquals(1, counts.getInt("downloaded_file"));
        }
    }

    @Test
    public void formAnswersAreSubmitted() throws Exception {
        register();
        JsonObject answer = new JsonObject();
        answer.addProperty("uuid", "q0000000-0000-4000-8000-000000000001");
        answer.addProperty("value", "Ann");
        // The count is taken first because earlier tests in the class share the same server and
        // may already have posted forms.
        int before = recorded("forms").length();
        boolean[] answered = {false};
        ServerResponse[] error = {null};
        Form.submit(MyApplication.getInstance(), "f0000000-0000-4000-8000-000000000001", Collections.singletonList(answer), false,
                response -> { error[0] = response; answered[0] = true; });
        await(() -> answered[0]);
        assertNull(error[0]);
        assertEquals(before + 1, recorded("forms").length());
        JSONObject sent = last(recorded("forms"));
        assertEquals("f0000000-0000-4000-8000-000000000001", sent.getString("form"));
        assertEquals("Ann", sent.getJSONArray("answers").getJSONObject(0).getString("value"));
    }

    @Test
    public void adsReportIsUploadedFromTheReportTable() throws Exception {
        register();
        MyApplication app = MyApplication.getInstance();
        AdsDisplayReport.insert(app, new AdsDisplayReport("ad-1", "Spring sale", 1000L, 6000L, 5));
        AdsDisplayReport.insert(app, new AdsDisplayReport("ad-2", "Menu", 6000L, 8000L, 2));
        List<AdsDisplayReport> rows = AdsDisplayReport.getAll(app);
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        // Unlike the other calls, this reply is awaited through a future, whose get throws if no
        // answer comes within 10 s.
        Player.trackingAd(app, rows, false, (tracked, error) -> answer.complete(new Object[]{tracked, error}));
        Object[] got = answer.get(10, TimeUnit.SECONDS);
        assertNull(got[1]);
        // The listener reports 2 tracked, one for each row sent.
        assertEquals(2, got[0]);

        JSONObject upload = last(recorded("ads_reports"));
        assertEquals(app.getPlayer().getUuid(), upload.getString("player_uuid"));
        JSONObject second = upload.getJSONArray("reports").getJSONObject(1);
        // ad_id carries the local row id, not the "ad-2" string the report was built with.
        assertEquals(rows.get(1).getId(), second.getInt("ad_id"));
        assertEquals("Menu", second.getString("ad_name"));
        assertEquals(6000L, second.getLong("display_start"));
        assertEquals(2, second.getInt("duration"));
    }

    @Test
    public void keeateCategoriesAndTheirProductsAreFetched() throws Exception {
        MyApplication app = MyApplication.getInstance();
        Object[] got = new Object[2];
        // The category fetch needs only the shop key and the token argument, with no activation
        // before it.
        Category.fetchCategories(app, "sample-shop-key", "t", (categories, error) -> { got[0] = categories; got[1] = error; });
        await(() -> got[0] != null || got[1] != null);
        List<?> categories = (List<?>) got[0];
        assertEquals(2, categories.size());
        Category drinks = (Category) categories.get(0);
        assertEquals("Drinks", drinks.name);
        assertEquals(server.baseUrl() + "/media/sample.png", drinks.image.originalUrl);

        // Slot 0 is cleared so the next wait cannot end on the categories list that is still in
        // it.
        got[0] = null;
        Product.fetchProducts(app, "sample-shop-key", drinks.uuid, 0, "t", (products, error) -> { got[0] = products; got[1] = error; });
        await(() -> got[0] != null || got[1] != null);
        List<?> products = (List<?>) got[0];
        assertEquals(2, products.size());
        Product juice = (Product) products.get(0);
        assertEquals("Orange juice", juice.name);
        // The promotion price is kept as a string with its two decimals.
        assertEquals("39.00", juice.pricePromotion);
        assertEquals(2, juice.gallery.size());
    }
}
