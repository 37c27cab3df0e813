/*
 * Runs the player's main flow end to end under Robolectric against a content server: activation on
 * Splash, verification, media download into the cache, playback in MainActivity, and the minute
 * poll that reloads or goes to standby. The class copies the sample data into a temporary folder
 * and links the first layout's text block to the form campaign, so tests can edit files there and
 * leave the originals alone. Each test points the app at the server through system properties, is
 * skipped in the preview build, and drains late background answers when it ends.
 */
package co.branotec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.video.AnimatedOverlayView;
import app.video.FormSurveyView;
import app.video.StyledTextView2;
import co.branotec.R;
import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;
import co.branotec.model.DownloadObject;
import co.branotec.service.LoadAdvancedCampaignService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import stubs.server.ContentServer;

/** Activation, download and playback against the stand-in content server, as Robolectric starts the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFlowTest {
    /**
     * Shared by the class; a test that edits the data must put it back, as withDataChanged and the
     * finally blocks do.
     */
    private static ContentServer server;
    private static Path data;
    private MyApplication app;

    /** The sample data, with the text block of the first layout linked to the form campaign. */
    @BeforeClass
    public static void startServer() throws IOException {
        Path from = StandIn.DATA.toPath();
        data = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each folder before its contents, so every directory exists before
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to);
            }
        }
        Path main = data.resolve("campaigns/main.json");
        // Exact text replacements: link_campaigns gets the form campaign, and the timeline with
        // feature 10, duration 10 and ordering 1 gets link_campaign 2. If the sample text differs,
        // replace changes nothing, and the link tests fail later rather than this setup failing.
        Files.writeString(main, Files.readString(main).replace("\"link_campaigns\": []", "\"link_campaigns\": [\"@campaigns/form.json\"]")
                .replace("\"feature\": 10, \"duration\": 10, \"ordering\": 1, \"link_campaign\": null", "\"feature\": 10, \"duration\": 10, \"ordering\": 1, \"link_campaign\": 2"));
        server = ContentServer.start(0, data.toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Both properties are cleared so that later classes don't use a stopped server.
        System.clearProperty("api_hostname");
        System.clearProperty("media_url");
    }

    @Before
    public void setUp() {
        // Set again before every test, because some tests point api_hostname at a closed port.
        System.setProperty("api_hostname", server.baseUrl());
        System.setProperty("media_url", server.baseUrl() + "/media/");
        app = MyApplication.getInstance();
        // The assumption fails in the preview build, which skips every test of the class there.
        assumeFalse("the preview build plays scanned codes only", app.getResources().getBoolean(R.bool.is_preview));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lets answers still on their way arrive in the test that asked for them. */
    @After
    public void drain() throws InterruptedException {
        // Twenty rounds of idle plus 25 ms, about half a second, so answers don't land in the next
        // test; a test can also call this in its body to flush pending work.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /** Volley and AsyncTask answer off the main thread: runs the main looper until done holds. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds, each moving looper time 100 ms and sleeping 10 ms: at most 30 s of
        // looper time, which also fires any timers due in that span, and about 3 s of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more, so a condition met on the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private Intent waitForStart(Class<?> screen) throws InterruptedException {
        // An array holder, so the lambda can set the intent it finds.
        Intent[] found = {null};
        waitUntil(() -> {
            // Pops started intents until one is for screen; intents of other screens are discarded
            // on the way, and later rounds continue with newer starts.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static String offlineUrl() throws IOException {
        // Port 0 takes a free port, and the socket closes when the method returns, so the URL
        // names a port with nothing listening on it and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private ActivityController<SplashScreenActivity> showActivationCode() throws InterruptedException {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        TextView code = splash.get().findViewById(R.id.lblActivateCode);
        // Waits until the label shows any text at all.
        waitUntil(() -> code.getText().length() > 0);
        return splash;
    }

    /** Activates the device and downloads its campaign; returns the start of the player screen. */
    private Intent register() throws InterruptedException {
        ActivityController<SplashScreenActivity> splash = showActivationCode();
        splash.get().findViewById(R.id.lblVerify).performClick();
        Intent main = waitForStart(MainActivity.class);
        // Splash is destroyed once the player has started, so its timers don't act during the rest
        // of the test.
        splash.pause().stop().destroy();
        return main;
    }

    /** Runs body with one text replaced in a file of the stand-in's data, which is put back afterwards. */
    private static void withDataChanged(String file, String from, String to, ThrowingRunnable body) throws Throwable {
        Path path = data.resolve(file);
        String text = Files.readString(path);
        try {
            // String.replace changes every occurrence, and changes nothing when from is absent.
            Files.writeString(path, text.replace(from, to));
            body.run();
        } finally {
            // Restored even when body throws, so the next test sees the class's data.
            Files.writeString(path, text);
        }
    }

    private static MainActivity play(Intent start) {
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself, then its children in order; returns the first match, or
        // null when there is none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void firstStartShowsTheActivationCodeAndUploadsAStoredCrash() throws Exception {
        // The test expects a crash stored under STACKTRACE to be uploaded on the first start.
        app.getSharedPreferences("STACKTRACE", Context.MODE_PRIVATE).edit().putString("stacktrace", "java.lang.Error: crashed").commit();
        SplashScreenActivity splash = showActivationCode().get();
        String code = ((TextView) splash.findViewById(R.id.lblActivateCode)).getText().toString();
        // The server must have recorded the code shown on screen, quoted as a JSON string.
        assertTrue(server.stateJson(), server.stateJson().contains("\"" + code + "\""));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.viewDeviceID).getVisibility());
        waitUntil(() -> server.stateJson().contains("java.lang.Error: crashed"));
    }

    @Test
    public void verifyRegistersAndDownloadsTheMediaThenStartsThePlayer() throws Exception {
        SplashScreenActivity splash = showActivationCode().get();
        String code = ((TextView) splash.findViewById(R.id.lblActivateCode)).getText().toString();
        splash.findViewById(R.id.lblVerify).performClick();
        // The progress view must appear once the verify click has been handled.
        waitUntil(() -> splash.findViewById(R.id.viewProgress).getVisibility() == View.VISIBLE);
        // Verification must store the code shown on screen as device_id.
        assertEquals(code, prefs().getString("device_id", ""));

        Intent main = waitForStart(MainActivity.class);
        assertEquals(2, new File(app.getCacheFolder()).list().length);
        assertTrue(DownloadObject.isExistsURLInCache(app, server.baseUrl() + "/media/sample2.png"));
        // The finish event shows that the download was reported to the server.
        assertTrue(server.stateJson(), server.stateJson().contains("\"event\":\"finish\""));

        // the first layout: an image block and, right of it, a text block, scaled from 1280 wide to the screen
        MainActivity player = play(main);
        ViewGroup root = player.findViewById(R.id.rootView);
        assertEquals(2, root.getChildCount());
        assertNotNull(find(root.getChildAt(0), AnimatedOverlayView.class));
        assertEquals("Hello from the stand-in", find(root.getChildAt(1), StyledTextView2.class).getText().toString());
        Point screen = new Point();
        player.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The text block's x of 960 on the 1280-wide design is scaled by the screen width over
        // 1280 in float and then truncated: a 1920-wide screen gives 960 × 1.5 = 1440.
        assertEquals((int) (960 * ((float) screen.x / 1280)), ((RelativeLayout.LayoutParams) root.getChildAt(1).getLayoutParams()).leftMargin);
    }

    @Test
    public void nextLayoutFollowsItsDuration() throws Exception {
        ViewGroup root = play(register()).findViewById(R.id.rootView);
        // At 9.9 s the first layout, with its two blocks, is still shown; at 10.1 s the one-block
        // layout has replaced it; five seconds later the first layout is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(2, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, root.getChildCount());
    }

    @Test
    public void linkedCampaignShowsOnTapAndReturns() throws Exception {
        ViewGroup root = play(register()).findViewById(R.id.rootView);
        // An ACTION_UP at (1, 1) on the text block acts as the tap that opens campaign 2, which
        // startServer linked to it.
        find(root.getChildAt(1), StyledTextView2.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        MainActivity linked = play(waitForStart(MainActivity.class));
        assertEquals(2, app.getCurrentCampaign().getId());
        assertNotNull(find(linked.findViewById(R.id.rootView), FormSurveyView.class));

        // Going back from the linked campaign must start the player again with campaign 1.
        linked.onBackPressed();
        play(waitForStart(MainActivity.class));
        assertEquals(1, app.getCurrentCampaign().getId());
    }

    @Test
    public void unreachableServerPlaysTheCachedCampaign() throws Exception {
        register();
        // register has cached the campaign; the host now names a closed port and the in-memory
        // campaign is cleared, so Splash can play only what is cached.
        System.setProperty("api_hostname", offlineUrl());
        app.setMainCampaign(null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitForStart(MainActivity.class);
        assertEquals("c0000000-0000-4000-8000-000000000001", app.getMainCampaign().getUuid());
    }

    @Test
    public void unreachableServerWithoutCacheSaysSo() throws Exception {
        // Seeds a registration so Splash skips activation, with no campaign cached.
        prefs().edit().putString("device_id", "ABC234").putString("business", "{}").putString("package", "{}")
                .putString("player", "{\"device_id\":\"ABC234\"}").commit();
        System.setProperty("api_hostname", offlineUrl());
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Internet connection required!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void changedCommandReloads() throws Exception {
        register();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView message = splash.findViewById(R.id.lblMessageStatus);
        // Waits until Splash shows a status before the command changes.
        waitUntil(() -> message.getText().length() > 0);
        // A new command at the next minute must make Splash start itself again and finish.
        server.setCommand("2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitForStart(SplashScreenActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** Each minute the player asks for its command, starts the download service and uploads the ad displays. */
    @Test
    public void playerPollReportsAdsStartsTheServiceAndReloadsOnANewCommand() throws Exception {
        MainActivity player = play(register());
        // A stored ad display, which the poll must upload and then delete locally.
        AdsDisplayReport.insert(app, new AdsDisplayReport("ad-1", "Ad one", 1000, 6000, 5));
        server.setCommand("3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitForStart(SplashScreenActivity.class);
        assertTrue(player.isFinishing());
        assertEquals(LoadAdvancedCampaignService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Waits until the upload has reached the server and the local table is empty.
        waitUntil(() -> server.stateJson().contains("\"ad_uuid\":\"ad-1\"") && AdsDisplayReport.getAll(app).isEmpty());
    }

    /** At the minute the player leaves for standby when the config's active window has ended. */
    @Test
    public void playerGoesToStandbyOutsideTheActiveWindow() throws Exception {
        MainActivity player = play(register());
        LocalTime now = LocalTime.now();
        // The window runs from one hour to two hours ahead in HH:mm, taken from the first five
        // characters. LocalTime wraps past midnight, so at 23:30 the window is 00:30–01:30 and
        // still excludes now. The minute check after 60 s finds the window ended.
        app.setServerKey(new JSONObject().put("standby_policy", "all").put("standby_duration", new JSONObject().put("all",
                new JSONObject().put("start", now.plusHours(1).toString().substring(0, 5)).put("end", now.plusHours(2).toString().substring(0, 5)))).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitForStart(StandbyActivity.class);
        assertTrue(player.isFinishing());
    }

    /** A paused player screen runs no minute checks and no poll; they start again when it resumes. */
    @Test
    public void pausedPlayerPollsAgainOnlyWhenResumed() throws Exception {
        ActivityController<MainActivity> player = Robolectric.buildActivity(MainActivity.class, register()).setup().pause();
        server.setCommand("4");
        // Two minutes pass while paused, and no poll may pick up the new command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // Drains late answers, so a poll that was sent anyway would already have finished the
        // screen.
        drain();
        assertFalse(player.get().isFinishing());
        player.resume();
        // The first minute after the resume must poll and reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitForStart(SplashScreenActivity.class);
        assertTrue(player.get().isFinishing());
    }

    /** A check without a main campaign, whose motion campaign gives an image as plain text, still downloads its scheduled campaign. */
    @Test
    public void checkWithoutAMainCampaignDownloadsTheScheduledOne() throws Exception {
        Path check = data.resolve("check.json"), motion = data.resolve("campaigns/text-image.json");
        String checkText = Files.readString(check);
        try {
            // The motion campaign holds one block whose timeline gives its image as a plain
            // string, using the same {base} placeholder as the sample data.
            Files.writeString(motion, "{\"id\": 3, \"uuid\": \"c0000000-0000-4000-8000-000000000003\", \"width\": 1280, \"height\": 720, \"ratio_width\": 16, \"ratio_height\": 9, \"layouts\": [{\"duration\": 5, "
                    + "\"blocks\": [{\"x\": 0, \"y\": 0, \"width\": 1280, \"height\": 720, \"timelines\": [{\"feature\": 4, \"jsondata\": {\"image\": \"{base}/media/logo.png\"}}]}]}]}");
            // No main campaign, the new motion campaign, and main.json as a permanent scheduled
            // campaign; the download must still fetch main.json's media.
            Files.writeString(check, checkText.replace("\"campaign\": \"@campaigns/main.json\"", "\"campaign\": null")
                    .replace("\"motion\": null", "\"motion\": \"@campaigns/text-image.json\"").replace("\"advance_and_schedule_campaigns\": []",
                    "\"advance_and_schedule_campaigns\": [{\"campaign\": \"@campaigns/main.json\", \"startdate\": \"2024-01-01\", \"starttime\": \"00:00\", \"is_permanent\": 1}]"));
            register();
            assertNull(app.getMainCampaign());
            assertTrue(DownloadObject.isExistsURLInCache(app, server.baseUrl() + "/media/sample2.png"));
        } finally {
            Files.writeString(check, checkText);
            // The motion file is created by this test, so it is deleted rather than restored.
            Files.delete(motion);
        }
    }

    /** A file served without its length shows its progress, whose time keeps the download's timeout away. */
    @Test
    public void fileWithoutLengthShowsItsProgress() throws Throwable {
        register();
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves logo.png for every path.
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // no length: sent in chunks
            try (OutputStream out = ex.getResponseBody()) { Files.copy(data.resolve("media/logo.png"), out); }
        });
        plain.start();
        try {
            // Points the sample2.png entry of main.json at the plain server, so that file arrives
            // without a length.
            withDataChanged("campaigns/main.json", "\"o\": \"{base}/media/sample2.png\"", "\"o\": \"http://127.0.0.1:" + plain.getAddress().getPort() + "/logo.png\"", () -> {
                SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
                waitForStart(MainActivity.class);
                // The status is read after the player has started, so it holds the last progress
                // text shown.
                assertTrue(((TextView) splash.findViewById(R.id.lblDownloadingStatus)).getText().toString().startsWith("Downloading image file size 1 / 1 files"));
            });
        } finally {
            plain.stop(0);
        }
    }

    /** A form with only its portrait finished page downloads the rest and plays. */
    @Test
    public void formWithOneFinishedPageStillPlays() throws Throwable {
        // The removed text includes its trailing comma, which keeps the JSON valid.
        withDataChanged("campaigns/form.json", "\"finished_page_landscape\": {\"o\": \"{base}/media/sample2.png\"},", "", () -> play(register()));
    }

    /** A file the server doesn't have is skipped, so the player still starts. */
    @Test
    public void missingFileIsSkippedAndThePlayerStarts() throws Throwable {
        // gone.png is absent from the data, so the server can't serve it.
        withDataChanged("campaigns/main.json", "\"o\": \"{base}/media/sample2.png\"", "\"o\": \"{base}/media/gone.png\"", () -> {
            play(register());
            assertFalse(DownloadObject.isExistsURLInCache(app, server.baseUrl() + "/media/gone.png"));
        });
    }

    /** A player registered before its campaign is assigned polls each minute, so a new command reloads it through Splash. */
    @Test
    public void playerWithoutACampaignReloadsOnANewCommand() throws Throwable {
        // check.json assigns no campaign, so the player registers without one.
        withDataChanged("check.json", "\"campaign\": \"@campaigns/main.json\"", "\"campaign\": null", () -> {
            MainActivity player = play(register());
            server.setCommand("5");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            waitForStart(SplashScreenActivity.class);
            assertTrue(player.isFinishing());
        });
    }
}
