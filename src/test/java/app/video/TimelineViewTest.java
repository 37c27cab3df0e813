/*
 * Robolectric tests that drive TimelineView through each timeline feature. show() turns feature,
 * duration and jsondata triples into a Block, builds a 400 by 300 TimelineView with listeners that
 * write plain strings into events, sets it as the activity content and runs due tasks. shown()
 * returns the first child of rootView, and each test checks that child's type or state. Before
 * every test, setUp puts a landscape Campaign, a Player and a Business on the MyApplication
 * instance. Tests that need media first write files to the cache folder and record them with
 * DownloadObject.addToCache. Time moves forward by idling the main looper; real sleeps are used
 * only where wall-clock time or background threads matter.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.clock.ClockView;
import app.video.chart.BarChartView;
import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;
import co.branotec.model.Block;
import co.branotec.model.Business;
import co.branotec.model.Campaign;
import co.branotec.model.DownloadObject;
import co.branotec.model.Player;
import co.branotec.model.Timeline;
import co.branotec.module.keeate_product.KeeateProductView;

import com.daimajia.slider.library.DirectionSliderLayout;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.ramazeta.fbvideoplayer.FacebookPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pl.droidsonroids.gif.GifImageView;

/** Each timeline feature as TimelineView, the renderer of one layout block, builds and plays it. */
@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {

    /**
     * Kept so that tearDown can destroy the activity that hosts the block.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    /**
     * Entries read "changed <type> <value>", "type <type>" or "clicked <feature>", so a test
     * compares the whole list as one string.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views added later are
        // attached to a live window.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        Campaign campaign = new Campaign();
        campaign.setOrientation(Campaign.ORIENTATION_LANDSCAPE);
        // Every test starts from a new Campaign, Player and Business. The report tests replace the
        // Business before calling show.
        MyApplication.getInstance().setCurrentCampaign(campaign);
        MyApplication.getInstance().setPlayer(new Player());
        MyApplication.getInstance().setBusiness(new Business());
    }

    /** Detaches the block, which releases its views (the slider's cycle timer runs on real time). */
    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A block of timelines given as feature, duration (s), jsondata, ..., shown as its host shows it. */
    private TimelineView show(Object... timelines) throws Exception {
        JSONArray array = new JSONArray();
        // Reads the arguments three at a time, so their count must be a multiple of three or
        // timelines[i + 2] goes out of bounds. jsondata is stored through toString, which lets
        // callers pass either a JSONObject or a string.
        for (int i = 0; i < timelines.length; i += 3) {
            array.put(new JSONObject().put("feature", timelines[i]).put("duration", timelines[i + 1]).put("jsondata", timelines[i + 2].toString()));
        }
        Block block = Block.convertToObject(new JSONObject().put("id", 1).put("timelines", array));
        TimelineView view = new TimelineView(activity, block, 400, 300, 0, 0, false, new TimelineView.ContentChangeListener() {
            @Override
            public void onContentChanged(String contentType, String contentValue) {
                events.add("changed " + contentType + " " + contentValue);
            }

            @Override
            public void onContentTypeChanged(TimelineView view, String contentType) {
                events.add("type " + contentType);
            }
        });
        view.setOnClickTimelineListener(new TimelineView.TimelineClickListener() {
            @Override
            public void onTimelineClicked(Timeline timeline) {
                events.add("clicked " + timeline.getFeature());
            }

            @Override
            public void onFinishedPageClicked(Timeline timeline, boolean isExpire) {
            }
        });
        activity.setContentView(view);
        // With a zero duration, only tasks already due run, so the first timeline is in place when
        // show returns and no timeline has yet moved on.
        idle(0);
        return view;
    }

    private static View shown(TimelineView view) {
        RelativeLayout root = view.findViewById(R.id.rootView);
        // Returns null when nothing is shown yet, so a type check on the result is then simply
        // false.
        return root.getChildCount() == 0 ? null : root.getChildAt(0);
    }

    /** A media file in the cache folder under the name the downloader recorded for its URL. */
    private String cached(String url, String name, byte[] content) throws Exception {
        File file = new File(MyApplication.getInstance().getCacheFolder(), name);
        // Overwrites any earlier file of the same name, so tests can cache the same name again.
        Files.write(file.toPath(), content);
        DownloadObject.addToCache(activity, new DownloadObject("", url, 1, name));
        return file.getAbsolutePath();
    }

    private static void idle(long millis) {
        // Moves the looper clock forward by millis and runs every task that falls due in that
        // span. idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject json(String text) throws Exception {
        // The org.json parser accepts single quotes and unquoted keys, which keeps the inline JSON
        // short.
        return new JSONObject(text);
    }

    @Test
    public void showsTheFirstTimelineAndMovesOnAfterItsDuration() throws Exception {
        // The image runs for 2 s and then the animation for 1 s. At 1900 ms the first is still
        // shown. At 2100 ms the gif has taken over. At 3100 ms the block has come back round to
        // the image, which shows that the timelines repeat in a cycle.
        TimelineView view = show(Timeline.FEATURE_IMAGE, 2, json("{bgcolor:'00ff00'}"), Timeline.FEATURE_ANIMATION, 1, json("{src:'http://media/a.gif'}"));
        assertTrue(shown(view) instanceof AnimatedOverlayView);
        idle(1900);
        assertTrue(shown(view) instanceof AnimatedOverlayView);
        idle(200);
        assertTrue(shown(view) instanceof GifImageView);
        idle(1000);
        assertTrue(shown(view) instanceof AnimatedOverlayView);
    }

    @Test
    public void aTapReportsTheShownTimeline() throws Exception {
        TimelineView view = show(Timeline.FEATURE_ANIMATION, 5, json("{}"));
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (1,1) is sent, with no ACTION_DOWN before it. That one event is
        // enough to reach the click listener.
        shown(view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("[clicked 7]", events.toString());
    }

    @Test
    public void webUrlLoadsThePageAndForwardsItsUrl() throws Exception {
        TimelineView view = show(Timeline.FEATURE_WEBURL, 5, json("{url:'http://example.com/page',bgcolor:'112233'}"));
        assertTrue(shown(view) instanceof WebPageView);
        // The argument is ignored for a web URL timeline: the page URL comes back whatever content
        // type is asked for.
        assertEquals("http://example.com/page", view.getQrCodeUrl("any"));
        assertEquals("[changed weburl http://example.com/page]", events.toString());
    }

    @Test
    public void embeddedHtmlIsDecodedAndShown() throws Exception {
        // The content is URL-encoded here, so the assertion shows that the view decodes it before
        // loading it.
        TimelineView view = show(Timeline.FEATURE_WEBEMBEDDED, 5, new JSONObject().put("content", URLEncoder.encode("<b>Hello</b>", "UTF-8")));
        assertEquals("<b>Hello</b>", shadowOf((WebView) shown(view)).getLastLoadData().data);
    }

    @Test
    public void imageShowsTheCachedFileStretched() throws Exception {
        cached("http://media/a.png", "a.png", png());
        // The cached file recorded for the URL is what gets drawn, and "stretch" comes out as
        // FIT_XY.
        TimelineView view = show(Timeline.FEATURE_IMAGE, 5, new JSONObject().put("image", new JSONObject().put("", "http://media/a.png")).put("scaletype", "stretch"));
        ImageView image = (ImageView) shown(view);
        assertNotNull(image.getDrawable());
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        // an image given as a plain string shows the empty image view
        assertTrue(shown(show(Timeline.FEATURE_IMAGE, 5, json("{image:'null'}"))) instanceof AnimatedOverlayView);
    }

    @Test
    public void gifShowsInAGifView() throws Exception {
        // The gif is never cached, yet the view is still built with its scale type and background.
        // The six-digit color becomes fully opaque, so ff0000 gives 0xFFFF0000.
        TimelineView view = show(Timeline.FEATURE_ANIMATION, 5, json("{src:'http://media/missing.gif',scaletype:'centercrop',bgcolor:'ff0000'}"));
        GifImageView gif = (GifImageView) shown(view);
        assertEquals(ImageView.ScaleType.CENTER_CROP, gif.getScaleType());
        assertEquals(0xFFFF0000, ((ColorDrawable) gif.getBackground()).getColor());
    }

    @Test
    public void slideshowShowsTheCachedSlidesFromTheLeft() throws Exception {
        cached("http://media/1.png", "1.png", png());
        cached("http://media/2.png", "2.png", png());
        // With direction left, position 0 shows "two" and position 1 shows "one", so the slides
        // sit in the slider in reverse order.
        TimelineView view = show(Timeline.FEATURE_SLIDESHOW, 5, json("{direction:'left',duration:3,slideshow:[{name:'one',src:'http://media/1.png'},{name:'two',src:'http://media/2.png'}]}"));
        DirectionSliderLayout slider = (DirectionSliderLayout) shown(view);
        assertEquals("left", slider.getDirection());
        slider.setCurrentPosition(0, false);
        assertEquals("two", slider.getCurrentSlider().getDescription());
        slider.setCurrentPosition(1, false);
        assertEquals("one", slider.getCurrentSlider().getDescription());
    }

    @Test
    public void slideshowReportsHowLongASlideWasShown() throws Exception {
        Business business = new Business();
        business.setEnableAdsReport(1);
        MyApplication.getInstance().setBusiness(business);
        cached("http://media/1.png", "1.png", png());
        // The slideshow runs for 2 s and then hands over to the web page. Leaving it is what
        // closes the single slide's showing and writes one report under that slide's content_uuid.
        TimelineView view = show(Timeline.FEATURE_SLIDESHOW, 2, json("{duration:5,slideshow:[{src:'http://media/1.png',content_uuid:'u1',content_name:'One'}]}"), Timeline.FEATURE_WEBURL, 1, json("{url:'http://example.com'}"));
        Thread.sleep(10); // the report measures wall-clock time
        // 2000 ms reaches the end of the slideshow timeline, so the web page is shown and the
        // report has been written.
        idle(2000);
        assertTrue(shown(view) instanceof WebPageView);
        List<AdsDisplayReport> reports = AdsDisplayReport.getAll(activity);
        assertEquals(1, reports.size());
        assertEquals("u1", reports.get(0).getAd_uuid());
    }

    @Test
    public void digitalClockShowsTheTimeInTheGivenFont() throws Exception {
        // The digital clock uses a fixed 24-hour format, and the color ff0000 becomes opaque red.
        TimelineView view = show(Timeline.FEATURE_DATETIME, 5, json("{color:'ff0000',font:'athiti',textstyle:'regular'}"));
        ClockView clock = (ClockView) shown(view);
        assertEquals("dd MMM yyyy HH:mm:ss", clock.getFormat24Hour().toString());
        assertEquals(0xFFFF0000, clock.getCurrentTextColor());
        assertNotNull(clock.getTypeface());
    }

    @Test
    public void youtubeVideoLoadsWhenReadyAndLoopsAtItsEnd() throws Exception {
        TimelineView view = show(Timeline.FEATURE_YOUTUBE, 5, json("{videoid:'abc123'}"));
        YouTubePlayerView player = (YouTubePlayerView) shown(view);
        WebView page = (WebView) player.getChildAt(0);
        // Nothing is evaluated before the page reports ready. After that, the video is loaded from
        // 0.0 s.
        player.onPageReady();
        idle(0);
        assertEquals("player.loadVideoById('abc123',0.0)", shadowOf(page).getLastEvaluatedJavascript());
        // State 0 is the end state in the YouTube player API. Reporting it makes the view seek
        // back to 0 and keep playing, which is the loop.
        player.onPageStateChange(0, "abc123");
        idle(0);
        assertEquals("player.seekTo(0.0,true)", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void textIsDecodedAndAligned() throws Exception {
        // URLEncoder turns the space into "+", so the shown "Hi there" proves the text was
        // decoded. The color 0000ff becomes 0xFF0000FF.
        TimelineView view = show(Timeline.FEATURE_MESSAGE, 5, new JSONObject().put("text", URLEncoder.encode("Hi there", "UTF-8"))
                .put("font", "athiti").put("textstyle", "regular").put("alignment", "center").put("color", "0000ff"));
        TextView text = (TextView) shown(view);
        assertEquals("Hi there", text.getText().toString());
        assertEquals(0xFF0000FF, text.getCurrentTextColor());
    }

    @Test
    public void htmlTextIsShownRich() throws Exception {
        TimelineView view = show(Timeline.FEATURE_HTML_EDITOR, 5, new JSONObject().put("text", URLEncoder.encode("<b>Bold</b> text", "UTF-8")).put("font", "athiti"));
        // The markup is parsed into styled text, so the bold tags are gone from the plain string.
        assertEquals("Bold text", ((TextView) shown(view)).getText().toString());
    }

    @Test
    public void webClockLoadsTheClockScripts() throws Exception {
        TimelineView view = show(Timeline.FEATURE_ANALOG_CLOCK, 5, json("{bgcolor:'ffffff'}"));
        // The page loads its scripts by relative path against a base URL.
        String page = shadowOf((WebView) shown(view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("js/jquery-latest.min.js"));
        // Opening the asset proves that the script the page names really exists among the app
        // assets; it throws if the file is missing.
        activity.getAssets().open("js/jquery-latest.min.js").close();
    }

    @Test
    public void liveStreamPlaysInAnExoPlayerUntilTheSwitch() throws Exception {
        TimelineView view = show(Timeline.FEATURE_LIVESTREAM, 1, json("{url:'rtsp://127.0.0.1:1/live'}"), Timeline.FEATURE_WEBURL, 1, json("{url:'http://example.com'}"));
        // The player is set to play as soon as it is ready, right after show. After the 1 s
        // duration, the block moves on to the web page whatever state the stream is in.
        PlayerView player = (PlayerView) shown(view);
        assertTrue(player.getPlayer().getPlayWhenReady());
        idle(1000);
        assertTrue(shown(view) instanceof WebPageView);
    }

    @Test
    public void chartFetchesItsDataAndShowsItUnderTheTitle() throws Exception {
        File data = File.createTempFile("chart", ".json");
        // The data is served from a file URI, so no network is needed.
        Files.writeString(data.toPath(), "{labels:['Q1','Q2'],datasets:[{label:'A',data:[1,2]},{label:'B',data:[3,4]}]}");
        TimelineView view = show(Timeline.FEATURE_CHART, 5, new JSONObject().put("type", "stack_bar").put("title", "Sales").put("font", "athiti")
                .put("data_url", Uri.fromFile(data).toString()).put("refresh_rate", 60));
        BarChartView chart = (BarChartView) shown(view);
        assertEquals("Sales", ((TextView) chart.getChildAt(0)).getText().toString());
        BarChart bars = (BarChart) chart.getChildAt(1);
        // The data is fetched off the main thread. This loop polls up to 50 times, about a second
        // in all, sleeping so the fetch can finish and idling so its result reaches the chart.
        for (int i = 0; i < 50 && bars.getData() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        BarEntry q2 = (BarEntry) bars.getData().getDataSets().get(0).getValues().get(1);
        // Stacked bars add up the datasets: Q2 is 2 from A plus 4 from B, which gives 6. Each
        // entry's data holds its label.
        assertEquals(6f, q2.getY(), 0);
        assertEquals("Q2", q2.getData());
    }

    @Test
    public void facebookVideoLoadsTheLinkInTheEmbeddedPlayer() throws Exception {
        TimelineView view = show(Timeline.FEATURE_FACEBOOK_VIDEO, 5, json("{video_link:'https://facebook.com/v/1'}"));
        String url = shadowOf((FacebookPlayer) shown(view)).getLastLoadedUrl();
        // The video link is encoded into the href parameter and followed by autoplay=true.
        assertTrue(url, url.contains("href=" + Uri.encode("https://facebook.com/v/1") + "&autoplay=true"));
    }

    @Test
    public void dynamicQrCodeAsksForItsContentAndShowsTheLastValue() throws Exception {
        TimelineView view = show(Timeline.FEATURE_DYNAMIC_QRCODE, 1, json("{content_type:'menu'}"), Timeline.FEATURE_WEBURL, 1, json("{url:'http://example.com'}"));
        // The QR timeline asks its host for content through onContentTypeChanged and reports no
        // changed value of its own.
        assertEquals("[type menu]", events.toString());
        // The host answers through updateContent, and the QR image is drawn from that value.
        view.updateContent("menu", "http://example.com/menu");
        assertNotNull(((ImageView) shown(view)).getDrawable());
        // Two 1 s timelines bring the block back round to the QR code. It still has a drawable, so
        // the last value given is kept for the next pass.
        idle(2000);
        assertNotNull(((ImageView) shown(view)).getDrawable());
    }

    @Test
    public void productGridShowsTheShop() throws Exception {
        TimelineView view = show(Timeline.FEATURE_KEEATE_PRODUCT, 5, json("{api_key:'shop1',num_of_column:3}"));
        assertTrue(shown(view) instanceof KeeateProductView);
    }

    @Test
    public void videoPlaysTheCachedFile() throws Exception {
        // A video needs both a cached file and media info for its path. The file alone is not
        // enough.
        video("v.mp4");
        TimelineView view = show(Timeline.FEATURE_VIDEO, 5, json("{src:'http://media/v.mp4',crop:'center',is_mute:true}"));
        assertTrue(shown(view) instanceof LoopVideoView);
    }

    @Test
    public void videoProgramPlaysItsCachedFiles() throws Exception {
        video("v.mp4");
        // Each entry under volume goes with the video at the same index in videoprogram.
        TimelineView view = show(Timeline.FEATURE_VIDEO_PROGRAM, 5, json("{videoprogram:[{src:'http://media/v.mp4'}],volume:[80]}"));
        assertTrue(shown(view) instanceof VideoPlaylistView2);
    }

    @Test
    public void mixedPlaylistShowsItsItems() throws Exception {
        cached("http://media/1.png", "1.png", png());
        // Each item's config is itself a JSON string, parsed apart from the outer object.
        TimelineView view = show(Timeline.FEATURE_MIXED_PLAYLIST, 5, json("{items:[{type:'image',src:'http://media/1.png',config:'{slideshow_duration:3}'},{type:'website',src:'http://example.com'}]}"));
        assertEquals(1, ((MixedMediaSlider) shown(view)).getShowingContentType());
    }

    @Test
    public void usbSourceShowsTheFilesFound() throws Exception {
        // No USB storage exists under Robolectric. The slider is still built when the search finds
        // nothing.
        TimelineView view = show(Timeline.FEATURE_USB_SOURCE, 5, json("{is_mute:true}"));
        assertTrue(shown(view) instanceof MixedMediaSlider);
    }

    @Test
    public void pdfShowsTheCachedFile() throws Exception {
        // Only the PDF header line is written. That is enough for a PdfPageView to be built.
        cached("http://media/a.pdf", "a.pdf", "%PDF-1.4".getBytes());
        TimelineView view = show(Timeline.FEATURE_PDF, 5, json("{src:'http://media/a.pdf',duration:10}"));
        assertTrue(shown(view) instanceof PdfPageView);
    }

    @Test
    public void formShowsItsQuestions() throws Exception {
        // The questions are given as a JSON string inside the form object, not as a nested array.
        TimelineView view = show(Timeline.FEATURE_FORM, 5, new JSONObject().put("form", new JSONObject().put("uuid", "f1").put("finished_page_duration", 5)
                .put("non_interact_duration", 30).put("content", "[{uuid:'q1',type:'text',label:'Your name',required:1}]")));
        assertTrue(shown(view) instanceof FormSurveyView);
    }

    @Test
    public void meetingRoomsShowTheirAgenda() throws Exception {
        TimelineView view = show(Timeline.FEATURE_MEETING_ROOM, 5, json("{name_bg_color:'eeeeee',font:'prompt',layout:'single_column',rooms:[{id:1,name:'Room A',agendas:[]}]}"));
        assertTrue(shown(view) instanceof MeetingRoomAgendaView);
    }

    @Test
    public void buildingDirectoryShowsItsTable() throws Exception {
        TimelineView view = show(Timeline.FEATURE_BUILDING_DIRECTORY, 5, json("{subtitle_color:'555555',floor_color:'1565c0',divider_color:'cccccc',font:'prompt',"
                + "building:{id:5,name:'Tower A'},directories:[]}"));
        assertTrue(shown(view) instanceof InfoTableView);
    }

    @Test
    public void timelinesWithoutFontOrStyleKeepTheDefaultFont() throws Exception {
        // Each timeline below has no font and no text style. Every one must still build its view
        // rather than fail while looking up a typeface.
        BarChartView chart = (BarChartView) shown(show(Timeline.FEATURE_CHART, 5, json("{type:'stack_bar',title:'Sales'}")));
        assertEquals("Sales", ((TextView) chart.getChildAt(0)).getText().toString());
        assertTrue(shown(show(Timeline.FEATURE_MESSAGE, 5, json("{text:'Hi'}"))) instanceof StyledTextView2);
        assertTrue(shown(show(Timeline.FEATURE_HTML_EDITOR, 5, json("{text:'Hi'}"))) instanceof StyledTextView2);
        assertTrue(shown(show(Timeline.FEATURE_DATETIME, 5, json("{color:'ff0000'}"))) instanceof ClockView);
        assertTrue(shown(show(Timeline.FEATURE_MEETING_ROOM, 5, json("{name_bg_color:'eeeeee',layout:'single_column',rooms:[]}"))) instanceof MeetingRoomAgendaView);
        assertTrue(shown(show(Timeline.FEATURE_BUILDING_DIRECTORY, 5, json("{subtitle_color:'555555',floor_color:'1565c0',divider_color:'cccccc',building:{id:5,name:'Tower A'},directories:[]}"))) instanceof InfoTableView);
    }

    @Test
    public void aSecondSlideshowReportsFromItsOwnStart() throws Exception {
        Business business = new Business();
        business.setEnableAdsReport(1);
        MyApplication.getInstance().setBusiness(business);
        cached("http://media/1.png", "1.png", png());
        // Two 1 s slideshows come before the web page, each with its own content_uuid. At 1000 ms
        // the first one ends and the second begins, and at 2000 ms the web page takes over.
        TimelineView view = show(Timeline.FEATURE_SLIDESHOW, 1, json("{duration:5,slideshow:[{src:'http://media/1.png',content_uuid:'u1'}]}"),
                Timeline.FEATURE_SLIDESHOW, 1, json("{duration:5,slideshow:[{src:'http://media/1.png',content_uuid:'u2'}]}"), Timeline.FEATURE_WEBURL, 1, json("{url:'http://example.com'}"));
        Thread.sleep(10); // the report measures wall-clock time
        idle(1000);
        // This real sleep puts a wall-clock gap between the end of the first report and the start
        // of the second.
        Thread.sleep(10);
        idle(1000);
        assertTrue(shown(view) instanceof WebPageView);
        List<AdsDisplayReport> reports = AdsDisplayReport.getAll(activity);
        assertEquals("u2", reports.get(1).getAd_uuid());
        // The second report starts no earlier than the first one ends. That shows its start is
        // taken when it comes on screen, not when the block started.
        assertTrue(reports.get(1).getDisplay_start() >= reports.get(0).getDisplay_end());
    }

    @Test
    public void rssFeedIsFetchedAgainAfterAFailedFetch() throws Exception {
        // Binding to port 0 gives a free port, which is read back from getAddress when the URL is
        // built. Every request gets the same one-item feed.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/feed", exchange -> {
            byte[] body = "<rss><channel><item><title>Rates cut</title></item></channel></rss>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        WebView page = new WebView(activity);
        String url = "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed";
        // The callback starts from a failed fetch. Its host view comes from show, and the page is
        // a separate WebView that this test inspects.
        new NewsFeedCallback(show(Timeline.FEATURE_ANIMATION, 5, json("{}")), page, url, "ffffff", "5", "left", "default", "regular", "", "Default", "Regular")
                .onError(new IOException("offline"));
        // Moves the looper clock a minute forward, so that any retry scheduled after the failure
        // falls due.
        idle(60000);
        // The new fetch runs on another thread. This loop polls up to 100 times, sleeping so the
        // fetch can finish and idling so its result is loaded into the page.
        for (int i = 0; i < 100 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            idle(100);
        }
        // The server is stopped before the assertion, so it is released on this path even when the
        // assertion then fails.
        feed.stop(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Rates cut"));
    }

    private void video(String name) throws Exception {
        String path = cached("http://media/" + name, name, new byte[16]);
        // Registers 1000 ms of media info with no preparation delay for that path, so the shadow
        // media player can prepare and play the 16-byte file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed as PNG gives real image bytes, so cached images decode into a
        // drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
