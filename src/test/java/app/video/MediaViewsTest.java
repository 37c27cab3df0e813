/*
 * Exercises the app's media views under Robolectric, with shadowed media players, metadata
 * retriever, WebView and main looper. It covers video playlists, the mixed-media slider, web and
 * PDF pages, styled and scrolling text, the countdown, weather retries and the video stall
 * watchdog. setUp gives each test a fresh activity and a business with ads reporting on, and
 * records every shadow media player as it is created, so tests reach players by creation order.
 * Time moves only through idleFor, apart from short real sleeps wherever background threads have
 * to deliver.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.weather.widget.WeatherWidget;
import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;
import co.branotec.model.Business;
import co.branotec.model.MixedMedia;
import co.branotec.model.MixedMediaImage;
import co.branotec.model.MixedMediaVideo;
import co.branotec.model.MixedMediaWebsite;
import co.branotec.model.Player;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.android.exoplayer2.ui.PlayerView;

import countdown.view.CountdownView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaViewsTest {

    private Activity activity;
    /**
     * Filled by the create listener in setUp, in creation order; index 0 is the first player any
     * view in the test made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Business business = new Business();
        // Ads reporting is turned on so that finished clips are written to AdsDisplayReport
        // storage, which the playlist test reads back.
        business.setEnableAdsReport(1);
        MyApplication.getInstance().setBusiness(business);
        MyApplication.getInstance().setPlayer(new Player());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** A file in the cache folder, as the downloader leaves it; videos play for one second. */
    private String cached(String name, byte[] content) throws Exception {
        File file = new File(MyApplication.getInstance().getCacheFolder(), name);
        Files.write(file.toPath(), content);
        // Only .mp4 names get media info: a 1000 ms duration with no preparation delay, so the
        // clip prepares at once and completes after one second of looper time.
        if (name.endsWith(".mp4")) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getAbsolutePath();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        // Searches direct children only and returns the first match.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        }
        return null;
    }

    @Test
    public void videoPlaylistStepsToNextFileAndReportsTheFinishedOne() throws Exception {
        // Both clips last one second, so 1500 ms is enough for the first to finish and the second
        // to be playing.
        List<String> sources = Arrays.asList(cached("first.mp4", new byte[16]), cached("second.mp4", new byte[16]));
        VideoPlaylistView2 view = new VideoPlaylistView2(activity, 640, 360, sources, Arrays.asList(80, 100), false, "fit");
        view.setMetadata(Arrays.asList(new JSONObject("{\"content_uuid\":\"u1\",\"content_name\":\"First\"}"),
                new JSONObject("{\"content_uuid\":\"u2\",\"content_name\":\"Second\"}")));
        activity.setContentView(view);
        // The surface never becomes available on its own here, so the test calls the callback
        // itself to start playback.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleFor(1500);

        // The first player is reused: when the first clip completes, that same player gets the
        // second file instead of a new player being created.
        assertEquals(DataSource.toDataSource(sources.get(1)), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
        List<AdsDisplayReport> reports = AdsDisplayReport.getAll(activity);
        // There is exactly one report, for the finished first clip; the second is still playing
        // and has none yet.
        assertEquals(1, reports.size());
        assertEquals("u1", reports.get(0).getAd_uuid());
        assertEquals("First", reports.get(0).getAd_name());
    }

    @Test
    public void mixedMediaSliderShowsImageThenVideosThenWebsiteAndWraps() throws Exception {
        MixedMediaImage image = new MixedMediaImage();
        image.setType(1);
        image.setImage_slide_time(1);
        image.setSource(cached("slide.png", Files.readAllBytes(new File(StandIn.DATA, "media/sample.png").toPath())));
        MixedMediaVideo video = new MixedMediaVideo();
        video.setType(2);
        video.setSources(Arrays.asList(cached("clip.mp4", new byte[16])));
        // Metadata is set but no volumes, so this also shows that the slider's video entry plays
        // with a null volume list.
        video.setMetadatas(Arrays.asList(new JSONObject("{\"content_uuid\":\"v1\"}")));
        MixedMediaWebsite website = new MixedMediaWebsite();
        website.setType(3);
        website.setWebsite_time(1);
        website.setSource("http://localhost/page");
        MixedMediaSlider slider = new MixedMediaSlider(activity, Color.BLACK, 640, 360, Arrays.<MixedMedia>asList(image, video, website), false, "fit");
        activity.setContentView(slider);

        // The showing type follows the current entry's type: 1 for the image that comes first.
        assertEquals(1, slider.getShowingContentType());
        // The image view is the last child, drawn on top, and it holds a decoded drawable.
        assertNotNull(((ImageView) slider.getChildAt(slider.getChildCount() - 1)).getDrawable());
        // After 1000 ms, the image's one-second slide time, the slider moves on to the video
        // group.
        idleFor(1000);
        assertEquals(2, slider.getShowingContentType());
        assertNotNull(child(slider, VideoPlaylistView2.class));
        assertEquals(DataSource.toDataSource(video.getSources().get(0)), players.get(0).getDataSource());
        // 1100 ms covers the one-second clip; after it the video view is removed and the website
        // is shown.
        idleFor(1100);
        assertEquals(3, slider.getShowingContentType());
        assertNull(child(slider, VideoPlaylistView2.class));
        assertEquals("http://localhost/page", shadowOf(child(slider, WebPageView.class)).getLastLoadedUrl());
        // The timeline is image at 0 ms, video at 1000 ms, website at 2100 ms, then back to the
        // image at 3100 ms with the web view removed.
        idleFor(1000);
        assertEquals(1, slider.getShowingContentType());
        assertNull(child(slider, WebPageView.class));
    }

    @Test
    public void webPageViewLoadsUrlOrHtml() {
        boolean[] loaded = {false};
        WebPageView page = new WebPageView(activity, null, 640, 360, "http://localhost/page", true, () -> loaded[0] = true);
        // A URL source is loaded as a URL, and the listener fires once the client reports that the
        // page has finished.
        assertEquals("http://localhost/page", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/page");
        assertTrue(loaded[0]);

        WebPageView html = new WebPageView(activity, "FFFFFF", 640, 360, "<h1>Menu</h1>", false);
        // Text that is not a URL is loaded as inline data instead.
        assertEquals("<h1>Menu</h1>", shadowOf(html).getLastLoadData().data);
    }

    @Test
    public void pdfViewIsAskedForTheFile() throws Exception {
        // A bare PDF header and end marker are enough for the view to open the file.
        File pdf = new File(cached("brochure.pdf", "%PDF-1.4\n%%EOF\n".getBytes()));
        PdfPageView view = new PdfPageView(activity, 640, 360);
        activity.setContentView(view);
        view.setMetadata(new JSONObject());
        view.loadPdf(Uri.fromFile(pdf), 5);
        // Loading does not finish from idling alone, so each round also sleeps for real; the wait
        // is capped at 100 rounds.
        for (int i = 0; i < 100 && findPdfError() == null; i++) {
            idleFor(50);
            Thread.sleep(20);
        }
        // The document reached the PDFium renderer, whose native library is built for Android
        // devices only: opening the file worked, rendering it fails on this JVM.
        Throwable error = findPdfError();
        assertNotNull(error);
        assertTrue(String.valueOf(error), error instanceof UnsatisfiedLinkError);
    }

    private static Throwable findPdfError() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Looks for the view's error-level log with exactly this message and returns the
            // throwable of the first such entry.
            if (item.type == Log.ERROR && item.msg.equals("load pdf error")) return item.throwable;
        }
        return null;
    }

    @Test
    public void styledTextBlinksAndSlidesIn() {
        StyledTextView2 text = new StyledTextView2(activity, 640, 360);
        activity.setContentView(text);
        text.startBlink();
        Animation blink = text.getAnimation();
        assertTrue(blink instanceof AlphaAnimation);
        // The blink is an alpha animation that repeats forever.
        assertEquals(Animation.INFINITE, blink.getRepeatCount());
        text.slideIn();
        // slideIn replaces the blink with an animation set whose first part is a translation.
        assertTrue(((AnimationSet) text.getAnimation()).getAnimations().get(0) instanceof TranslateAnimation);
    }

    @Test
    public void countdownFromADateOnlyValueCountsFromNow() {
        // The target is a date with no time part. One second in, the first group holds a single
        // child, and stop then ends the countdown's ticking with the test.
        CountdownView countdown = new CountdownView(activity, Color.WHITE, Color.BLACK, "FFFFFF", "", true, "000000", "d", "2024-01-01", 1, 0, 0);
        activity.setContentView(countdown);
        idleFor(1000);
        assertEquals(1, ((ViewGroup) countdown.getChildAt(0)).getChildCount());
        countdown.stop();
    }

    @Test
    public void weatherAsksAgainAnHourAfterAFailedRequest() throws Exception {
        MyApplication.getInstance().setLatitude("13.75");
        MyApplication.getInstance().setLongitude("100.5");
        AtomicInteger requests = new AtomicInteger();
        new WeatherWidget(activity, Color.WHITE, Color.BLACK, "FF0000", "000088", null, "") {
            @Override
            protected void init() {
                super.init();
                // every request fails here as without a connection, and none leaves the machine
                requestQueue = new RequestQueue(new NoCache(), request -> {
                    requests.incrementAndGet();
                    throw new NoConnectionError();
                });
                requestQueue.start();
                // getCurrent sends the first request at once, so the retry is the second one
                // counted.
                getCurrent();
            }
        };
        for (int i = 0; i < 100 && requests.get() < 2; i++) {
            // Each round moves the clock by one hour. The real sleep lets the queue's network
            // thread run and post its failure back to the main looper.
            idleFor(60 * 60 * 1000);
            Thread.sleep(50);
        }
        // The loop stops as soon as a second request is seen, so this passes only if a retry came
        // within the 100 simulated hours.
        assertEquals(2, requests.get());
    }

    private int timesRebooted() {
        // Counts reboots requested through the shadowed PowerManager, which is how the watchdog
        // restarts the device.
        return shadowOf(activity.getSystemService(PowerManager.class)).getTimesRebooted();
    }

    @Test
    public void videoPlayerViewKeepsAFileWithoutSizeAndCapturesLateFrames() throws Exception {
        String clip = cached("nosize.mp4", new byte[16]);
        VideoPlayerView player = new VideoPlayerView(activity, 640, 360, "fit");
        // No width or height metadata is registered for this clip, yet playPath keeps the file and
        // leaves the activity running.
        player.playPath(clip, true);
        assertTrue(new File(clip).exists());
        assertFalse(activity.isFinishing());

        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The frame is registered in microseconds at the position seekTo sets: 2 200 000 ms × 1000
        // = 2 200 000 000. A non-null capture shows the frame is looked up at the current
        // position, even this late in the clip.
        ShadowMediaMetadataRetriever.addFrame(clip, 2_200_000_000L, frame);
        ((VideoView) player.getChildAt(0)).seekTo(2_200_000);
        assertNotNull(player.captureFrame());
    }

    @Test
    public void videoViewsRestartTheDeviceOnlyAfterThirtyStalledSecondsInARow() throws Exception {
        String clip = cached("stall.mp4", new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        VideoPlayerView player = new VideoPlayerView(activity, 640, 360, "fit");
        player.playPath(clip, true);
        // The position moves forward one second for every two seconds of looper time, 80 s in all,
        // so it never stands still for anything close to thirty seconds.
        for (int i = 1; i <= 40; i++) {
            idleFor(1000);
            ((VideoView) player.getChildAt(0)).seekTo(i * 1000);
            idleFor(1000);
        }
        player.stopPlayback();

        // a long clip whose position stands still for 1.5 s every 4 s
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(400_000, 0);
        // Stalls start at media offsets of 2000, 4500, 7000 ms and so on. Each adds 1500 ms of
        // standing still, so in real time one arrives every 4 s. Forty of them span about 160 s,
        // which the 170 s idle covers.
        for (int i = 0; i < 40; i++) info.scheduleBufferUnderrunAtOffset(2000 + i * 2500, 1500);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), info);
        LoopVideoView loop = new LoopVideoView(activity, 640, 360, clip, true);
        loop.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleFor(170_000);
        assertTrue(players.get(0).isReallyPlaying());
        // No stall lasts thirty seconds, so no reboot is requested during either phase.
        assertEquals(0, timesRebooted());
    }

    @Test
    public void loopVideoViewReleasedSoonAfterCompletionOnDelayedRestartDevices() throws Exception {
        // The build manufacturer is set to one that the view treats as a delayed-restart device.
        ShadowBuild.setManufacturer("HiSilicon");
        LoopVideoView view = new LoopVideoView(activity, 640, 360, cached("loop.mp4", new byte[16]), true);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleFor(100);
        players.get(0).invokeCompletionListener();
        // The view is released right after completion and then idled 600 ms. The test passes if
        // any restart queued on completion runs after the release without throwing.
        view.release();
        idleFor(600);
    }

    @Test
    public void videoPlaylistGoesToTheNextClipOnceAfterAnErrorAndRestartsAfterFive() throws Exception {
        List<String> sources = new ArrayList<>();
        for (int i = 0; i < 6; i++) sources.add(cached("clip" + i + ".mp4", new byte[16]));
        VideoPlaylistView2 view = new VideoPlaylistView2(activity, 640, 360, sources, false, "fit");
        activity.setContentView(view);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleFor(100);
        // The first error moves to the next clip on the same player.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(DataSource.toDataSource(sources.get(1)), players.get(0).getDataSource());

        // the next clips fail while preparing
        for (String source : sources) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, -1));
        // This gives five errors in a row counting the first: errors one to four leave the
        // activity running, and the fifth finishes it.
        for (int i = 0; i < 4; i++) {
            assertFalse(activity.isFinishing());
            players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoPlaylistSkipsAMissingFileAndWaitsForItsList() throws Exception {
        VideoPlaylistView2 empty = new VideoPlaylistView2(activity, 640, 360, null, false, "fit");
        // A null source list must not throw when the surface appears; the view waits until it has
        // a list.
        empty.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);

        String missing = new File(MyApplication.getInstance().getCacheFolder(), "missing.mp4").getAbsolutePath();
        // setDataSource throws for this path, as it would for a file that is not on disk.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("setDataSource failed"));
        List<String> sources = Arrays.asList(missing, cached("present.mp4", new byte[16]));
        VideoPlaylistView2 view = new VideoPlaylistView2(activity, 640, 360, sources, false, "fit");
        activity.setContentView(view);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleFor(100);
        // The second recorded player ends up playing the present file, so the missing one was
        // skipped instead of stopping the list.
        assertEquals(DataSource.toDataSource(sources.get(1)), players.get(1).getDataSource());
        assertTrue(players.get(1).isReallyPlaying());
    }

    @Test
    public void gaplessPlaylistMovesOnAfterAnErrorAndPlaysANewList() throws Exception {
        VideoPlaylistView view = new VideoPlaylistView(activity, 640, 360, null, false, "fit");
        activity.setContentView(view);
        // Idled before any list is set, so the view has to cope with starting empty.
        idleFor(400);
        List<String> first = new ArrayList<>();
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4", "d.mp4", "e.mp4"}) first.add(cached(name, new byte[16]));
        // Each of these clips lasts 3000 ms.
        for (String source : first) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
        view.setPlaylist(first.subList(0, 3), () -> { });
        // The view holds one texture view per player, and both surfaces are made available here.
        for (int i = 0; i < 2; i++) ((TextureView) view.getChildAt(i)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleFor(100);

        // an error on the first clip: the second player takes the next one
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idleFor(100);
        assertEquals(DataSource.toDataSource(first.get(1)), players.get(1).getDataSource());
        assertTrue(players.get(1).isReallyPlaying());
        // The second texture view becomes visible once its player takes over.
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());

        // a new list while the second player shows: it starts on the first, the second preloads
        int[] ended = {0};
        view.setPlaylist(first.subList(3, 5), () -> ended[0]++);
        // Setting a new list while the second player is showing switches back to the first texture
        // view straight away.
        assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
        idleFor(2500);
        // The first player plays the new list's first clip while the second player holds its next
        // clip ready.
        assertEquals(DataSource.toDataSource(first.get(3)), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(first.get(4)), players.get(1).getDataSource());
        // an error on its last clip ends the list once
        idleFor(1000);
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The first list's callback does nothing, so this count comes only from the second list,
        // which ended exactly once.
        assertEquals(1, ended[0]);
    }

    @Test
    public void playerOverlayViewPlaysItsSource() throws Exception {
        String clip = cached("overlay.mp4", new byte[16]);
        PlayerOverlayView view = new PlayerOverlayView(activity, 640, 360, clip, false);
        PlayerView playerView = child(view, PlayerView.class);
        // One media item means the source was queued exactly once; release then frees the player.
        assertEquals(1, playerView.getPlayer().getMediaItemCount());
        view.release();
    }

    @Test
    public void mixedMediaSliderShowingAWebsiteStaysStopped() throws Exception {
        MixedMediaWebsite website = new MixedMediaWebsite();
        website.setType(3);
        website.setWebsite_time(1);
        website.setSource("http://localhost/page");
        MixedMediaImage image = new MixedMediaImage();
        image.setType(1);
        image.setImage_slide_time(1);
        image.setSource(cached("still.png", Files.readAllBytes(new File(StandIn.DATA, "media/sample.png").toPath())));
        // The website entry comes first, and stop is called as soon as the slider is attached.
        MixedMediaSlider slider = new MixedMediaSlider(activity, Color.BLACK, 640, 360, Arrays.<MixedMedia>asList(website, image), false, "fit");
        activity.setContentView(slider);
        slider.stop();
        idleFor(1500);
        // 1500 ms is past the website's one second, yet it is still shown, so stop also holds the
        // website timer.
        assertEquals(3, slider.getShowingContentType());
        assertNotNull(child(slider, WebPageView.class));
    }

    @Test
    public void webPageViewReportsInlineHtmlAndBearsANullUrl() {
        boolean[] loaded = {false};
        WebPageView html = new WebPageView(activity, null, 640, 360, "<h1>Menu</h1>", false, () -> loaded[0] = true);
        // Inline HTML finishes with a data: URL, and the listener still fires for it.
        shadowOf(html).getWebViewClient().onPageFinished(html, "data:text/html; charset=utf-8,<h1>Menu</h1>");
        assertTrue(loaded[0]);

        WebPageView empty = new WebPageView(activity, null, 640, 360, null, true, () -> loaded[0] = false);
        empty.reset();
        shadowOf(empty).getWebViewClient().onPageFinished(empty, "about:blank");
        // The second listener would set the flag to false, but it stays true, so finishing
        // about:blank after reset does not call the listener.
        assertTrue(loaded[0]);
    }

    @Test
    public void marqueeScrollsOnlyWhileAttached() {
        RelativeLayout parent = new RelativeLayout(activity);
        MarqueeView marquee = new MarqueeView(activity);
        parent.addView(marquee, new RelativeLayout.LayoutParams(640, 40));
        activity.setContentView(parent);
        // Runs the work that is already due, so the marquee is laid out before its text is set.
        idleFor(0);
        marquee.setText("Breaking news");
        marquee.start();
        parent.removeView(marquee);
        idleFor(300);
        // While detached, the scroll never moves, and the translation stays 0 after 300 ms.
        assertEquals(0, marquee.getTranslationX(), 0);
        parent.addView(marquee);
        idleFor(300);
        // Once reattached, scrolling resumes to the left, giving a negative translation.
        assertTrue(marquee.getTranslationX() < 0);
    }

    @Test
    public void styledTextTakesTheStyleGivenToItsConstructor() {
        StyledTextView2 text = new StyledTextView2(activity, "000000", "FF0000", 0.5f, "center", "athiti", "regular", 640, 360, "Hi");
        // The alpha of 0.5 gives 0.5 × 255 = 127.5, which becomes 0x80 (128), so the rounding goes
        // up; it sits in front of the FF0000 background colour, giving 0x80FF0000.
        assertEquals(0x80FF0000, ((ColorDrawable) text.getBackground()).getColor());
        // The text "center" maps to Gravity.CENTER.
        assertEquals(Gravity.CENTER, text.getGravity());
    }
}
