/*
 * Drives the app's smaller screens under Robolectric: standby, the boot receiver and its waiting
 * screen, the USB source screen, the QR scanner, and the preview build's campaign playback.
 * Schedules are forced by storing a standby window in the server key and shifting the default time
 * zone so the local clock reads just after noon, then advancing the main looper. One content
 * server serves the whole class for the tests that register or poll. Several tests branch on the
 * is_preview resource, because the preview and player builds expect different results from the
 * same steps.
 */
package co.branotec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.EditText;

import app.video.VideoPlaylistView2;
import co.branotec.R;
import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.model.Business;
import co.branotec.model.Campaign;
import co.branotec.model.Player;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ContentServer;

/** Standby, boot wait, USB source and QR scanner screens, each as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Shared by all tests of the class, started once before them and stopped after all of them.
     */
    private static ContentServer server;
    /**
     * Captured when JUnit creates the instance for a test, before that test shifts the zone, so
     * restoreZone puts the real zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MyApplication app;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop(server);
    }

    @Before
    public void setUp() {
        app = MyApplication.getInstance();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Makes the local clock read 12:00:00.050 now, so a per-minute check runs at the next tick. */
    private static void atNoon() {
        long day = 24 * 3600 * 1000L;
        // The raw offset is noon plus 50 ms minus the UTC time of day: at 09:30:00.000 UTC it is
        // 43,200,050 − 34,200,000 = 9,000,050 ms, and 09:30 plus that reads 12:00:00.050. After
        // UTC noon the offset is negative. It stays within about ±12 hours, so the int cast can't
        // overflow, and a SimpleTimeZone without rules has no daylight shift.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600 * 1000L + 50 - System.currentTimeMillis() % day), "noon"));
    }

    private void activeWindow(String start, String end) throws Exception {
        // The policy is all, with one window: 13:00–14:00 leaves noon outside it, and 11:00–13:00
        // puts noon inside.
        app.setServerKey(new JSONObject().put("standby_policy", "all")
                .put("standby_duration", new JSONObject().put("all", new JSONObject().put("start", start).put("end", end))).toString());
    }

    private Intent nextStarted() {
        // Takes the intent off Robolectric's queue, so each started activity is seen once and a
        // later call returns the next one or null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lets answers of the stand-in server (Volley, AsyncTask) arrive on the main looper. */
    private static void idleAWhile() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The real sleep gives background threads time to post their results before the next idle
        // runs them.
        Thread.sleep(25);
    }

    @Test
    public void standbyReturnsToSplashOnlyInsideTheActiveWindow() throws Exception {
        activeWindow("13:00", "14:00");
        StandbyActivity outside = Robolectric.buildActivity(StandbyActivity.class).setup().get();
        // The zone is shifted after setup, so noon is what the next tick reads, and one second of
        // looper time lets that tick run.
        atNoon();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(outside.isFinishing());
        assertNull(nextStarted());

        // A campaign is set so the last assertion can show that going back to Splash clears it.
        app.setCurrentCampaign(new Campaign());
        activeWindow("11:00", "13:00");
        StandbyActivity inside = Robolectric.buildActivity(StandbyActivity.class).setup().get();
        atNoon();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(inside.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(app.getCurrentCampaign());
    }

    @Test
    public void standbyBackInLockModeExitsOnlyWithThePasscode() throws Exception {
        app.setPlayer(Player.convertToObject(new JSONObject().put("lock_screen_app", 1).put("unlock_screen_passcode", "1234")));
        StandbyActivity standby = Robolectric.buildActivity(StandbyActivity.class).setup().get();
        // The wrong passcode comes first: the flag must stay false after it and turn true only
        // after 1234.
        for (String passcode : new String[]{"9999", "1234"}) {
            standby.onBackPressed();
            // The dialog's view holds the passcode field as its first child.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(passcode);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs whatever the button posted before the flag is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(passcode.equals("1234"), app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).getBoolean("force_exit", false));
        }
    }

    @Test
    public void bootStartsTheBootScreenWhichStartsSplashAfterTheDelay() {
        // Without run_on_booted in the preferences, the broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("run_on_booted not set", nextStarted());

        // Turns the feature on with a delay of 3, which the two idles below bound to three
        // seconds: nothing has started after 2.9 s, and Splash has started by 3.0 s.
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit()
                .putBoolean("run_on_booted", true).putInt("delay_time_startup", 3).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = nextStarted();
        assertEquals(BootWaitingActivity.class.getName(), boot.getComponent().getClassName());

        // Built from the intent the receiver started, as the system would build it.
        Activity waiting = Robolectric.buildActivity(BootWaitingActivity.class, boot).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(SplashScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(waiting.isFinishing());
    }

    /** The screen reads the fixed folder /storage (one folder per stick); the test puts a stick there. */
    @Test
    public void usbScreenPlaysStorageFilesAndGoesToStandbyOutsideTheWindow() throws Exception {
        // /storage is created only if it is absent, and made records that so cleanup removes only
        // what the test created.
        File storage = new File("/storage");
        boolean made = storage.mkdir();
        // A temporary folder inside it stands for one stick.
        File stick = Files.createTempDirectory(storage.toPath(), "usb").toFile();
        try {
            // A one-byte clip, a hidden file and a subfolder: the last player created must play
            // the clip and none of the other entries.
            File clip = new File(stick, "clip.mp4");
            Files.write(clip.toPath(), new byte[]{1});
            new File(stick, ".hidden").createNewFile();
            new File(stick, "folder").mkdir();
            // Robolectric plays nothing without media info for a source; here the clip gets a
            // duration of 10000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
            List<MediaPlayer> players = new ArrayList<>();
            // Collects every MediaPlayer created, since the screen's own player can't be reached
            // any other way.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

            ActivityController<USBExternalSourceActivity> playing = Robolectric.buildActivity(USBExternalSourceActivity.class).setup();
            USBExternalSourceActivity usb = playing.get();
            ViewGroup root = usb.findViewById(R.id.rootView);
            TextureView texture = (TextureView) ((VideoPlaylistView2) root.getChildAt(0)).getChildAt(0);
            // Robolectric gives no real surface, so the texture's listener is called by hand, as a
            // real surface would call it.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
            shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer player = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(player).getDataSource());
            assertTrue(player.isPlaying());
            assertFalse(usb.isFinishing());

            activeWindow("13:00", "14:00");
            // Noon is set before this second screen is built, and the test expects it to finish
            // during setup, with no idle at all.
            atNoon();
            ActivityController<USBExternalSourceActivity> outside = Robolectric.buildActivity(USBExternalSourceActivity.class).setup();
            assertTrue(outside.get().isFinishing());
            assertEquals(StandbyActivity.class.getName(), nextStarted().getComponent().getClassName());
            // Both screens are destroyed before the next noon tick, so that tick can show they no
            // longer check.
            playing.pause().stop().destroy();
            outside.pause().stop().destroy();
            atNoon();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            assertNull("a closed screen checks no more", nextStarted());
        } finally {
            // listFiles here holds the clip, the hidden file and the empty folder, so each one can
            // be deleted before the stick itself.
            for (File f : stick.listFiles()) f.delete();
            stick.delete();
            if (made) storage.delete();
        }
    }

    /**
     * The per-minute poll (source usb_external) restarts Splash when the campaign changed. After a
     * restart the registration is only in the preferences, where Splash stored it.
     */
    @Test
    public void usbPollRestartsSplashWhenTheCampaignChanged() throws Exception {
        // Registers for real so that the preferences below get a valid business, player and token.
        StandIn.register(server, app);
        // Stores the registration as Splash would and then clears the in-memory copies, so the
        // screen can find it only in the preferences.
        app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit().putString("campaign", "{}")
                .putString("business", Business.getJSONString(app.getBusiness())).putString("player", Player.getJSONString(app.getPlayer()))
                .putString("access_token", app.getAccessToken()).commit();
        app.setBusiness(null);
        app.setPlayer(null);
        app.setAccessToken(null);
        // A cached campaign with uuid cached, which the poll is expected to report as changed.
        app.setCampaign(Campaign.convertToObject(new JSONObject().put("uuid", "cached")));
        USBExternalSourceActivity usb = Robolectric.buildActivity(USBExternalSourceActivity.class).setup().get();
        // Sixty seconds of looper time reach the minute poll, and the loop then waits up to 200
        // rounds of idle plus 25 ms for its answer.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        for (int i = 0; i < 200 && !usb.isFinishing(); i++) idleAWhile();
        boolean playerBuild = !app.getResources().getBoolean(R.bool.is_preview); // the preview build never polls
        // The server state is the failure message, so a failure shows which requests the server
        // got.
        assertEquals(server.stateJson(), playerBuild, usb.isFinishing());
        // The source usb_external appears in the server state only once a poll has been sent.
        assertEquals(playerBuild, server.stateJson().contains("usb_external"));
        if (playerBuild) assertEquals(SplashScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * The scanner hands a scanned code to SplashScreenActivity as "qrcode"; in the preview build
     * (mvn -Ppreview test) Splash then shows that campaign. The normal build's Splash ignores it.
     */
    @Test
    public void scannedCampaignCodeIsShownInThePreviewBuild() throws Exception {
        Activity preview = Robolectric.buildActivity(PreviewMainActivity.class).setup().get();
        BarcodeView camera = ((DecoratedBarcodeView) preview.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // The scanner's callback field is private, so reflection reaches it and a result can be
        // delivered without a camera.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
                new BarcodeResult(new Result("campaign:c0000000-0000-4000-8000-000000000001", null, null, BarcodeFormat.QR_CODE), null));

        // The scan must start Splash with the raw scanned text as the qrcode extra, and it must
        // close the scanner.
        Intent splash = nextStarted();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("campaign:c0000000-0000-4000-8000-000000000001", splash.getStringExtra("qrcode"));
        assertTrue(preview.isFinishing());
        // The normal build stops here, because the rest needs the preview build.
        if (!app.getResources().getBoolean(R.bool.is_preview)) return;

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Drops any leftover started intents, so playPreview sees only what Splash starts.
        shadowOf(app).clearNextStartedActivities();
        playPreview(splash);
        // The campaign's uuid must equal the part of the scanned code after campaign:.
        assertEquals("c0000000-0000-4000-8000-000000000001", app.getMainCampaign().getUuid());
    }

    /** Splash previews the scanned code, then the player screen it starts plays. */
    private MainActivity playPreview(Intent splash) throws InterruptedException {
        // Splash gets the given intent, with its qrcode extra and any specific_layout extra.
        Robolectric.buildActivity(SplashScreenActivity.class, splash).setup();
        Intent main = null;
        // Up to 200 rounds of idle plus a 25 ms sleep, stopping at the first started activity of
        // any screen, which must then be MainActivity.
        for (int i = 0; i < 200 && main == null; i++) {
            idleAWhile();
            main = nextStarted();
        }
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** A second preview in the same process plays its own campaign; one with specific_layout plays that layout alone. */
    @Test
    public void eachPreviewPlaysItsOwnCampaignOrLayout() throws Exception {
        // Returns early in the normal build, so the test passes there without checking anything.
        if (!app.getResources().getBoolean(R.bool.is_preview)) return;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // One intent is reused: the second putExtra replaces qrcode and adds specific_layout, so
        // the first preview runs without specific_layout.
        Intent scan = new Intent(app, SplashScreenActivity.class);
        playPreview(scan.putExtra("qrcode", "campaign:c0000000-0000-4000-8000-000000000002"));
        assertEquals(2, app.getCurrentCampaign().getId());

        MainActivity second = playPreview(scan.putExtra("qrcode", "campaign:c0000000-0000-4000-8000-000000000001")
                .putExtra("specific_layout", "l0000000-0000-4000-8000-000000000002"));
        ViewGroup root = second.findViewById(R.id.rootView);
        assertEquals(1, app.getCurrentCampaign().getId());
        assertEquals(1, root.getChildCount()); // the full-screen image of the second layout
        // Ten seconds later there is still one child, so with specific_layout the screen stays on
        // that layout instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(1, root.getChildCount());
    }

    /** Standby resumed after a pause (lock mode brings it back after Home) checks its schedule again. */
    @Test
    public void standbyResumedAfterAPauseChecksTheScheduleAgain() throws Exception {
        app.setCurrentCampaign(new Campaign());
        activeWindow("11:00", "13:00");
        // Paused and resumed before noon is set, so the tick after the resume is the one that must
        // find the window open.
        ActivityController<StandbyActivity> standby = Robolectric.buildActivity(StandbyActivity.class).setup().pause().resume();
        atNoon();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(standby.get().isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A paused USB screen (its resume relaunches Splash) runs no minute checks and no poll. */
    @Test
    public void pausedUsbScreenChecksAndPollsNoMore() throws Exception {
        StandIn.register(server, app);
        app.setCampaign(new Campaign());
        // Paused right after setup, before any minute has passed.
        ActivityController<USBExternalSourceActivity> usb = Robolectric.buildActivity(USBExternalSourceActivity.class).setup().pause();
        // A snapshot of what the server has recorded so far; any poll after this would change it.
        String state = server.stateJson();
        // An outside window at noon would send a running screen to standby, so none of that may
        // happen while the screen is paused.
        activeWindow("13:00", "14:00");
        atNoon();
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        // Twenty rounds give any request that was sent anyway time to reach the server.
        for (int i = 0; i < 20; i++) idleAWhile();
        assertFalse(usb.get().isFinishing());
        assertNull(nextStarted());
        assertEquals(state, server.stateJson());
    }
}

