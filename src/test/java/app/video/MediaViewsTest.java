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
    public void mixedMediaSliderShowingAWebsiteStaysStopped() throws Exception {
        MixedMediaWebsite website = new MixedMediaWebsite();
        website.setType(3);
        website.setWebsite_time(1);
        website.setSource("http://localhost/page");
        MixedMediaImage image = new MixedMediaImage();
        image.setType(1);
        image.setImage_slide_time(1);
        image.setSource(cached("still.png", Files.readAllBytes(new File("stubs/server/data/media/sample.png").toPath())));
        MixedMediaSlider slider = new MixedMediaSlider(activity, Color.BLACK, 640, 360, Arrays.<MixedMedia>asList(website, image), false, "fit");
        activity.setContentView(slider);
        slider.stop();
        idleFor(1500);
        assertEquals(3, slider.getShowingContentType());
        assertNotNull(child(slider, WebPageView.class));
    }

    @Test
    public void webPageViewReportsInlineHtmlAndBearsANullUrl() {
        boolean[] loaded = {false};
        WebPageView html = new WebPageView(activity, null, 640, 360, "<h1>Menu</h1>", false, () -> loaded[0] = true);
        shadowOf(html).getWebViewClient().onPageFinished(html, "data:text/html; charset=utf-8,<h1>Menu</h1>");
        assertTrue(loaded[0]);

        WebPageView empty = new WebPageView(activity, null, 640, 360, null, true, () -> loaded[0] = false);
        empty.reset();
        shadowOf(empty).getWebViewClient().onPageFinished(empty, "about:blank");
        assertTrue(loaded[0]);
    }

    @Test
    public void marqueeScrollsOnlyWhileAttached() {
        android.widget.RelativeLayout parent = new android.widget.RelativeLayout(activity);
        MarqueeView marquee = new MarqueeView(activity);
        parent.addView(marquee, new android.widget.RelativeLayout.LayoutParams(640, 40));
        activity.setContentView(parent);
        idleFor(0);
        marquee.setText("Breaking news");
        marquee.start();
        parent.removeView(marquee);
        idleFor(300);
        assertEquals(0, marquee.getTranslationX(), 0);
        parent.addView(marquee);
        idleFor(300);
        assertTrue(marquee.getTranslationX() < 0);
    }

    @Test
    public void styledTextTakesTheStyleGivenToItsConstructor() {
        StyledTextView2 text = new StyledTextView2(activity, "000000", "FF0000", 0.5f, "center", "athiti", "regular", 640, 360, "Hi");
        assertEquals(0x80FF0000, ((android.graphics.drawable.ColorDrawable) text.getBackground()).getColor());
        assertEquals(android.view.Gravity.CENTER, text.getGravity());
    }
}
