package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;
import co.branotec.model.Business;
import co.branotec.model.MixedMedia;
import co.branotec.model.MixedMediaImage;
import co.branotec.model.MixedMediaVideo;
import co.branotec.model.MixedMediaWebsite;
import co.branotec.model.Player;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaViewsTest {

    private Activity activity;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Business business = new Business();
        business.setEnableAdsReport(1);
        MyApplication.getInstance().setBusiness(business);
        MyApplication.getInstance().setPlayer(new Player());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** A file in the cache folder, as the downloader leaves it; videos play for one second. */
    private String cached(String name, byte[] content) throws Exception {
        File file = new File(MyApplication.getInstance().getCacheFolder(), name);
        Files.write(file.toPath(), content);
        if (name.endsWith(".mp4")) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getAbsolutePath();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        }
        return null;
    }

    @Test
    public void videoPlaylistStepsToNextFileAndReportsTheFinishedOne() throws Exception {
        List<String> sources = Arrays.asList(cached("first.mp4", new byte[16]), cached("second.mp4", new byte[16]));
        VideoPlaylistView2 view = new VideoPlaylistView2(activity, 640, 360, sources, Arrays.asList(80, 100), false, "fit");
        view.setMetadata(Arrays.asList(new JSONObject("{\"content_uuid\":\"u1\",\"content_name\":\"First\"}"),
                new JSONObject("{\"content_uuid\":\"u2\",\"content_name\":\"Second\"}")));
        activity.setContentView(view);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleFor(1500);

        assertEquals(DataSource.toDataSource(sources.get(1)), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
        List<AdsDisplayReport> reports = AdsDisplayReport.getAll(activity);
        assertEquals(1, reports.size());
        assertEquals("u1", reports.get(0).getAd_uuid());
        assertEquals("First", reports.get(0).getAd_name());
    }

    @Test
    public void mixedMediaSliderShowsImageThenVideosThenWebsiteAndWraps() throws Exception {
        MixedMediaImage image = new MixedMediaImage();
        image.setType(1);
        image.setImage_slide_time(1);
        image.setSource(cached("slide.png", Files.readAllBytes(new File("stubs/server/data/media/sample.png").toPath())));
        MixedMediaVideo video = new MixedMediaVideo();
        video.setType(2);
        video.setSources(Arrays.asList(cached("clip.mp4", new byte[16])));
        video.setMetadatas(Arrays.asList(new JSONObject("{\"content_uuid\":\"v1\"}")));
        MixedMediaWebsite website = new MixedMediaWebsite();
        website.setType(3);
        website.setWebsite_time(1);
        website.setSource("http://localhost/page");
        MixedMediaSlider slider = new MixedMediaSlider(activity, Color.BLACK, 640, 360, Arrays.<MixedMedia>asList(image, video, website), false, "fit");
        activity.setContentView(slider);

        assertEquals(1, slider.getShowingContentType());
        assertNotNull(((ImageView) slider.getChildAt(slider.getChildCount() - 1)).getDrawable());
        idleFor(1000);
        assertEquals(2, slider.getShowingContentType());
        assertNotNull(child(slider, VideoPlaylistView2.class));
        assertEquals(DataSource.toDataSource(video.getSources().get(0)), players.get(0).getDataSource());
        idleFor(1100);
        assertEquals(3, slider.getShowingContentType());
        assertEquals(null, child(slider, VideoPlaylistView2.class));
        assertEquals("http://localhost/page", shadowOf(child(slider, WebPageView.class)).getLastLoadedUrl());
        idleFor(1000);
        assertEquals(1, slider.getShowingContentType());
        assertEquals(null, child(slider, WebPageView.class));
    }

    @Test
    public void webPageViewLoadsUrlOrHtml() {
        boolean[] loaded = {false};
        WebPageView page = new WebPageView(activity, null, 640, 360, "http://localhost/page", true, () -> loaded[0] = true);
        assertEquals("http://localhost/page", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/page");
        assertTrue(loaded[0]);

        WebPageView html = new WebPageView(activity, "FFFFFF", 640, 360, "<h1>Menu</h1>", false);
        assertEquals("<h1>Menu</h1>", shadowOf(html).getLastLoadData().data);
    }

    @Test
    public void pdfViewIsAskedForTheFile() throws Exception {
        File pdf = new File(cached("brochure.pdf", "%PDF-1.4\n%%EOF\n".getBytes()));
        PdfPageView view = new PdfPageView(activity, 640, 360);
        activity.setContentView(view);
        view.setMetadata(new JSONObject());
        view.loadPdf(Uri.fromFile(pdf), 5);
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
        assertEquals(Animation.INFINITE, blink.getRepeatCount());
        text.slideIn();
        assertTrue(((AnimationSet) text.getAnimation()).getAnimations().get(0) instanceof TranslateAnimation);
    }

    @Test
    public void countdownFromADateOnlyValueCountsFromNow() {
        countdown.view.CountdownView countdown = new countdown.view.CountdownView(activity, Color.WHITE, Color.BLACK, "FFFFFF", "", true, "000000", "d", "2024-01-01", 1, 0, 0);
        activity.setContentView(countdown);
        idleFor(1000);
        assertEquals(1, ((ViewGroup) countdown.getChildAt(0)).getChildCount());
        countdown.stop();
    }

    @Test
    public void weatherAsksAgainAnHourAfterAFailedRequest() throws Exception {
        MyApplication.getInstance().setLatitude("13.75");
        MyApplication.getInstance().setLongitude("100.5");
        java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
        new app.weather.widget.WeatherWidget(activity, Color.WHITE, Color.BLACK, "FF0000", "000088", null, "") {
            @Override
            protected void init() {
                super.init();
                // every request fails here as without a connection, and none leaves the machine
                requestQueue = new com.android.volley.RequestQueue(new com.android.volley.toolbox.NoCache(), request -> {
                    requests.incrementAndGet();
                    throw new com.android.volley.NoConnectionError();
                });
                requestQueue.start();
                getCurrent();
            }
        };
        for (int i = 0; i < 100 && requests.get() < 2; i++) {
            idleFor(60 * 60 * 1000);
            Thread.sleep(50);
        }
        assertEquals(2, requests.get());
    }
}
