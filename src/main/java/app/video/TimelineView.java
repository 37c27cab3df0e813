/*
 * Plays a block's timelines one after another inside a single screen region. showCurrentTimeline
 * first tears down the previous content through the overridden removeAllViews. It then dispatches
 * on the current timeline's feature code to a show method, which parses that timeline's JSON
 * settings and adds a view (video player, slideshow, web page, clock, chart, QR image and so on)
 * to the shared rootLayout. Finally it arms a Handler timer that moves currentIndex on after the
 * timeline's duration. Taps and form completion reach a TimelineClickListener, URL and QR content
 * changes pass through a ContentChangeListener, slide display times become ads reports, and
 * callers can capture the current video frame.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.branotec.R;
import co.branotec.activity.MainActivity;
import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;
import co.branotec.model.Block;
import co.branotec.model.Campaign;
import co.branotec.model.CustomImage;
import co.branotec.model.DownloadObject;
import co.branotec.model.InfoTable;
import co.branotec.model.InfoTableData;
import co.branotec.model.MeetingRoom;
import co.branotec.model.MixedMedia;
import co.branotec.model.MixedMediaImage;
import co.branotec.model.MixedMediaVideo;
import co.branotec.model.MixedMediaWebsite;
import co.branotec.model.ServerResponse;
import co.branotec.model.Timeline;
import co.branotec.model.YoutubePlaylist;
import co.branotec.module.keeate_product.KeeateProductView;

import androidmads.library.qrgenearator.QRGEncoder;
import androidx.lifecycle.LifecycleOwner;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.DirectionSliderLayout;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.prof.rssparser.Parser;
import com.ramazeta.fbvideoplayer.FacebookPlayer;

import app.clock.ClockView;
import app.video.chart.BarChartView;
import app.video.chart.BubbleChartView;
import app.video.chart.DefaultChartView;
import app.video.chart.LineChartView;
import app.video.chart.RadarChartView;
import app.video.chart.ScatterChartView;
import countdown.view.CountdownView;
import app.weather.widget.CurrentWeatherWidget;
import app.weather.widget.SquareWeatherWidget;
import app.weather.widget.TallWeatherWidget;
import app.weather.widget.WeatherWidget;
import app.weather.widget.WideWeatherWidget;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content never goes into this LinearLayout directly: the inflated layout is its child, and every
 * content view is added to rootLayout inside it. The overridden removeAllViews therefore only
 * empties rootLayout, so the inflated frame survives each timeline switch and is reused by the
 * next builder.
 */
public class TimelineView extends LinearLayout {

    /**
     * Construction context, also cast at use sites. The YouTube builders cast it to
     * LifecycleOwner, and the out-of-memory path in showSlideshow casts it to Activity, so those
     * paths throw ClassCastException when the context is not of that type.
     */
    Context context;


    /**
     * Receives user interaction with the shown content. Implementations get the Timeline that is
     * current at the moment of the event, read from block through currentIndex, not the timeline
     * that was current when the view was built.
     */
    public static interface TimelineClickListener{
        void onTimelineClicked(Timeline timeline);
        void onFinishedPageClicked(Timeline timeline, boolean isExpire);
    }

    /**
     * Replaces any earlier listener. Passing null silences the callbacks, because each call site
     * in this class checks for null before calling.
     */
    public void setOnClickTimelineListener(TimelineClickListener listener){
        this.timelineClickListener = listener;
    }

    /**
     * Read lazily inside the touch and finish handlers, so a listener set after a content view was
     * built still receives that view's taps.
     */
    private TimelineClickListener timelineClickListener;


    /**
     * Supplies the timeline list that currentIndex walks through and the id handed to the
     * countdown view; the list is read again at every switch rather than copied at construction.
     */
    private Block block;
    /**
     * Container inside the inflated layout that holds the content of the current timeline.
     * getQrCodeUrl, updateDynamicQrCode, the screenshot method and teardown all find the shown
     * content by searching its children.
     */
    private RelativeLayout rootLayout;
    /**
     * Index of the shown timeline. It starts at 0, wraps back to 0 after the last entry, and is
     * read by click handlers at tap time, so a tap reports the timeline that is showing when the
     * finger lifts.
     */
    private int currentIndex = 0;

    /**
     * Posts the advance timer on the looper of the thread that built this view.
     * onDetachedFromWindow removes the pending callback and sets this field to null.
     */
    private Handler handler;

    /**
     * When true, media paths in the JSON are read relative to MyApplication's storage path instead
     * of being mapped from source URLs into the download cache folder.
     */
    private boolean usbMode;

    /**
     * Player objects of the older YouTube Android Player API. They are released or cleared during
     * teardown; the YouTube timelines built here use the separate YouTubePlayerView of the
     * androidyoutubeplayer library instead.
     */
    private com.google.android.youtube.player.YouTubePlayerView playerView;
    private com.google.android.youtube.player.YouTubePlayer youTubePlayer;

    /**
     * Region size given at construction. Most builders pass it to child views cast to int;
     * showWeather compares its ratio, showStreamPlayer its orientation, and the marquee fallback
     * divides height by display density, which treats the value as pixels.
     */
    private float width;
    float height;
    /**
     * Region offsets from the constructor, read back only through getLeftPosition and
     * getTopPosition.
     */
    private float leftPosition;
    private float topPosition;
    /**
     * Last advance timer created by scheduleNextTimeline, kept in a field so onDetachedFromWindow
     * can remove it from handler.
     */
    private Runnable advanceRunnable;
    private LayoutInflater layoutInflater;

    /**
     * Video ids of the YouTube playlist, filled by the asynchronous playlist lookup in
     * showYoutubePlaylist; currentVideoIndex points into this array.
     */
    private String[] videoIds;
    /**
     * Stays -1 until the playlist lookup returns at least one id, then becomes 0; the ENDED
     * handler advances it and wraps past the last id.
     */
    private int currentVideoIndex = -1;

    String defaultText = "";

    /**
     * Convenience constructor with no content change listener; URL and dynamic QR events are
     * dropped until setDynamicQRCodeEventListener supplies one.
     */
    public TimelineView(Context context, Block block, float width, float height, float leftPosition, float topPosition, boolean isUSB) {
        this(context, block, width, height, leftPosition, topPosition, isUSB, null);
    }

    /**
     * Stores the geometry and mode, inflates the frame and immediately shows the first timeline,
     * which also arms the rotation timer. The listener is stored before showCurrentTimeline runs,
     * because a dynamic QR timeline reports its content type during that very first build.
     */
    public TimelineView(Context context, Block block, float width, float height, float leftPosition, float topPosition, boolean isUSB, ContentChangeListener listener) {
        super(context);
        contentChangeListener = listener;
        this.context = context;
        this.block = block;
        this.width = width;
        this.height = height;
        this.leftPosition = leftPosition;
        this.topPosition = topPosition;
        this.usbMode = isUSB;
        Log.i("TAG_DEBUG", "USB: " + (usbMode ? "TRUE" : "FALSE"));
        layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate attaches the layout to this view and returns this view
        // itself, so findViewById looks rootView up within the freshly attached layout.
        View view = layoutInflater.inflate(R.layout.fragment_my, this, true);
        this.rootLayout = view.findViewById(R.id.rootView);
        // Created before showCurrentTimeline so scheduleNextTimeline has a handler to post on. new
        // Handler() binds to the current thread's looper, so construction has to happen on a
        // looper thread such as the UI thread.
        this.handler = new Handler();
        showCurrentTimeline();
    }
    /**
     * Page index of the slide currently on screen in a slideshow, or -1 before the first page
     * selection; paired with slideStartTime to measure display time for ads reports.
     */
    private int currentSlideIndex = -1;
    /**
     * Wall-clock milliseconds at which currentSlideIndex was selected; the start of the interval
     * reported for that slide.
     */
    private long slideStartTime = -1;
    /**
     * JSON of each slide in the order its slider was added, so a page index looks up the slide's
     * content_uuid and content_name when a report is written, both on page change and at teardown.
     */
    private List<JSONObject> slideJsons = null;

    /**
     * Builds an autoplaying, looping YouTube player for one video. The id and an optional
     * six-character background come from the timeline JSON, the library's on-screen controls are
     * switched off, and the player listener loads the id once the player reports it is ready.
     */
    private void showYoutubeVideo(Timeline timeline){
        String videoID = "";
        String bgColor = "";
        // A parse failure leaves both videoID and bgColor at their initial values, so the player
        // is still added, with no background color applied and that initial id handed to
        // loadVideo.
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("videoid")){
                    videoID = json.getString("videoid");
                    String html = "" + videoID + "?autoplay=1&controls=0&showinfo=0&rel=0&loop=1&enablejsapi=1\" frameborder=\"0\" allowfullscreen></iframe></body>";
                }

                // An absent bgcolor key leaves bgColor at its initial value, and the length check
                // below then skips setting any background.
                if(json.has("bgcolor"))
                    bgColor = json.optString("bgcolor", "000000");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        YouTubePlayerView uiPlayerView = new YouTubePlayerView(context);
        // Exactly six characters are required and prefixed with '#', e.g. 1A2B3C becomes #1A2B3C;
        // any other length leaves the view's own background.
        if(bgColor != null && bgColor.length() == 6){
            uiPlayerView.setBackgroundColor(Color.parseColor("#" + bgColor));
        }
        uiPlayerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The calls from here on switch off the library's controls one by one, so no play button,
        // menu, buffering indicator, duration or time label is drawn over the video.
        uiPlayerView.getPlayerUiController().showPlayPauseButton(false);
        uiPlayerView.getPlayerUiController().showMenuButton(false);
        uiPlayerView.getPlayerUiController().showCustomAction2(false);
        uiPlayerView.getPlayerUiController().showBufferingProgress(false);
        uiPlayerView.getPlayerUiController().showYouTubeButton(false);
        uiPlayerView.getPlayerUiController().showDuration(false);
        uiPlayerView.getPlayerUiController().enableLiveVideoUi(false);
        uiPlayerView.getPlayerUiController().showCustomAction1(false);
        uiPlayerView.getPlayerUiController().showDuration(false);
        uiPlayerView.getPlayerUiController().showCurrentTime(false);
        uiPlayerView.getPlayerUiController().showUi(true);

        // Copied into a local variable because the anonymous listener below can only capture
        // effectively final variables, and videoID is reassigned above.
        String finalVideoID = videoID;
        uiPlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {

            @Override
            public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality playbackQuality) {
                super.onPlaybackQualityChange(youTubePlayer, playbackQuality);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                // ENDED is the only state acted on; seeking to second 0 puts the same video back
                // at its start, which gives an endless loop for as long as the timeline is shown.
                if (state.equals(PlayerConstants.PlayerState.ENDED)) {
                    //replay the video from the start
                    Log.i("TAG_DEBUG_YOUTUBE", "VIDEO ENDED -> CONTINUE THE NEXT VIDEO");
                    youTubePlayer.seekTo(0.0F);
                }

                Log.i("TAG_DEBUG_YOUTUBE", "STATE: " + state.name());

                super.onStateChange(youTubePlayer, state);
            }

            @Override
            public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
                super.onVideoId(youTubePlayer, videoId);
                // Starts playback as soon as the player reports which video is loaded, so no user
                // tap is needed to begin.
                youTubePlayer.play();
            }

            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // The first load is tied to the moment the library reports its player ready; the
                // start offset 0.0 plays from the beginning.
                youTubePlayer.loadVideo(finalVideoID, 0.0F);
            }
        });
        // Added to rootLayout, then registered on the next line as an observer of the context's
        // lifecycle, which requires the context to be a LifecycleOwner.
        rootLayout.addView(uiPlayerView);
        ((LifecycleOwner) context).getLifecycle().addObserver(uiPlayerView);
    }

    /**
     * Uses the same player setup as showYoutubeVideo, but instead of one id it fetches the
     * playlist's video ids once the player is ready, plays them in order, and starts over with the
     * first after the last.
     */
    private void showYoutubePlaylist(Timeline timeline){
        String playlistID = "";
        String bgColor = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("playlistid")){
                    playlistID = json.getString("playlistid");
                }

                if(json.has("bgcolor"))
                    bgColor = json.optString("bgcolor", "000000");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        YouTubePlayerView uiPlayerView = new YouTubePlayerView(context);
        if(bgColor != null && bgColor.length() == 6){
            uiPlayerView.setBackgroundColor(Color.parseColor("#" + bgColor));
        }
        uiPlayerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        uiPlayerView.getPlayerUiController().showPlayPauseButton(false);
        uiPlayerView.getPlayerUiController().showMenuButton(false);
        uiPlayerView.getPlayerUiController().showCustomAction2(false);
        uiPlayerView.getPlayerUiController().showBufferingProgress(false);
        uiPlayerView.getPlayerUiController().showYouTubeButton(false);
        uiPlayerView.getPlayerUiController().showDuration(false);
        uiPlayerView.getPlayerUiController().enableLiveVideoUi(false);
        uiPlayerView.getPlayerUiController().showCustomAction1(false);
        uiPlayerView.getPlayerUiController().showDuration(false);
        uiPlayerView.getPlayerUiController().showCurrentTime(false);
        uiPlayerView.getPlayerUiController().showUi(true);

        String finalPlaylistID = playlistID;
        uiPlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {

            @Override
            public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality playbackQuality) {
                super.onPlaybackQualityChange(youTubePlayer, playbackQuality);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                if (state.equals(PlayerConstants.PlayerState.ENDED)) {
                    //play the next one
                    Log.i("TAG_DEBUG_YOUTUBE", "VIDEO ENDED -> CONTINUE THE NEXT VIDEO");

                    // Wraps the index: with three ids, ending video 2 gives 2 + 1 >= 3, so index 0
                    // plays next; otherwise the index moves up by one.
                    if(currentVideoIndex + 1 >= videoIds.length)
                        currentVideoIndex = 0;
                    else
                        currentVideoIndex++;

                    youTubePlayer.loadVideo(videoIds[currentVideoIndex], 0.0F);
                }

                Log.i("TAG_DEBUG_YOUTUBE", "STATE: " + state.name());

                super.onStateChange(youTubePlayer, state);
            }

            @Override
            public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
                super.onVideoId(youTubePlayer, videoId);
                youTubePlayer.play();
            }

            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // The lookup is asynchronous and only starts after onReady, so the player exists
                // before any id is loaded; the error callback does nothing, which leaves the
                // player idle with no video.
                YoutubePlaylist.getVideos(context, finalPlaylistID, new YoutubePlaylist.OnGetVideosResponseListener() {
                    @Override
                    public void onResult(String[] results) {
                        // Stored before the check, so videoIds may be null or empty after a failed
                        // or empty lookup; loading starts only when at least one id came back.
                        videoIds = results;
                        if(results != null && results.length > 0){
                            currentVideoIndex = 0;
                            youTubePlayer.loadVideo(videoIds[currentVideoIndex], 0.0F);
                        }
                    }

                    @Override
                    public void onError(ServerResponse response) {

                    }
                });
            }
        });
        rootLayout.addView(uiPlayerView);
        ((LifecycleOwner) context).getLifecycle().addObserver(uiPlayerView);
    }

    /**
     * Replaces whatever is shown with the timeline at currentIndex and re-arms the advance timer.
     * It runs from the constructor and from each timer tick; builders add their views to
     * rootLayout, which the teardown at the start of the next call walks.
     */
    private void showCurrentTimeline(){
        // Clears any running animation on each current child before teardown, so blink, slide or
        // rotation animations started by the previous builder stop together with their views.
        if(rootLayout.getChildCount() > 0){
            for (int i = 0; i < rootLayout.getChildCount(); i++) {
                if(rootLayout.getChildAt(i) != null) rootLayout.getChildAt(i).clearAnimation();
            }
        }
        // Calls the overridden removeAllViews, which releases players, web views, receivers and
        // reports of the old content and empties rootLayout while the inflated frame stays
        // attached.
        this.removeAllViews();
        // An empty block shows nothing and returns before scheduleNextTimeline, so no timer is
        // armed and the region stays blank until the view is rebuilt.
        if(block.getTimelines().size() <= 0) return;

        // currentIndex stays within the list because it only changes through the wrap in
        // scheduleNextTimeline's runnable.
        Timeline timeline = block.getTimelines().get(currentIndex);
        Log.i("TAG_DEBUG", "FEATURE: " + timeline.getFeature());
        // Dispatch on the feature code. A code not listed adds no view, but the timer is still
        // armed below, so the rotation moves on after that timeline's duration.
        if(timeline.getFeature() == Timeline.FEATURE_IMAGE){
            //show animated image here
            showAnimatedImage(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_MARQUEE){
            //show marquee
            showMarquee(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_MESSAGE){
            //show text view here
            showTextView(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_VIDEO){
            //show video
            showVideo(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_SLIDESHOW){
            //show image pager
            showSlideshow(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_VIDEO_PROGRAM) {
            //show video program
            showVideoProgram(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_YOUTUBE){
            showYoutubeVideo(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_YOUTUBE_PLAYLIST){
            showYoutubePlaylist(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_WEBURL){
            showWebUrl(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_WEBEMBEDDED){
            showContent(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_ANIMATION){
            showGif(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_DATETIME) {
            showDigitalClock(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_LIVESTREAM){
            showStreamPlayer(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_ANALOG_CLOCK){
            showWebClock(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_FORM){
            showForm(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_HTML_EDITOR) {
            showAnimatedText(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_MEETING_ROOM){
            showMeetingRooms(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_CHART){
            showChart(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_RSS_FEED_SCROLLING){
            showRssFeed(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_BUILDING_DIRECTORY){
            showInfoTable(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_EVENT_COUNTER){
            showDigitCounter(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_WEATHER_FORECAST){
            showWeather(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_MIXED_PLAYLIST){
            showMixedPlaylist(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_PDF){
            showPdf(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_KEEATE_PRODUCT){
            showProductGrid(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_FACEBOOK_VIDEO){
            showVideoLink(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_DYNAMIC_QRCODE){
            showDynamicQrCode(timeline);
        }else if(timeline.getFeature() == Timeline.FEATURE_USB_SOURCE){
            showUsbVideos(timeline);
        }

        // Armed after the builder has run, so the delay used is the duration of the timeline just
        // shown.
        scheduleNextTimeline();
    }

    /**
     * Builds a chart view: type, colors, title, data URL, font, font size and refresh rate come
     * from the timeline JSON and are passed to the chosen chart class's loadChart together with
     * the region size.
     */
    private void showChart(Timeline timeline) {
        String titleColor = "";
        String bgColor = "";
        String dataUrl = "";
        String chartTitle = "";
        String fontName = "";
        String fontFile = "";
        // Defaults used when the JSON omits the keys or fails to parse: font size 10 and refresh
        // rate 120, both passed unchanged to loadChart.
        int fontSize = 10;
        String type = "";
        int refreshRate = 120;
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("title_color"))
                    titleColor = json.getString("title_color");

                if(json.has("type")){
                    type = json.optString("type" , "");
                }

                if(json.has("data_url")){
                    dataUrl = json.optString("data_url");
                }
                if(json.has("title")){
                    chartTitle = json.optString("title");
                }
                // A transparent flag equal to transparent wins over bgcolor and passes null as the
                // background to loadChart; with neither key bgColor keeps its initial value.
                if(json.has("transparent") && json.optString("transparent").equals("transparent")){
                    bgColor = null;
                }else if(json.has("bgcolor")){
                    bgColor = json.optString("bgcolor", "000000");
                }

                // fontObject.file is read only when the font name passes the same test used again
                // below, so a non-empty fontFile later implies that test held.
                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fontFile = json.optJSONObject("fontObject").optString("file", "");
                    }
                }

                if(json.has("fontsize")){
                    fontSize = json.optInt("fontsize");
                }

                if(json.has("refresh_rate")){
                    refreshRate = json.optInt("refresh_rate");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Typeface typeface = null;
        // Uploaded font first: it is used only if the downloaded file exists in the cache; a
        // missing file leaves typeface null, just as when no font is configured.
        if(fontName.matches("") && !TextUtils.isEmpty(fontFile)){
            String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fontFile);
            File file = new File(filePath);
            if(file.exists()){
                typeface = Typeface.createFromFile(file);
            }
        }else if(!fontName.isEmpty()){ // no font given: the default typeface stays
            // Capitalizes the first letter to build the asset name, e.g. roboto becomes
            // fonts/Roboto-Regular.ttf in the app's assets.
            String fontFamily = fontName.substring(0, 1).toUpperCase() + fontName.substring(1);
            typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + fontFamily + "-Regular.ttf");
        }

        LinearLayout chartView = null;
        // The type string selects the chart class; the initial type value set above selects
        // DefaultChartView. Each non-bar chart receives the same arguments, with width and height
        // truncated to int.
        if(type.equals("")){
            chartView = new DefaultChartView(context);
            ((DefaultChartView) chartView).loadChart(titleColor, bgColor, (int) width, (int) height, chartTitle, dataUrl, typeface, fontSize, refreshRate);
        }else if(type.equals("radar")){
            chartView = new RadarChartView(context);
            ((RadarChartView) chartView).loadChart(titleColor, bgColor, (int) width, (int) height, chartTitle, dataUrl, typeface, fontSize, refreshRate);
        }else if(type.equals("bubble")){
            chartView = new BubbleChartView(context);
            ((BubbleChartView) chartView).loadChart(titleColor, bgColor, (int) width, (int) height, chartTitle, dataUrl, typeface, fontSize, refreshRate);
        }else if(type.equals("scatter")){
            chartView = new ScatterChartView(context);
            ((ScatterChartView) chartView).loadChart(titleColor, bgColor, (int) width, (int) height, chartTitle, dataUrl, typeface, fontSize, refreshRate);
        }else if(type.equals("bar") || type.equals("horizontal_bar") || type.equals("stack_bar") || type.equals("stack_horizontal_bar")){
            BarChartView barChartView = new BarChartView(context);
            // Flags derived from the type name, e.g. stack_horizontal_bar gives isShowVerticalBar
            // false and isStackBar true, while bar gives true and false.
            boolean isShowVerticalBar = type.equals("bar") || type.equals("stack_bar");
            boolean isStackBar = type.equals("stack_bar") || type.equals("stack_horizontal_bar");
            barChartView.loadChart(isShowVerticalBar, titleColor, bgColor, (int) width, (int) height, chartTitle, dataUrl, typeface, fontSize, refreshRate, isStackBar);

            rootLayout.addView(barChartView);

            // The bar view is held in its own variable, so it is added here and the method returns
            // before the shared null check and add below.
            return;
        }else if(type.equals("line")){
            chartView = new LineChartView(context);
            ((LineChartView) chartView).loadChart(titleColor, bgColor, (int) width, (int) height, chartTitle, dataUrl, typeface, fontSize, refreshRate);
        }

        // An unrecognized type leaves chartView null, and the region shows nothing for this
        // timeline while the rotation timer keeps running.
        if(chartView == null)
            return;

        rootLayout.addView(chartView);
    }

    /**
     * Shows an analog clock drawn by a jQuery clock plugin inside a WebView, loading the scripts
     * from the app assets and taking the page background from the timeline JSON.
     */
    private void showWebClock(Timeline timeline){
        WebView webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVerticalScrollBarEnabled(false);

        // 0 is a fully transparent color int, kept when transparent is set to transparent or when
        // no bgcolor is given.
        int bgColor = 0;
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("transparent")){
                    if(!json.optString("transparent").equals("transparent")){
                        if(json.has("bgcolor"))
                            bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                    }
                }else if(json.has("bgcolor"))
                    bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        // JavaScript must be enabled because the clock face is drawn by the plugin script, not by
        // the HTML markup.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(bgColor);
        // Forwards page console messages to logcat with line number and source, which helps when
        // diagnosing errors in the clock scripts.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("MyApplication", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + "" + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // The clock size is the smaller page dimension minus 28, e.g. a 400 by 300 page gives size
        // 272; the table cell centers the clock both horizontally and vertically.
        String data = "<html><head>"
                + "<script src='js/jquery-latest.min.js' type='text/javascript'></script>"
                + "<script  type='text/javascript' src='js/jquery.thooClock.js'></script>"
                + "</head>"
                + "<body style='padding: 15px; overflow: hidden; margin: 0px;  text-align: center;'>"
                +"<table style='width: 100%; height: 100%'><tr><td style='vertical-align: middle; text-align: center'>"
                + "<div id='myclock' style=''></div>"
                +"</td></tr></table>"
                + "</body>"
                + "<script type='text/javascript'>$(document).ready(function() { console.log($(document).width() < $(document).height()? $(document).width() - 28: $(document).height() - 28);  $('#myclock').thooClock({size: $(document).width() < $(document).height()? $(document).width() - 28: $(document).height() - 28, dialBackgroundColor: '#ffffff'}); });</script>"

                + "</html>";
        // The asset base URL lets the relative js/ script paths resolve to files bundled under the
        // app's assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html; charset=utf-8", "utf-8", null);

        rootLayout.addView(webView);
    }

    /**
     * Arms a one-shot timer that advances currentIndex and rebuilds the view. showCurrentTimeline
     * calls this again after each build, so the chain continues from one timeline to the next
     * until the handler is cleared.
     */
    private void scheduleNextTimeline(){
        // With zero or one timeline there is nothing to rotate to, so the content stays until the
        // view is torn down.
        if(block.getTimelines().size() <= 1)
            return;

        // A new runnable is created on each call and stored in advanceRunnable so that detaching
        // can cancel it.
        advanceRunnable = new Runnable() {
            @Override
            public void run() {
                // Wraps to the first entry after the last, e.g. with 3 timelines index 2 moves to
                // 0 and index 1 moves to 2.
                if(currentIndex + 1 >= block.getTimelines().size())
                    currentIndex = 0;
                else
                    currentIndex++;

                showCurrentTimeline();
            }
        };

        if(handler != null)
            handler.removeCallbacks(advanceRunnable);

        // Durations are in seconds, e.g. 15 becomes a 15000 ms delay; the value is read from the
        // timeline just built, since currentIndex has not moved yet.
        handler.postDelayed(advanceRunnable, block.getTimelines().get(currentIndex).getDuration() * 1000);
    }

    /**
     * Shows an animated GIF decoded by GifDrawable, with background and scale type from the
     * timeline JSON, and forwards taps to the click listener.
     */
    private void showGif(Timeline timeline){
        ImageView gifView = new GifImageView(context);
        gifView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());

                if(json.has("src")){
                    File gifFile = null;
                    // USB mode reads src as a path relative to the storage root; otherwise src is
                    // a source URL that DownloadObject maps to its file name in the cache folder.
                    if(usbMode){
                        gifFile = new File(MyApplication.getInstance().getStoragePath() + File.separator + json.optString("src"));
                    }else{
                        gifFile = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, json.optString("src")));
                    }
                    // A missing file leaves the view without an image but still added, so the
                    // region shows only its background for this timeline.
                    if(gifFile.exists()){
                        String filePath = gifFile.getAbsolutePath();
                        try {
                            // A decode failure throws IOException, caught here so the view stays
                            // without an image instead of aborting the rest of the setup.
                            GifDrawable gifFromFile = new GifDrawable(filePath);
                            gifView.setImageDrawable(gifFromFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Background rule used by several builders: transparent equal to transparent
                // clears the background, any other transparent value falls back to bgcolor, and
                // bgcolor alone applies when the flag is absent.
                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        gifView.setBackgroundColor(Color.TRANSPARENT);
                    }else if(json.has("bgcolor")){
                        gifView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                    }
                }else if(json.has("bgcolor")){
                    gifView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                }

                // Only centercrop changes the scaling; any other value or no key gives FIT_CENTER,
                // which keeps the whole GIF visible.
                if(json.has("scaletype")){
                    if(json.optString("scaletype").equals("centercrop")){
                        gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }else{
                        gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }else{
                    gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        // Returning true consumes every touch event so the view keeps receiving the gesture; only
        // ACTION_UP triggers the click callback, once per tap.
        gifView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(timelineClickListener != null){
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });

        rootLayout.addView(gifView);
    }

    /**
     * Receives dynamic content events; whichever of the constructor or
     * setDynamicQRCodeEventListener ran last decides the listener.
     */
    private ContentChangeListener contentChangeListener;
    /**
     * onContentChanged reports a new value for a content type, here a URL change inside a web
     * page; onContentTypeChanged announces that a QR view for a content type is now showing and
     * passes this TimelineView along.
     */
    public static interface ContentChangeListener{
        void onContentChanged(String contentType, String contentValue);
        void onContentTypeChanged(TimelineView view, String contentType);
    }

    /**
     * Replaces the listener given to the constructor; the same listener handles both URL and QR
     * events.
     */
    public void setDynamicQRCodeEventListener(ContentChangeListener listener){
        contentChangeListener = listener;
    }

    /**
     * Last value seen per content type. Timeline switches never clear it, so a QR timeline shown
     * later starts with the most recent value.
     */
    private HashMap<String, String> contentValues = new HashMap<>();

    /**
     * Re-encodes content as a QR bitmap in each ColorBlockView currently in rootLayout. With no
     * such child, e.g. while another timeline is showing, nothing is drawn and only contentValues
     * keeps the value.
     */
    private void updateDynamicQrCode(String contentType, String content){
        Log.i("TAG_DEBUG_DYNAMIC", "TOTAL CHILD: " + rootLayout.getChildCount());
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            Log.i("TAG_DEBUG_DYNAMIC", "CLASS AT: " + i + "" + rootLayout.getChildAt(i).getClass());
            // Exact class comparison, so only views whose class is ColorBlockView itself are
            // updated, not subclasses.
            if(rootLayout.getChildAt(i).getClass() == ColorBlockView.class){
                ColorBlockView qrCodeView = (ColorBlockView) rootLayout.getChildAt(i);
                // The raw content is stored on the view before the bitmap is replaced.
                qrCodeView.setLastContent(content);
                // Encodes the text as a QR code with dimension 500, black on white; the view's
                // FIT_CENTER scaling then sizes it to the region.
                QRGEncoder qrEncoder = new QRGEncoder(content, null, "TEXT_TYPE", 500);
                qrEncoder.setColorBlack(Color.BLACK);
                qrEncoder.setColorWhite(Color.WHITE);
                qrCodeView.setImageBitmap(qrEncoder.getBitmap());
            }
        }
    }

    /**
     * Shows a building directory: colors, building header, directory rows, background, font size
     * and font come from the timeline JSON and are applied to an InfoTableView sized to the
     * region.
     */
    private void showInfoTable(Timeline timeline){
        InfoTableView infoTableView = new InfoTableView(context, (int) width, (int) height);
        String titleColor = "000000";
        String subtitleColor = "";
        String floorColor = "";
        String dividerColor = "";
        InfoTable infoTable = null;
        List<InfoTableData> directories = new ArrayList<>();
        String font = "";
        String fileFont = "";

        Log.i("TAG_DEBUG_BD", String.valueOf(timeline.getJsondata()));
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("title_color")){
                    titleColor = json.getString("title_color");
                }

                if(json.has("subtitle_color")){
                    subtitleColor = json.getString("subtitle_color");
                }

                if(json.has("floor_color")){
                    floorColor = json.getString("floor_color");
                }

                if(json.has("divider_color")){
                    dividerColor = json.getString("divider_color");
                }

                // Colors are applied inside the try, so a parse failure before this point leaves
                // InfoTableView with its own colors rather than the defaults above.
                infoTableView.setColors(titleColor, subtitleColor, floorColor, dividerColor);

                if(json.has("building")){
                    // Converters build model objects from the nested building object and
                    // directories array; without a directories key the list stays empty rather
                    // than null.
                    infoTable = InfoTable.convertToObject(json.optJSONObject("building"));
                }

                if(json.has("directories")){
                    directories = InfoTableData.convertToArray(json.optJSONArray("directories"));
                }

                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        infoTableView.setBackgroundColor(Color.TRANSPARENT);
                    }else if(json.has("bgcolor")){
                        infoTableView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                    }
                }else if(json.has("bgcolor")){
                    infoTableView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                }

                if(json.has("fontsize")){
                    infoTableView.setFontSize(json.optInt("fontsize"));
                }

                if(json.has("font")){

                    font = json.getString("font");
                    if(font.matches("") && json.has("fontObject")){
                        JSONObject jsonFile = json.optJSONObject("fontObject");
                        fileFont = jsonFile.optString("file", "");
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        Log.i("TAG_DEBUG_BUILDING", "DIRECTORY TOTAL: " + directories.size());

        // A cached font file takes precedence; otherwise a non-empty font name is passed as a
        // string for the view to resolve itself.
        if(font.matches("") && !TextUtils.isEmpty(fileFont)){
            String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
            File file = new File(filePath);
            if(file.exists()){

                Typeface typeface = Typeface.createFromFile(file);
                infoTableView.setFont(typeface);
            }
        }else if(!font.isEmpty()){
            infoTableView.setFont(font);
        }
        // Data is set last, after colors and fonts; infoTable is still null when the JSON has no
        // building key.
        infoTableView.setData(infoTable, directories);

        rootLayout.addView(infoTableView);

    }

    /**
     * Builds a CountdownView for an event counter, with background, digit and divider colors, unit
     * display and the event's reference time from the timeline JSON.
     */
    private void showDigitCounter(Timeline timeline){
        int bgColor = Color.parseColor("");
        int digitBgColor = Color.parseColor("");
        String digitColor = "";
        String unit = "";
        String unitColor = "";
        String deviceTime = null;
        boolean isShowUnit = true;
        String dividerColor = "444444";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            //stays empty when parsing fails before the divider color is read
            dividerColor = "";
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("minimum_unit"))
                    unit = json.getString("minimum_unit");

                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        bgColor = Color.TRANSPARENT;
                    }else if(json.has("bgcolor")){
                        bgColor = Color.parseColor("#" + json.optString("bgcolor" , "FFFFFF"));
                    }
                }else if(json.has("bgcolor")){
                    bgColor = Color.parseColor("#" + json.optString("bgcolor" , "FFFFFF"));
                }

                if(json.has("digit_color"))
                    digitColor = json.getString("digit_color");

                if(json.has("digit_bg_transparent")){
                    if(json.optString("digit_bg_transparent").equals("transparent")){
                        digitBgColor = Color.TRANSPARENT;
                    }else if(json.has("digit_bgcolor")){
                        digitBgColor = Color.parseColor("#" + json.optString("digit_bgcolor" , "000000"));
                    }
                }else if(json.has("digit_bgcolor")){
                    digitBgColor = Color.parseColor("#" + json.optString("digit_bgcolor" , "000000"));
                }

                if(json.has("digit_divide_color"))
                    dividerColor = json.getString("digit_divide_color");
                else
                    dividerColor = "444444";

                // unit_show equal to 1 shows units and any other number hides them; without the
                // key units stay shown.
                if(json.has("unit_show"))
                    isShowUnit = json.optInt("unit_show") == 1 ? true : false;

                if(json.has("unit_color"))
                    unitColor = json.getString("unit_color");

                // The event's last_stamp becomes the reference time passed to CountdownView as
                // deviceTime.
                if(json.has("event")){
                    if(json.optJSONObject("event").has("last_stamp")){
                        deviceTime = json.optJSONObject("event").optString("last_stamp");
                    }
                }

                // A missing, empty or literal null stamp falls back to the current local time
                // formatted as yyyy-MM-dd HH:mm:ss; this fallback only runs when parsing got this
                // far.
                if(deviceTime == null || deviceTime.equals("") || deviceTime.toLowerCase().equals("null")){
                    deviceTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                }

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        String unitLabel = "";
        if(unit.equals("minute"))
            unitLabel = "";
        else if(unit.equals("hour"))
            unitLabel = "";
        else if(unit.equals("day"))
            unitLabel = "";
        else if(unit.equals("month"))
            unitLabel = "";
        else if(unit.equals("year"))
            unitLabel = "";

        // block.getId() is passed along with the parsed values; width and height are truncated to
        // int.
        CountdownView countdownView = new CountdownView(context, bgColor, digitBgColor, digitColor, dividerColor, isShowUnit, unitColor, unitLabel, deviceTime, block.getId(), (int) width, (int) height);

        rootLayout.addView(countdownView);
    }

    /**
     * Scans every folder directly under /storage, one level deep, and turns the files into a mixed
     * playlist: each run of videos becomes one video item and each image its own item, in listing
     * order, which File.listFiles does not guarantee.
     */
    private List<MixedMedia> getVideoFilesFromUSB(){
        // Without /storage, or when it cannot be listed, the result is an empty list, never null.
        File usbFile = new File("/storage");
        if(!usbFile.exists()){
            return new ArrayList<>();
        }

        File[] listFiles = usbFile.listFiles();
        if(listFiles == null){
            return new ArrayList<>();
        }

        //consecutive videos are grouped into one video item, images are added one by one
        List<MixedMedia> mixedMediaList = new ArrayList<>();
        List<String> sources = null;
        List<Integer> volumes = null;
        List<JSONObject> metadatas = null;
        // Each entry under /storage is treated as a volume root; entries that no longer exist or
        // cannot be listed, such as plain files, are skipped because listFiles returns null for
        // them.
        for (int x = 0; x < listFiles.length; x++) {
            File dir = new File(listFiles[x].getAbsolutePath());
            Log.i("TAG_DEBUG_USB", "USB STORAGE DIR: " + dir.getAbsolutePath());
            if(!dir.exists()){
                Log.i("TAG_DEBUG_USB", "");
                continue;
            }

            File[] files = dir.listFiles();
            if(files == null){
                Log.i("TAG_DEBUG_USB", "");
                continue;
            }

            Log.i("TAG_DEBUG_USB", "   - TOTAL FILES IN USB: " + files.length);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Hidden files and subfolders are ignored, so files nested deeper than the volume
                // root are never picked up.
                if(file.isHidden() || file.isDirectory())
                    continue;

                // A file passing this extension test joins the open video group, whose lists are
                // created on first use; every such video gets volume 100.
                if(file.getAbsolutePath().endsWith("") || file.getAbsolutePath().endsWith("")
                        || file.getAbsolutePath().endsWith("") || file.getAbsolutePath().endsWith("avi")){
                    Log.i("TAG_DEBUG_USB", "PATH: " + file.getAbsolutePath());
                    if(sources == null)
                        sources = new ArrayList<>();
                    if(metadatas == null)
                        metadatas = new ArrayList<>();
                    if(volumes == null){
                        volumes = new ArrayList<>();
                    }
                    sources.add(file.getAbsolutePath());
                    volumes.add(100);
                }else if(file.getAbsolutePath().toLowerCase().endsWith("jpg") || file.getAbsolutePath().toLowerCase().endsWith("jpeg") || file.getAbsolutePath().toLowerCase().endsWith("png")){
                    // Flushing the pending group before the image keeps the order, e.g. files v1,
                    // v2, img, v3 become a video item with v1 and v2, then the image, then a video
                    // item with v3 added after the loop.
                    if(sources != null) {
                        MixedMediaVideo mixedMediaVideo = new MixedMediaVideo();
                        mixedMediaVideo.setType(2);
                        mixedMediaVideo.setSources(sources);
                        mixedMediaVideo.setVolumes(volumes);
                        mixedMediaVideo.setMetadatas(metadatas);
                        mixedMediaList.add(mixedMediaVideo);
                        sources = null;
                        volumes = null;
                        metadatas = null;
                    }

                    // Type 1 marks an image item, shown for a fixed 15 seconds.
                    MixedMediaImage mixedMediaImage = new MixedMediaImage();
                    mixedMediaImage.setType(1);
                    mixedMediaImage.setImage_slide_time(15);
                    mixedMediaImage.setSource(file.getAbsolutePath());
                    mixedMediaList.add(mixedMediaImage);
                }
            }

        }
        // Flushes videos that came after the last image; since the group is not reset between
        // volumes, videos from the end of one volume and the start of the next can share one item.
        if(sources != null) {
            MixedMediaVideo mixedMediaVideo = new MixedMediaVideo();
            mixedMediaVideo.setType(2);
            mixedMediaVideo.setSources(sources);
            mixedMediaVideo.setVolumes(volumes);
            mixedMediaList.add(mixedMediaVideo);
        }

        return mixedMediaList;
    }

    /**
     * Embeds a video link through FacebookPlayer with autoplay on and captions and text off,
     * centered vertically in the region.
     */
    private void showVideoLink(Timeline timeline){
        String videoLink = "";
        String bgColor = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("video_link")){
                    videoLink = json.getString("video_link");
                }

                if(json.has("bgcolor"))
                    bgColor = json.optString("bgcolor", "000000");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        FacebookPlayer facebookPlayer = new FacebookPlayer(context);

        // Same six-character background rule as the YouTube builders.
        if(bgColor != null && bgColor.length() == 6){
            facebookPlayer.setBackgroundColor(Color.parseColor("#" + bgColor));
        }
        facebookPlayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        facebookPlayer.setAutoPlay(true);
        facebookPlayer.setShowCaptions(false);
        facebookPlayer.setShowText(false);
        // The listener callbacks are empty, so playback errors or completion do not affect the
        // rotation, which stays driven by the timer.
        facebookPlayer.initialize("", videoLink, new FacebookPlayer.FacebookListener() {
            @Override
            public void onError() {

            }

            @Override
            public void onFinishBuffering() {

            }

            @Override
            public void onFinishPlaying() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onStartBuffer() {

            }

            @Override
            public void onStartPlaying() {

            }
        });
        // The foreground gravity is applied only on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            facebookPlayer.setForegroundGravity(Gravity.CENTER_VERTICAL);
        }
        // Gravity is set on the shared rootLayout, so it remains in effect for the timelines shown
        // after this one.
        rootLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);


        rootLayout.addView(facebookPlayer);
    }

    /**
     * Shows an interactive form survey: the form definition, finished-page images, uuid and
     * timings come from the form object of the timeline JSON, and finishing the form notifies the
     * click listener.
     */
    private void showForm(Timeline timeline){

        JSONArray form = new JSONArray();
        CustomImage finishedPagePotraitImage = null;
        CustomImage finishedPageLandscapeImage = null;
        String uuid = "";
        int finishedPageDuration = 0;
        int nonInteractDuration = 0;
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                Log.i("TAG_DEBUG_FORM", "JSON DATA: " + timeline.getJsondata());
                JSONObject json = new JSONObject(timeline.getJsondata());
                JSONObject formJson = json.optJSONObject("form");
                // Without a form object the method returns and adds no view for this timeline,
                // while the rotation timer still runs.
                if(formJson == null)
                    return;

                // content holds the form fields as a JSON array encoded inside a string, so it is
                // parsed a second time.
                String formContent = formJson.getString("content");
                form = new JSONArray(formContent);

                if(formJson.optJSONObject("finished_page_portrait") != null)
                    finishedPagePotraitImage = CustomImage.convertToObject(formJson.optJSONObject("finished_page_portrait"));
                if(formJson.optJSONObject("finished_page_landscape") != null)
                    finishedPageLandscapeImage = CustomImage.convertToObject(formJson.optJSONObject("finished_page_landscape"));

                // getString and getInt throw when a key is missing, which ends parsing early;
                // values read before that stay, and the rest keep their defaults of an empty uuid
                // and 0 durations.
                uuid = formJson.getString("uuid");
                finishedPageDuration = formJson.getInt("finished_page_duration");
                nonInteractDuration = formJson.getInt("non_interact_duration");
            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        FormSurveyView formView = new FormSurveyView(context, (int) width, (int) height, uuid, nonInteractDuration, form, finishedPagePotraitImage, finishedPageLandscapeImage, finishedPageDuration);
        // On finish, the timeline current at that moment is reported with isExpire true.
        formView.setOnFinishedPageClickListener(new FormSurveyView.OnFinishedListener() {
            @Override
            public void onFinished() {
                if(timelineClickListener != null)
                    timelineClickListener.onFinishedPageClicked(block.getTimelines().get(currentIndex), true);
            }
        });
        rootLayout.addView(formView);
    }

    /**
     * Shows rich text from the HTML editor feature: the text is URL-decoded, parsed as HTML into a
     * StyledTextView2, and can blink or slide in.
     */
    private void showAnimatedText(Timeline timeline){
        StyledTextView2 textView = new StyledTextView2(context, (int) width, (int) height);
        String colorStr = "";
        String bgcolorStr = "";
        String alignment = "";
        String animation = "";
        String text = "";
        String fontName = "";
        String fileFont = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("color")){
                    colorStr = json.getString("color");
                    textView.setTextColor(Color.parseColor("#" + colorStr));
                }

                // bgalpha takes precedence over a plain bgcolor; an alpha of 0 also removes the
                // view's padding.
                if(json.has("bgalpha")){
                    if(json.optDouble("bgalpha") == 0){
                        textView.setPadding(0, 0, 0, 0);
                    }
                    textView.setBackgroundWithAlpha(json.optString("bgcolor", "000000"), (float) json.getDouble("bgalpha"));
                }else if(json.has("bgcolor")){
                    bgcolorStr = json.optString("bgcolor" , "000000");
                    textView.setBackgroundColor(Color.parseColor("#" + bgcolorStr));
                }

                if(json.has("alignment")){
                    alignment = json.getString("alignment");
                    textView.setAlignment(alignment);
                }

                // none is treated as no animation; only blink and slidein are acted on further
                // down.
                if(json.has("animation")){
                    if(!json.getString("animation").equals("none"))
                        animation = json.getString("animation");
                }

                if(json.has("text")){
                    text = json.getString("text");
                }

                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fileFont = json.optJSONObject("fontObject").optString("file", "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same font precedence as the other builders: a cached uploaded file first, otherwise the
        // font name string.
        if(fontName.matches("") && !TextUtils.isEmpty(fileFont)){
            String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
            File file = new File(filePath);
            if(file.exists()){

                Typeface typeface = Typeface.createFromFile(file);
                textView.setFont(typeface);
            }
        }else if(!fontName.isEmpty()){
            textView.setFont(fontName);
        }

        textView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(timelineClickListener != null){
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });

        rootLayout.addView(textView);

        try {
            // Decoding runs before HTML parsing, e.g. %3Cb%3EHi%3C%2Fb%3E decodes to <b>Hi</b> and
            // shows Hi in bold; URLDecoder also turns + into a space. From API 24 an explicit mode
            // is passed, here the legacy one.
            textView.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(URLDecoder.decode(text, "UTF-8"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(URLDecoder.decode(text, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // If decoding throws, the raw text is parsed as HTML instead, without the animation
            // check being skipped.
            textView.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
            e.printStackTrace();
        }

        if(animation.equals("blink")){
            textView.startBlink();
        }else if(animation.equals("slidein")){
            textView.slideIn();
        }

    }

    /**
     * Shows a slideshow of local images in a DirectionSliderLayout, with timing, direction,
     * transition and scaling from the timeline JSON, and records how long each slide was visible
     * as an ads display report.
     */
    private void showSlideshow(Timeline timeline) {

        // Per-slideshow state is reset here because removeAllViews reads the same fields to report
        // the final slide when this slideshow is torn down.
        slideJsons = new ArrayList<>();
        // No slide of this slideshow has been selected yet.
        currentSlideIndex = -1;
        // Built outside the try so the out-of-memory handler can still empty and stop it.
        DirectionSliderLayout sliderView = new DirectionSliderLayout(context);
        try {
            sliderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            sliderView.setPresetTransformer(SliderLayout.Transformer.Accordion);
            sliderView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            sliderView.setCustomAnimation(new DescriptionAnimation());
            // Default of 4000 ms between slides, replaced by the JSON duration further down.
            sliderView.setDuration(4000L);

            sliderView.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int index, float offset, int offsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int index) {

                }

                @Override
                public void onPageSelected(int index) {
                    // Repeated selections of the same page are ignored, so one visit to a slide
                    // produces at most one report.
                    if(index != currentSlideIndex) {
                        if (currentSlideIndex != -1) {
                            //report how long the previous slide was shown
                            long endTime = new Date().getTime();
                            if(slideJsons != null && slideJsons.size() > currentSlideIndex){
                                // A report needs a positive duration and ads reporting enabled for
                                // the business; the duration is rounded to whole seconds, e.g.
                                // 4600 ms becomes 5 and 400 ms becomes 0.
                                long durationInMillisecond = endTime - slideStartTime;
                                if(durationInMillisecond > 0 && MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1){
                                    AdsDisplayReport report = new AdsDisplayReport(slideJsons.get(currentSlideIndex).optString("content_uuid"), slideJsons.get(currentSlideIndex).optString("content_name"), slideStartTime, endTime, Math.round(durationInMillisecond / 1000f));
                                    AdsDisplayReport.insert(context, report);
                                }
                            }
                        }

                        // The newly selected page is the one being timed from here on.
                        currentSlideIndex = index;
                        slideStartTime = new Date().getTime();

                    }
                }
            });

            // scaletype is read before the slides are built so each slide can use it.
            String scaletype = null;
            if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
                try {
                    JSONObject json = new JSONObject(timeline.getJsondata());
                    if(json.has("scaletype")){
                        scaletype = json.getString("scaletype");

                    }

                    // Duration is given in seconds, e.g. 8 becomes 8000 ms.
                    if(json.has("duration")){
                        sliderView.setDuration(json.getInt("duration") * 1000);
                    }

                    if(json.has("direction")){
                        Log.i("TAG_DEBUG_SLIDESHOW", "DIRECTION: " + json.getString("direction"));
                        // The direction decides the slide order below: left adds slides in reverse
                        // and starts at the last position.
                        sliderView.setDirection(json.getString("direction"));
                    }

                    if(json.has("animation")){
                        String animationId = json.getString("animation");
                        // Maps the animation name to a transformer; a name matching none of the
                        // listed values falls back to Default.
                        sliderView.setPresetTransformer(animationId.equals("accordion") ? SliderLayout.Transformer.Accordion:
                                animationId.equals("") ? SliderLayout.Transformer.Background2Foreground:
                                animationId.equals("cubein") ? SliderLayout.Transformer.CubeIn:
                                animationId.equals("depthpage") ? SliderLayout.Transformer.DepthPage:
                                animationId.equals("fade") ? SliderLayout.Transformer.Fade:
                                animationId.equals("fliphorizontal") ? SliderLayout.Transformer.FlipHorizontal:
                                animationId.equals("flippage") ? SliderLayout.Transformer.FlipPage:
                                animationId.equals("") ? SliderLayout.Transformer.Foreground2Background:
                                animationId.equals("rotatedown") ? SliderLayout.Transformer.RotateDown:
                                animationId.equals("rotateup") ? SliderLayout.Transformer.RotateUp:
                                animationId.equals("stack") ? SliderLayout.Transformer.Stack:
                                animationId.equals("tablet") ? SliderLayout.Transformer.Tablet:
                                animationId.equals("zoomin") ? SliderLayout.Transformer.ZoomIn:
                                animationId.equals("zoomoutslide") ? SliderLayout.Transformer.ZoomOutSlide:
                                animationId.equals("zoomout") ? SliderLayout.Transformer.ZoomOut:
                                SliderLayout.Transformer.Default);
                    }

                    if(json.has("slideshow")){
                        JSONArray slideshow = json.getJSONArray("slideshow");
                        // getDirection reflects the value set above, or the layout's own default
                        // when no direction key was given.
                        if(sliderView.getDirection().equals("left")){
                            Log.i("TAG_DEBUG_SLIDESHOW", "FROM LEFT");

                            // Reverse insertion: slides A, B, C are added as C, B, A and
                            // setCurrentPosition puts the pager on A at the last index, so
                            // stepping toward lower indices visits them in JSON order.
                            for(int i = slideshow.length() - 1; i >= 0; i--){
                                JSONObject slideJson = slideshow.getJSONObject(i);

                                BaseSliderView textSliderView = new TextSliderView(this.context);

                                if(slideJson.has("name"))
                                    textSliderView.description(slideJson.getString("name"));

                                // slideJsons is appended in the same order as sliders are added,
                                // so both lists share one order in either direction.
                                slideJsons.add(slideJson);

                                String sliderPath;
                                if(usbMode){
                                    sliderPath = MyApplication.getInstance().getStoragePath() + File.separator + slideJson.optString("src");
                                }else{
                                    sliderPath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, slideJson.optString("src"));
                                }
                                Log.i("TAG_DEBUG_SLIDESHOW", "FILE PATH: " + sliderPath);
                                File sliderFile = new File(sliderPath);
                                // A missing file leaves the slide without an image but it is still
                                // added, so the pager keeps one page per JSON entry.
                                if(sliderFile.exists()){
                                    textSliderView.image(sliderFile);
                                    // centercrop gives CenterCrop, stretch gives Fit, anything
                                    // else FitCenterCrop; the stretch test reads the JSON again
                                    // rather than the scaletype variable.
                                    textSliderView.setScaleType("centercrop".equals(scaletype) ? BaseSliderView.ScaleType.CenterCrop :
                                            (json.optString("scaletype").equals("stretch") ? BaseSliderView.ScaleType.Fit: BaseSliderView.ScaleType.FitCenterCrop));
                                }

                                // Any slide tap reports the current timeline, not the individual
                                // slide.
                                textSliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                    @Override
                                    public void onSliderClick(BaseSliderView slider) {
                                        if(timelineClickListener != null){
                                            timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                                        }
                                    }
                                });


                                sliderView.addSlider(textSliderView);
                            }
                            sliderView.setCurrentPosition(slideshow.length() - 1);
                        }else{
                            Log.i("TAG_DEBUG_SLIDESHOW", "FROM RIGHT");
                            // Other directions keep JSON order and leave the pager at its first
                            // position.
                            for(int i = 0; i < slideshow.length(); i++){
                                JSONObject slideJson = slideshow.getJSONObject(i);

                                BaseSliderView textSliderView = new TextSliderView(this.context);

                                if(slideJson.has("name"))
                                    textSliderView.description(slideJson.getString("name"));

                                slideJsons.add(slideJson);

                                String sliderPath;
                                if(usbMode){
                                    sliderPath = MyApplication.getInstance().getStoragePath() + File.separator + slideJson.optString("src");
                                }else{
                                    sliderPath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, slideJson.optString("src"));

                                }
                                Log.i("TAG_DEBUG_SLIDESHOW", "FILE PATH: " + sliderPath);
                                File sliderFile = new File(sliderPath);
                                if(sliderFile.exists()){
                                    textSliderView.image(sliderFile);
                                    textSliderView.setScaleType("centercrop".equals(scaletype) ? BaseSliderView.ScaleType.CenterCrop :
                                            (json.optString("scaletype").equals("stretch") ? BaseSliderView.ScaleType.Fit: BaseSliderView.ScaleType.FitCenterCrop));
                                }

                                textSliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                    @Override
                                    public void onSliderClick(BaseSliderView slider) {
                                        if(timelineClickListener != null){
                                            timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                                        }
                                    }
                                });

                                sliderView.addSlider(textSliderView);
                            }
                        }
                    }

                    // The background is applied after the slides, using the same
                    // transparent-then-bgcolor rule as the other builders.
                    if(json.has("transparent")){
                        if(json.optString("transparent").equals("transparent")){
                            sliderView.setBackgroundColor(Color.TRANSPARENT);
                        }else if(json.has("bgcolor")){
                            sliderView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                        }
                    }else if(json.has("bgcolor")){
                        sliderView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }catch (OutOfMemoryError error){
            // Before the restart below, the slider's views are removed and its auto cycle stopped;
            // the emptied slider is still added to rootLayout after this block.
            error.printStackTrace();

            sliderView.removeAllViews();
            sliderView.stopAutoCycle();
            //restart the application after running out of memory
            Intent i = new Intent(getContext(), MainActivity.class);
            // CLEAR_TOP closes any activities above an existing MainActivity in its task, and
            // NEW_TASK allows starting it from this context; the current activity is then finished
            // through the Activity cast.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            ((Activity) context).finish();
        }

        // Reached on both the normal and the out-of-memory path.
        rootLayout.addView(sliderView);
    }

    /**
     * Plays one local video file with mute, volume, background and crop from the timeline JSON,
     * choosing among three player views by device model, crop setting and campaign orientation.
     */
    private void showVideo(Timeline timeline) {
        Log.i("TAG_DEBUG_VOL", "CREATE VIDEO MODULE");
        File videoFile = null;
        String videoPath = null;
        JSONObject json = null;
        // 0 is a fully transparent background, kept when no color applies.
        int bgcolor = 0;

        boolean isMute = false;
        // Volume defaults to 100 unless the nested video object provides one.
        int volume = 100;
        String videoCrop = "";

        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                json = new JSONObject(timeline.getJsondata());
                if(json.has("src")){
                    if(usbMode){
                        videoFile = new File(MyApplication.getInstance().getStoragePath() + File.separator + json.optString("src"));
                    }else{
                        videoFile = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, json.optString("src")));
                    }

                    if(videoFile.exists()){
                        videoPath = videoFile.getAbsolutePath();
                    }
                }

                // Volume is read from video.volume, not from a top-level key.
                if(json.has("video") && json.optJSONObject("video").has("volume"))
                    volume = json.optJSONObject("video").optInt("volume", 100);


                if(json.has("transparent")){
                    if(!json.optString("transparent").equals("transparent")){
                        if(json.has("bgcolor"))
                            bgcolor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                    }
                }else if(json.has("bgcolor"))
                    bgcolor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));

                // is_mute can only switch muting on; false or a missing key keeps the default
                // false.
                if(json.has("is_mute")){
                    if(json.getBoolean("is_mute"))
                        isMute = json.getBoolean("is_mute");
                }

                // crop decides both which player path runs below and the scaling that player
                // applies.
                if(json.has("crop")){
                    videoCrop = json.optString("crop", "center");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Log.i("TAG_DEBUG_VIDEO", "CROP VIDEO: " + videoCrop);
        // A device model match selects PlayerOverlayView regardless of crop or orientation.
        if(Build.MODEL.toLowerCase().equals("")){
            // Each path returns without adding a view when the file was not found, leaving the
            // region empty for this timeline.
            if(videoPath == null)
                return;

            Log.i("TAG_DEBUG_VOL", "VideoExoplayerView");
            PlayerOverlayView overlayView = new PlayerOverlayView(context, (int) width, (int) height, videoPath, isMute);
            overlayView.setBackgroundColor(bgcolor);
            overlayView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        if(timelineClickListener != null)
                            timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                    return true;
                }
            });
            // Scaling is computed from the region size and crop mode after construction.
            overlayView.setVideoScale(width, height, videoCrop);
            rootLayout.addView(overlayView);
        }else if((videoCrop.equals("stretch") || videoCrop.equals("")) && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE){
            Log.i("TAG_DEBUG_VIDEO", "VIDEO WITH VIDEOVIEW");

            if(videoPath == null)
                return;

            Log.i("TAG_DEBUG_VOL", "VideoView");
            VideoPlayerView videoView = new VideoPlayerView(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, videoCrop, volume);
            videoView.setBackgroundColor(bgcolor);
            videoView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        if(timelineClickListener != null)
                            timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                    return true;
                }
            });

            // videoFile is non-null here because videoPath is only set when that file exists.
            videoView.playUri(Uri.fromFile(videoFile), isMute);
            rootLayout.addView(videoView);
        }else{
            Log.i("TAG_DEBUG_VIDEO", "VIDEO WITH VIDEOTEXTUREVIEW");
            if(videoPath == null)
                return;
            Log.i("TAG_DEBUG_VOL", "VideoTextureView");
            LoopVideoView loopVideoView = new LoopVideoView(context, (int) width, (int) height, videoPath, isMute, volume);
            loopVideoView.setBackgroundColor(bgcolor);
            // The full timeline JSON is passed on as metadata.
            loopVideoView.setMetadata(json);
            loopVideoView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        if(timelineClickListener != null)
                            timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                    return true;
                }
            });
            loopVideoView.applyScaling(width, height, videoCrop);
            rootLayout.addView(loopVideoView);
        }
    }

    /**
     * Plays a list of local videos in sequence with per-video volumes and metadata, using one of
     * three playlist views chosen by device model and the player's gapless setting.
     */
    private void showVideoProgram(Timeline timeline){
        Log.i("TAG_DEBUG_VOL", "CREATE VIDEO PROGRAM MODULE");
        List<String> sources = new ArrayList<>();
        List<Integer> volumes = new ArrayList<>();
        List<JSONObject> metadatas = new ArrayList<>();

        int bgcolor = 0;

        boolean isMute = false;

        String videoCrop = "";

        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                Log.i("TAG_DEBUG_VIDEO", timeline.getJsondata());
                JSONObject json = new JSONObject(timeline.getJsondata());
                // videoprogram holds one object per video, and volume is an optional array of
                // volumes matched by position.
                JSONArray videoProgram = json.optJSONArray("videoprogram");
                JSONArray volumeArr = json.optJSONArray("volume");

                for (int x = 0; x < videoProgram.length(); x++) {
                    JSONObject videoJson = videoProgram.optJSONObject(x);
                    metadatas.add(videoJson);

                    String videoUrl = videoJson.optString("src");
                    Log.i("TAG_DEBUG_VIDEO", "VIDEO URL: " + videoUrl);
                    File file = null;
                    // Same path rule as single videos: storage-relative in USB mode, cache-mapped
                    // otherwise.
                    if(usbMode){
                        file = new File(MyApplication.getInstance().getStoragePath() + File.separator + videoUrl);
                    }else{
                        file = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, videoUrl));
                    }

                    Log.i("TAG_DEBUG_VIDEO", "VIDEO SOURCE: " + file.getAbsolutePath());
                    // Only files present on disk become sources; missing files are skipped.
                    if(file.exists()) {
                        sources.add(file.getAbsolutePath());
                    }

                    // Volumes are taken by position; optInt returns 0 for a missing position, e.g.
                    // volume [80, 50] with three videos gives 80, 50, 0. Without the array each
                    // video gets 100.
                    if(volumeArr != null){
                        volumes.add(volumeArr.optInt(x));
                    }else{
                        volumes.add(100);
                    }

                }

                if(json.has("transparent")){
                    if(!json.optString("transparent").equals("transparent")){
                        if(json.has("bgcolor")){
                            if(!json.getString("bgcolor").equals(""))
                                bgcolor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                        }
                    }
                }else if(json.has("bgcolor")){
                    if(!json.getString("bgcolor").equals(""))
                        bgcolor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                }


                if(json.has("is_mute")){
                    if(json.getBoolean("is_mute"))
                        isMute = json.getBoolean("is_mute");
                }

                if(json.has("crop")){
                    videoCrop = json.optString("crop", "stretch");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LinearLayout playerView;
        // A device model match selects PlayerOverlayView, built from the sources with a 000000
        // color argument.
        if(Build.MODEL.toLowerCase().equals("")){
            Log.i("TAG_DEBUG_VOL", "VideoExoplayerView");
            playerView = new PlayerOverlayView(context, "000000", (int) width, (int) height, sources, isMute);
            playerView.setBackgroundColor(bgcolor);
            playerView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        if(timelineClickListener != null)
                            timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                    return true;
                }
            });


            Log.i("TAG_DEBUG_VIDEO", "PLAYING");
            ((PlayerOverlayView) playerView).setVideoScale(width, height, videoCrop);
        }else{
            // getUseGaplessVideo 0 selects VideoPlaylistView2 and any other value
            // VideoPlaylistView; both receive the same sources, volumes, mute flag, crop and
            // metadata.
            if(MyApplication.getInstance().getPlayer().getUseGaplessVideo() == 0){
                Log.i("TAG_DEBUG_VOL", "VideoTexturePlaylistView");
                playerView = new VideoPlaylistView2(context, (int) width, (int) height, sources, volumes, isMute, videoCrop);
                playerView.setBackgroundColor(bgcolor);
                ((VideoPlaylistView2) playerView).setMetadata(metadatas);
                playerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            if(timelineClickListener != null)
                                timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                        }
                        return true;
                    }
                });
            }else{
                Log.i("TAG_DEBUG_VOL", "GaplessVideoTexturePlaylistView");
                playerView = new VideoPlaylistView(context, (int) width, (int) height, sources, volumes, isMute, videoCrop);
                playerView.setBackgroundColor(bgcolor);
                ((VideoPlaylistView) playerView).setMetadata(metadatas);
                playerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            if(timelineClickListener != null)
                                timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                        }
                        return true;
                    }
                });
            }
        }

        rootLayout.addView(playerView);
    }

    /**
     * Shows a weather widget whose layout is picked from the region's aspect ratio and size, with
     * colors and an optional font from the timeline JSON.
     */
    private void showWeather(Timeline timeline){
        int textColor = Color.parseColor("");
        int bgColor = Color.parseColor("");
        String maxColor = "";
        String minColor = "";
        // The font name stays null when there is no font key, and the widgets receive it as it is.
        String fontName = null;
        String fileFont = null;
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("color"))
                    textColor = Color.parseColor("#" + json.getString("color"));

                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        Log.i("TAG_DEBUG_WEATHER", "BACKGROUND TRANSPARENT");
                        bgColor = Color.TRANSPARENT;
                    }else if(json.has("bgcolor")){
                        Log.i("TAG_DEBUG_WEATHER", "BACKGROUND: " + json.optString("bgcolor" , "000000"));
                        bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                    }
                }else if(json.has("bgcolor")){
                    Log.i("TAG_DEBUG_WEATHER", "BACKGROUND: " + json.optString("bgcolor" , "000000"));
                    bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                }

                if(json.has("temp_max_color"))
                    maxColor = json.getString("temp_max_color");

                if(json.has("temp_min_color"))
                    minColor = json.getString("temp_min_color");

                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fileFont = json.optJSONObject("fontObject").optString("file", "");
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        Typeface typeface = null;
        // Only a cached font file becomes a Typeface here; a named font reaches the widget as
        // fontName alone.
        if(fontName != null && fontName.matches("") && !TextUtils.isEmpty(fileFont)){
            String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
            File file = new File(filePath);
            if(file.exists()){

                typeface = Typeface.createFromFile(file);
            }
        }

        LinearLayout weatherWidget = null;
        Log.i("TAG_DEBUG_WEATHER", "HEIGHT: " + height + ", WIDTH: " + width);
        // Wide when the width is at least 3.333 times the height, e.g. 1000 by 300 gives 3.333 and
        // qualifies.
        if(width > height && width / height >= 3.333f){
            Log.i("TAG_DEBUG_WEATHER", "WIDE");
            weatherWidget = new WideWeatherWidget(context, bgColor, textColor, maxColor, minColor, typeface, fontName);
        }else if(height > width && height / width >= 1.4f){
            Log.i("TAG_DEBUG_WEATHER", "TALL");
            weatherWidget = new TallWeatherWidget(context, bgColor, textColor, maxColor, minColor, typeface, fontName);
        }else if(width <= 500 && height <= 500){
            Log.i("TAG_DEBUG_WEATHER", "CURRENT");
            weatherWidget = new CurrentWeatherWidget(context, bgColor, textColor, maxColor, minColor, typeface, fontName);
        }else{
            Log.i("TAG_DEBUG_WEATHER", "SQUARE");
            weatherWidget = new SquareWeatherWidget(context, bgColor, textColor, maxColor, minColor, typeface, fontName);
        }

        // Each of the four widget types fills the region with MATCH_PARENT.
        weatherWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(weatherWidget);
    }

    /**
     * Shows embedded HTML: content is URL-decoded and handed to a WebPageView with the flag false,
     * whereas showWebUrl passes a URL with true.
     */
    private void showContent(Timeline timeline){
        String content = "";
        String bgColor = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("content")) {
                    content = json.getString("content");

                    // Stored content is expected URL-encoded; an UnsupportedEncodingException
                    // leaves the still-encoded value read on the line above.
                    content = URLDecoder.decode(content, "UTF-8");
                }

                if(json.has("bgcolor"))
                    bgColor = json.optString("bgcolor" , "000000");
            }catch (JSONException e){
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Log.i("TAG_DEBUG_CONTENT", content);
        WebPageView webPageView = new WebPageView(context, bgColor, (int) width, (int) height, content, false);
        rootLayout.addView(webPageView);
    }

    /**
     * Shows a web page by URL and forwards URL changes inside the page to contentChangeListener,
     * so the receiver can follow the page being shown.
     */
    private void showWebUrl(Timeline timeline){
        String qrCodeContent = "";
        String bgColor = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("url"))
                    qrCodeContent = json.getString("url");
                if(json.has("bgcolor"))
                    bgColor = json.optString("bgcolor" , "000000");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        WebPageView webPageView = new WebPageView(context, bgColor, (int) width, (int) height, qrCodeContent, true);
        // The listener field is read at event time, so a listener assigned after this page was
        // built still receives its changes.
        webPageView.setDynamicQRCodeEventListener(new WebPageView.UrlChangeListener() {
            @Override
            public void onUrlChanged(String contentType, String url) {
                Log.i("TAG_DEBUG_DYNAMIC", "CONTENT CHANGE TO: " + url);
                if(contentChangeListener != null)
                    contentChangeListener.onContentChanged(contentType, url);
            }
        });
        rootLayout.addView(webPageView);
    }

    /**
     * Returns the current URL of the first WebPageView in rootLayout, or null when the current
     * timeline shows no such view.
     */
    public String getQrCodeUrl(String contentType){
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            Log.i("TAG_DEBUG_DYNAMIC", "CLASS AT: " + i + "" + rootLayout.getChildAt(i).getClass());
            if(rootLayout.getChildAt(i).getClass() == WebPageView.class){
                WebPageView webView = (WebPageView) rootLayout.getChildAt(i);
                return webView.getUrl();
            }
        }

        return null;
    }

    /**
     * Remembers the value for its key before updating any QR views, so a QR timeline shown later
     * can draw it; it changes view bitmaps, so it belongs on the thread that owns the views.
     */
    public void updateContent(String key, String value){
        contentValues.put(key, value);
        updateDynamicQrCode(key, value);
    }

    /**
     * Shows a QR code for a dynamic content type: the type is read from the JSON, the listener is
     * told which type is on screen, and the last stored value for that type, if any, is drawn
     * right away.
     */
    private void showDynamicQrCode(Timeline timeline){
        ImageView imageView = new ColorBlockView(context, (int) width, (int) height);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String contentType = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("content_type"))
                    contentType = json.getString("content_type");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(timelineClickListener != null){
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });

        // Notified before the view is added. If the listener calls updateContent at once, the QR
        // view is not yet a child, and the replay from contentValues after addView draws the
        // value.
        if(contentChangeListener != null)
            contentChangeListener.onContentTypeChanged(this, contentType);

        rootLayout.addView(imageView);

        //show the last known value of this content type right away
        if(contentValues.containsKey(contentType))
            updateContent(contentType, contentValues.get(contentType));
    }

    /**
     * Shows a still image with an optional blink, fade, rotation or spin animation and scaling and
     * background from the timeline JSON; the view also gets the JSON as metadata, and teardown
     * asks it to report its display time.
     */
    private void showAnimatedImage(Timeline timeline){
        AnimatedOverlayView view = new AnimatedOverlayView(context, (int) width, (int) height);
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                // Metadata is handed over before the image, animation and scaling are set.
                view.setMetadata(json);
                if(json.optJSONObject("image") != null && json.optJSONObject("image").has("")){ // a plain string names no file
                    String imgSrc = "";
                    if(usbMode){
                        imgSrc = MyApplication.getInstance().getStoragePath() + File.separator + json.optJSONObject("image").optString("");
                    }else{
                        imgSrc = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, json.optJSONObject("image").optString(""));
                    }
                    File imgFile = new  File(imgSrc);
                    if(imgFile.exists()){
                        // ARGB_8888 keeps full color and alpha in the decoded bitmap; decodeFile
                        // returns null for data it cannot decode.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(imgSrc, options);
                        view.setImageBitmap(bitmap);
                    }
                }

                // At most one animation starts: blink, fadein, rotate or clockwise; other names
                // leave the image still.
                if(json.has("animation")){
                    if(json.getString("animation").equals("blink")){
                        view.startBlink();
                    }else if(json.getString("animation").equals("fadein")){
                        view.fadeIn();
                    }
                    else if(json.getString("animation").equals("rotate")){
                        view.startRotation();
                    }
                    else if(json.getString("animation").equals("clockwise")){
                        view.startClockwiseSpin();
                    }


                }

                // centercrop crops to fill, stretch uses FIT_XY and ignores the aspect ratio,
                // anything else fits the whole image inside.
                if(json.has("scaletype")){
                    if(json.optString("scaletype").equals("centercrop")){
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }else if(json.optString("scaletype").equals("stretch")){
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                    }else{
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }else{
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }


                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }else if(json.has("bgcolor")){
                        view.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                    }
                }else if(json.has("bgcolor")){
                    view.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(timelineClickListener != null){
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });
        rootLayout.addView(view);

    }

    /**
     * Shows a product grid through KeeateProductView, configured with an API key and a column
     * count that defaults to 2.
     */
    private void showProductGrid(Timeline timeline){
        int numOfColumn = 2;
        String apiKey = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("num_of_column"))
                    numOfColumn = json.getInt("num_of_column");

                if(json.has("api_key"))
                    apiKey = json.optString("api_key");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        KeeateProductView view = new KeeateProductView(context, apiKey, numOfColumn);
        rootLayout.addView(view);
    }

    /**
     * Plays a network live stream with ExoPlayer in a PlayerView, choosing RTSP or HLS by the URL
     * prefix and starting as soon as the player is prepared.
     */
    private void showStreamPlayer(Timeline timeline){
        PlayerView playerView = new PlayerView(context);

        String url = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("url"))
                    url = json.getString("url");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        playerView.requestFocus();
        // Each stream timeline builds its own player; removeAllViews stops and releases it through
        // the PlayerView when the timeline changes.
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();

        if(width > height){
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        }else{
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        playerView.hideController();

        // The HLS path fetches through this data source factory, which sends a user agent built
        // from the given app name and uses a fresh bandwidth meter.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"), new DefaultBandwidthMeter());
        // A URL passing the prefix test uses RtspMediaSource; everything else is treated as an HLS
        // stream.
        player.setMediaSource(url.startsWith("") ? new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(Uri.parse(url)))
                : new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url))));
        // The listener is attached before prepare, so it sees the state changes that preparing
        // causes.
        player.addListener(new PlayerListener(this, player));
        player.prepare();

        playerView.setForegroundGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);

        rootLayout.addView(playerView);
    }

    /**
     * Shows a text clock with colors, font and date format from the timeline JSON; the text size
     * is first taken from resources and then fitted to the view height after layout.
     */
    private void showDigitalClock(Timeline timeline){
        ClockView digitalClock = new ClockView(context);
        digitalClock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        digitalClock.setGravity(Gravity.CENTER);

        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("color"))
                    digitalClock.setTextColor(Color.parseColor("#" + json.getString("color")));

                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        digitalClock.setBackgroundColor(Color.TRANSPARENT);
                    }else if(json.has("bgcolor")){
                        digitalClock.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                    }
                }else if(json.has("bgcolor")){
                    digitalClock.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                }

                // Default pattern, kept when the JSON has no format key or none of the format
                // branches below matches.
                digitalClock.setFormat12Hour("dd MMM yyyy HH:mm:ss");
                digitalClock.setFormat24Hour("dd MMM yyyy HH:mm:ss");

                String fontName = "";
                String fileFont = "";
                String fontStyle = "";

                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fileFont = json.optJSONObject("fontObject").optString("file", "");
                    }
                }

                if(json.has("textstyle")){
                    fontStyle = json.getString("textstyle");
                }

                // A cached font file wins; otherwise loadFont needs both a font name and a
                // textstyle, and with either missing the default font stays.
                if(fontName.matches("") && !TextUtils.isEmpty(fileFont)){
                    String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
                    File file = new File(filePath);
                    if(file.exists()){

                        Typeface typeface = Typeface.createFromFile(file);
                        digitalClock.setFont(typeface);
                    }
                }else if(!fontName.isEmpty() && !fontStyle.isEmpty()){
                    digitalClock.loadFont(fontName, fontStyle);
                }


                if(json.has("format")){
                    String format = json.optString("format");

                    if(format.equals("")){
                        digitalClock.setFormat12Hour("dd MMM yyyy");
                        digitalClock.setFormat24Hour("dd MMM yyyy");
                    }else if(format.equals("")){
                        digitalClock.setFormat12Hour("MMM dd, yyyy");
                        digitalClock.setFormat24Hour("MMM dd, yyyy");
                    }else if(!format.equals("")){
                        if(format.equals("")){
                            digitalClock.setFormat12Hour("dd MMM yyyy HH:mm");
                            digitalClock.setFormat24Hour("");
                        }else if(format.equals("")){
                            digitalClock.setFormat12Hour("MMM dd, yyyy HH:mm:ss");
                            digitalClock.setFormat24Hour("");
                        }else if(format.equals("")){
                            digitalClock.setFormat12Hour("MMM dd, yyyy HH:mm");
                            digitalClock.setFormat24Hour("");
                        }else if(format.equals("")){
                            digitalClock.setFormat12Hour("");
                            digitalClock.setFormat24Hour("");
                        }else if(format.equals("")){
                            digitalClock.setFormat12Hour("");
                            digitalClock.setFormat24Hour("");
                        }
                    }
                }


            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        // Initial size from resources by campaign orientation; the layout listener below replaces
        // it, so it only governs the first measure.
        digitalClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT ? getResources().getDimension(R.dimen.component_text_size) : getResources().getDimension(R.dimen.component_text_size_land));

        // Fits the text to the laid-out height: the listener removes itself on its first call so
        // it runs once, then sets the size to height / 2.2, e.g. 220 px gives 100 px. Below API 16
        // the older removal method is used.
        digitalClock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    digitalClock.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    digitalClock.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                digitalClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitalClock.getHeight() / 2.2f);
            }
        });

        digitalClock.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(timelineClickListener != null){
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });
        rootLayout.addView(digitalClock);
    }

    /**
     * Shows scrolling text: a speed of default selects a static StyledTextView, any other speed a
     * MarqueeView, and if building the MarqueeView throws, an HTML marquee in a WebView is used
     * instead.
     */
    private void showMarquee(Timeline timeline){
        // The display density converts the region height into CSS pixels for the WebView fallback.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        //parse text from json data
        String fontName = "";
        String fileFont = "";
        String color = "";
        String speed = "";
        String direction = "";
        String style = "";
        int bgColor = Color.parseColor("");
        String text = "";
        String shadowColor = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("color")){
                    // The color string is used without adding a '#' prefix, both in
                    // Color.parseColor and in the HTML style of the fallback.
                    color += json.getString("color");
                }

                // A shadow is applied only when text_shadow is 1; its color defaults to 00000000.
                if(json.has("text_shadow") && json.optInt("text_shadow", 0) == 1){
                    shadowColor = json.optString("text_shadow_color", "00000000");
                }

                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        bgColor = Color.TRANSPARENT;
                    }else if(json.has("bgcolor")){
                        bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                    }
                }else if(json.has("bgcolor")){
                    bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                }

                // The text is URL-decoded once here and used by all three display paths.
                if(json.has("text"))
                    text = URLDecoder.decode(json.getString("text"), "UTF-8");

                if(json.has("speed"))
                    speed = json.getString("speed");

                if(json.has("direction"))
                    direction = json.getString("direction");

                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fileFont = json.optJSONObject("fontObject").optString("file", "");
                    }
                }

                if(json.has("style"))
                    style = json.getString("style");

            }catch (JSONException e){
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // speed doubles as a mode switch: the literal default picks the static branch at the end,
        // any other value the scrolling branches.
        if(!speed.equals("default")){
            //use MarqueeView, fall back to an HTML marquee in a WebView on any error

            try{
                MarqueeView mv = new MarqueeView(context);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                mv.setLayoutParams(lp);

                // The background goes onto the shared rootLayout rather than the marquee view, so
                // it stays on rootLayout for later timelines.
                rootLayout.setBackgroundColor(bgColor);

                if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
                    try {
                        new JSONObject(timeline.getJsondata());

                        mv.setTextColor(Color.parseColor(color));

                        if(!shadowColor.equals("")){
                            //no shadow is applied to MarqueeView
                        }

                        if(fontName.matches("") && !TextUtils.isEmpty(fileFont)){
                            String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
                            File file = new File(filePath);
                            if(file.exists()){
                                mv.setFont(Typeface.createFromFile(file));
                            }
                        }else if(!fontName.isEmpty() && !style.isEmpty()){
                            mv.loadFont(fontName, style.substring(0, 1).toUpperCase() + style.substring(1));
                        }

                        try{
                            // A speed that is not an integer is logged and ignored, leaving
                            // MarqueeView's own speed.
                            mv.setSpeed(Integer.parseInt(speed));
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        mv.setSelected(true);

                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                }

                final String finalText = text;
                // The MarqueeView is sized, started and added only on the next global layout of
                // this view, when getHeight is known; the listener removes itself so this happens
                // once. Text size is height / 2.2, e.g. 110 px gives 50.
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            TimelineView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            TimelineView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        Log.i("TAG_DEBUG_MARQUEE", "ON GLOBAL");
                        mv.setTextSize(TimelineView.this.getHeight() / 2.2f);
                        mv.setText(finalText);
                        mv.start();
                        rootLayout.addView(mv);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();

                // Fallback path: builds a WebView page with a CSS font-face and a marquee element
                // carrying the direction and the speed as scrollamount.
                WebView marqueeWebView = new WebView(context);
                marqueeWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));

                marqueeWebView.setBackgroundColor(bgColor);

                String fontFamily = fontName.isEmpty() ? fontName : fontName.substring(0, 1).toUpperCase() + fontName.substring(1);

                String styleStr = style.isEmpty() ? style : style.substring(0, 1).toUpperCase() + style.substring(1);

                String fontPath;
                // The four listed families always use their Regular file; others use the cached
                // font file when one was given, or an asset named after family and style, e.g.
                // roboto and bold give a path starting fonts/Roboto-Bold.
                if(fontFamily.toLowerCase().equals("chonburi") || fontFamily.toLowerCase().equals("pattaya") || fontFamily.toLowerCase().equals("itim") || fontFamily.toLowerCase().equals("sriracha")) {
                    fontPath = "fonts/" + fontFamily + "-" + "Regular" + "";
                }else{
                    if(fontName.matches("") && !TextUtils.isEmpty(fileFont)){
                        fontPath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
                    }else{
                        fontPath = "fonts/" + fontFamily + "-" + styleStr + "";
                    }
                }

                // Font size is 55vh, 55 percent of the page height, and the line height is the
                // region height in CSS pixels, e.g. 300 px at density 2.0 gives 150px.
                String dataValue = "<html><head><style type='text/css'>@font-face { font-family: 'CustomFont'; src: url('" + fontPath + "'); } body { font-family: CustomFont; text-shadow: " + (!shadowColor.equals("") ? ("" + shadowColor) : "none") + "; }</style></head>" +
                        "<body style='padding: 0px; margin: 0px;'>" +
                        "<marquee style='height: 100%; " +
                        " font-size: " + 55 + "vh; color: " + color + "; line-height: " + ((int) (height / dm.density)) + "px;' " +
                        "behavior='scroll' " +
                        "direction='" + direction + "' " +
                        "scrollamount='" + speed + "'>" + text + "</marquee></body></html>";

                //the page is loaded after a short delay
                rootLayout.addView(marqueeWebView);
                // Loads the page after a 1000 ms delay through a Handler created here, separate
                // from the rotation handler.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        marqueeWebView.loadDataWithBaseURL("file:///android_asset/", dataValue, "text/html; charset=utf-8", "utf-8", null);
                    }
                }, 1000);

            }

        }else{
            // Static path for speed default: StyledTextView gets the text with color, background,
            // optional shadow and font.
            StyledTextView view = new StyledTextView(context, (int) width, (int) height);
            if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
                try {
                    JSONObject json = new JSONObject(timeline.getJsondata());
                    view.setTextColor(Color.parseColor(color));
                    view.setBackgroundColor(bgColor);
                    view.setText(text);

                    if(!shadowColor.equals("")){
                        view.setShadowColor(json.optString("text_shadow_color", "00000000"));
                    }

                    if(fontName.matches("") && !TextUtils.isEmpty(fileFont)){
                        String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
                        File file = new File(filePath);
                        if(file.exists()){

                            Typeface typeface = Typeface.createFromFile(file);
                            view.setFont(typeface);
                        }
                    }else if(!fontName.isEmpty() && !style.isEmpty()){
                        view.loadFont(fontName, style.substring(0, 1).toUpperCase() + style.substring(1));
                    }

                    view.setSelected(true);

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            rootLayout.addView(view);
        }
    }

    /**
     * Shows meeting room agendas with layout, colors, date selection and font from the timeline
     * JSON, then hands the parsed rooms to MeetingRoomAgendaView.
     */
    private void showMeetingRooms(Timeline timeline){
        MeetingRoomAgendaView view = new MeetingRoomAgendaView(context, (int) width, (int) height);
        String titleColor = "000000";
        String subtitleColor = "000000";
        String dateTimeColor = "000000";
        String nameColor = "000000";
        String nameBackgroundColor = "";
        String dividerColor = "333333";
        List<MeetingRoom> rooms = new ArrayList<>();

        int oneAgendaPerRoom = 1;

        String fontName = "";
        String fileFont = "";
        String layout = "";
        int currentDateForMeetingRoom = 0;
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("title_color"))
                    titleColor = json.getString("title_color");

                if(json.has("subtitle_color"))
                    subtitleColor = json.getString("subtitle_color");

                if(json.has("datetime_color"))
                    dateTimeColor = json.getString("datetime_color");

                if(json.has("name_color"))
                    nameColor = json.getString("name_color");

                if(json.has("name_bg_color"))
                    nameBackgroundColor = json.getString("name_bg_color");

                if(json.has("divider_color"))
                    dividerColor = json.getString("divider_color");

                if(json.has("current_date"))
                    currentDateForMeetingRoom = json.optInt("current_date", 0);

                if(json.has("one_agenda_per_room"))
                    oneAgendaPerRoom = json.optInt("one_agenda_per_room", 1);

                if(json.has("layout"))
                    layout = json.optString("layout", "single_column");

                // setLayout and setColors run before the rooms are set, and are skipped entirely
                // if parsing failed earlier.
                view.setLayout(layout);

                view.setColors(titleColor, subtitleColor, dateTimeColor, nameColor, nameBackgroundColor, dividerColor);

                if(json.has("rooms"))
                    rooms = MeetingRoom.convertToArray(json.optJSONArray("rooms"));

                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }else if(json.has("bgcolor")){
                        view.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                    }
                }else if(json.has("bgcolor")){
                    view.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor" , "000000")));
                }

                if(json.has("fontsize")){
                    view.setFontSize(json.optInt("fontsize"));
                }

                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fileFont = json.optJSONObject("fontObject").optString("file", "");
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        if(fontName.matches("") && !TextUtils.isEmpty(fileFont)){
            String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
            File file = new File(filePath);
            if(file.exists()){

                Typeface typeface = Typeface.createFromFile(file);
                view.setFont(typeface);
            }
        }else if(!fontName.isEmpty()){
            view.setFont(fontName);
        }

        // current_date defaults to 0 and one_agenda_per_room to 1 when absent or unparsed.
        view.setRooms(rooms, currentDateForMeetingRoom, oneAgendaPerRoom);
        rootLayout.addView(view);

    }

    /**
     * Shows an RSS feed as scrolling text in a WebView: settings come from the timeline JSON, and
     * loadRssFeed fetches the feed asynchronously to fill the page.
     */
    private void showRssFeed(Timeline timeline){
        Log.i("TAG_DEBUG_RSSFEED", "CREATE RSS FEED SCROLLING");
        //parse text from json data
        String url = "";
        String fontName = "";
        String fileFont = "";
        String color = "";
        String speed = "";
        String direction = "";
        String style = "";
        int bgColor = Color.parseColor("");

        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                // url is required: getString throws without it, which skips every setting after it
                // and leaves the defaults.
                url = json.getString("url");
                if(json.has("color")){
                    color += json.getString("color");
                }

                if(json.has("transparent")){
                    if(json.optString("transparent").equals("transparent")){
                        bgColor = Color.TRANSPARENT;
                    }else if(json.has("bgcolor")){
                        bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                    }
                }else if(json.has("bgcolor")){
                    bgColor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                }

                if(json.has("speed"))
                    speed = json.getString("speed");

                if(json.has("direction"))
                    direction = json.getString("direction");

                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fileFont = json.optJSONObject("fontObject").optString("file", "");
                    }
                }

                if(json.has("style"))
                    style = json.getString("style");

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        WebView marqueeWebView = new WebView(context);
        marqueeWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));

        marqueeWebView.setBackgroundColor(bgColor);

        String fontFamily = fontName.isEmpty() ? fontName : fontName.substring(0, 1).toUpperCase() + fontName.substring(1);

        String styleStr = style.isEmpty() ? style : style.substring(0, 1).toUpperCase() + style.substring(1);

        String fontStyle;
        // The four listed families are always given Regular; for the rest the style is
        // capitalized, e.g. bold becomes Bold.
        if(fontFamily.toLowerCase().equals("chonburi") || fontFamily.toLowerCase().equals("pattaya") || fontFamily.toLowerCase().equals("itim") || fontFamily.toLowerCase().equals("sriracha")) {
            fontStyle = "Regular";
        }else{
            fontStyle = styleStr;
        }

        // The WebView is attached before the feed arrives, so the region shows its background
        // while loading.
        rootLayout.addView(marqueeWebView);

        loadRssFeed(marqueeWebView, url, color, speed, direction, fontName, style, fileFont, fontFamily, fontStyle);
    }

    /**
     * Registers a NewsFeedCallback holding this view, the WebView and all styling before execute
     * starts the fetch, so the parser's finish callback has what it needs to render the feed.
     */
    final void loadRssFeed(WebView marqueeWebView, String url, String color, String speed, String direction, String font, String style, String fileFont, String fontFamily, String fontStyle){
        Parser parser = new Parser();
        parser.onFinish(new NewsFeedCallback(this, marqueeWebView, url, color, speed, direction, font, style, fileFont, fontFamily, fontStyle));
        Log.i("TAG_DEBUG_RSSFEED", "URL: " + url);
        parser.execute(url);

    }

    /**
     * Builds a mixed playlist of videos, images and websites from the items array, grouping
     * consecutive videos into one MixedMediaVideo, and plays it in a MixedMediaSlider.
     */
    private void showMixedPlaylist(Timeline timeline){
        Log.i("TAG_DEBUG_VOL", "CREATE MIXED PLAYLIST MODULE");

        List<MixedMedia> mixedMediaValues = new ArrayList<>();
        List<String> sources = null;
        List<Integer> volumes = null;
        List<JSONObject> metadatas = null;

        int bgcolor = 0;
        boolean isMute = false;
        String videoCrop = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                JSONArray items = json.optJSONArray("items");

                // Items are processed in order, e.g. video A, video B, image C, website D, video E
                // become a video item with A and B, image C, website D, and a video item with E
                // from the final flush.
                for(int i = 0; i < items.length(); i++){
                    JSONObject item = items.optJSONObject(i);
                    // Items without a type are skipped; types other than video, image and website
                    // are ignored without flushing the video group.
                    if(!item.has("type"))
                        continue;

                    String type = item.optString("type");
                    if(type.equals("video")){
                        //consecutive videos are collected into one video item
                        if(sources == null)
                            sources = new ArrayList<>();

                        if(metadatas == null)
                            metadatas = new ArrayList<>();

                        if(volumes == null)
                            volumes = new ArrayList<>();

                        String videoUrl = item.optString("src");
                        Log.i("TAG_DEBUG_MIXED", "VIDEO URL: " + videoUrl);

                        File videoFile;
                        if(usbMode){
                            videoFile = new File(MyApplication.getInstance().getStoragePath() + File.separator + videoUrl);
                        }else{
                            videoFile = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, videoUrl));
                        }
                        Log.i("TAG_DEBUG_MIXED", "VIDEO SOURCE: " + videoFile.getAbsolutePath());
                        // Sources and volumes only grow for files present on disk; each video gets
                        // its own volume, default 100.
                        if(videoFile.exists()) {
                            sources.add(videoFile.getAbsolutePath());
                            volumes.add(item.optInt("volume", 100));
                        }

                        metadatas.add(item);
                    }else if(type.equals("image")){
                        //add last playlist video to list first
                        if(sources != null){
                            MixedMediaVideo mixedMediaVideo = new MixedMediaVideo();
                            mixedMediaVideo.setType(2);
                            mixedMediaVideo.setSources(sources);
                            mixedMediaVideo.setVolumes(volumes);
                            mixedMediaVideo.setMetadatas(metadatas);
                            mixedMediaValues.add(mixedMediaVideo);
                            sources = null;
                            volumes = null;
                            metadatas = null;
                        }

                        JSONObject configJson = null;
                        try {
                            // config is a JSON string inside the item, parsed separately; an
                            // invalid string gives null and the defaults below.
                            configJson = new JSONObject(item.optString("config", "{}"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        MixedMediaImage mixedMediaImage = new MixedMediaImage();
                        mixedMediaImage.setType(1);
                        // Slide time is the config's slideshow_duration, default 5.
                        mixedMediaImage.setImage_slide_time(configJson != null && configJson.has("slideshow_duration") ? configJson.optInt("slideshow_duration", 5) : 5);

                        String imgUrl = item.optString("src");
                        Log.i("TAG_DEBUG_MIXED", "IMAGE URL: " + imgUrl);
                        File imageFile;
                        if(usbMode){
                            imageFile = new File(MyApplication.getInstance().getStoragePath() + File.separator + imgUrl);
                        }else{
                            imageFile = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, imgUrl));
                        }
                        Log.i("TAG_DEBUG_MIXED", "IMAGE SOURCE: " + imageFile.getAbsolutePath());
                        // Without the file the image item is still added, with no source set.
                        if(imageFile.exists()){
                            mixedMediaImage.setSource(imageFile.getAbsolutePath());
                        }

                        mixedMediaImage.setMetadata(item);

                        mixedMediaValues.add(mixedMediaImage);
                    }else if(type.equals("website")){
                        //add last playlist video to list first
                        if(sources != null){
                            MixedMediaVideo mixedMediaVideo = new MixedMediaVideo();
                            mixedMediaVideo.setType(2);
                            mixedMediaVideo.setSources(sources);
                            mixedMediaVideo.setMetadatas(metadatas);
                            mixedMediaVideo.setVolumes(volumes);
                            mixedMediaValues.add(mixedMediaVideo);
                            sources = null;
                            metadatas = null;
                            volumes = null;
                        }

                        JSONObject configJson = null;
                        try {
                            configJson = new JSONObject(item.optString("config", "{}"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        MixedMediaWebsite mixedMediaWebsite = new MixedMediaWebsite();
                        mixedMediaWebsite.setType(3);
                        // Website time comes from the config's duration, default 5; the source is
                        // used as the page address as given, not mapped to a local file.
                        mixedMediaWebsite.setWebsite_time(configJson != null && configJson.has("duration") ? configJson.optInt("duration", 5) : 5);
                        mixedMediaWebsite.setSource(item.optString("src"));

                        mixedMediaWebsite.setMetadata(item);

                        mixedMediaValues.add(mixedMediaWebsite);
                    }
                }

                //add last playlist video to list
                if(sources != null){
                    // Flushes videos that came after the last image or website.
                    MixedMediaVideo mixedMediaVideo = new MixedMediaVideo();
                    mixedMediaVideo.setType(2);
                    mixedMediaVideo.setSources(sources);
                    mixedMediaVideo.setVolumes(volumes);
                    mixedMediaValues.add(mixedMediaVideo);
                }

                if(json.has("transparent")){
                    if(!json.optString("transparent").equals("transparent")){
                        if(json.has("bgcolor")){
                            if(!json.getString("bgcolor").equals(""))
                                bgcolor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                        }
                    }
                }else if(json.has("bgcolor")){
                    if(!json.getString("bgcolor").equals(""))
                        bgcolor = Color.parseColor("#" + json.optString("bgcolor" , "000000"));
                }


                if(json.has("is_mute")){
                    if(json.getBoolean("is_mute"))
                        isMute = json.getBoolean("is_mute");
                }

                if(json.has("crop")){
                    videoCrop = json.optString("crop", "stretch");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // bgcolor, mute and crop apply to the whole slider, not per item.
        MixedMediaSlider mixedMediaSlider = new MixedMediaSlider(context, bgcolor, (int) width, (int) height, mixedMediaValues, isMute, videoCrop);

        mixedMediaSlider.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(timelineClickListener != null)
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                }
                return true;
            }
        });

        rootLayout.addView(mixedMediaSlider);
    }

    /**
     * Shows a local PDF in a PdfPageView, auto-scrolling by the JSON duration; the view is added
     * even when the file is missing.
     */
    private void showPdf(Timeline timeline){
        PdfPageView pdfView = new PdfPageView(context, (int) width, (int) height);

        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());

                pdfView.setMetadata(json);

                // 0 when absent; passed to loadPdf as the auto-scroll interval.
                int autoScrollInterval = json.has("duration") ? json.optInt("duration", 0) : 0;

                if(json.has("src")){
                    File pdfFile = null;
                    if(usbMode){
                        pdfFile = new File(MyApplication.getInstance().getStoragePath() + File.separator + json.optString("src"));
                    }else{
                        pdfFile = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, json.optString("src")));
                    }
                    if(pdfFile.exists()){
                        Uri sourceUri = Uri.fromFile(pdfFile);

                        pdfView.loadPdf(sourceUri, autoScrollInterval);
                    }
                }

            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        rootLayout.addView(pdfView);

    }

    /**
     * Plays the images and videos found on USB volumes by getVideoFilesFromUSB, taking only the
     * mute flag from the timeline JSON.
     */
    private void showUsbVideos(Timeline timeline){

        List<MixedMedia> mixedMediaVideos = getVideoFilesFromUSB();

        boolean isMute = false;

        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("is_mute")){
                    if(json.getBoolean("is_mute"))
                        isMute = json.getBoolean("is_mute");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Background 0 and the crop value are fixed here rather than read from the JSON.
        MixedMediaSlider usbView = new MixedMediaSlider(context, 0, (int) width, (int) height, mixedMediaVideos, isMute, "");
        usbView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){

                    if(timelineClickListener != null)
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                }
                return true;
            }
        });
        rootLayout.addView(usbView);
    }

    /**
     * Shows plain or underlined text in a StyledTextView2 with color, shadow, background,
     * alignment, font and an optional blink or slide-in animation from the timeline JSON.
     */
    private void showTextView(Timeline timeline){
        StyledTextView2 view = new StyledTextView2(context, (int) width, (int) height);

        String colorStr = "";
        String bgcolorStr = "";
        String alignment = "";
        String animation = "";
        String fontName = "";
        String fontStyle = "";
        String underline = "";
        String text = "";
        String fileFont = "";
        if(timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
            try {
                JSONObject json = new JSONObject(timeline.getJsondata());
                if(json.has("color")){
                    colorStr = json.getString("color");
                    view.setTextColor(Color.parseColor("#" + colorStr));
                }

                // A shadow is applied only when text_shadow is 1; its color defaults to 00000000.
                if(json.has("text_shadow") && json.optInt("text_shadow", 0) == 1){
                    view.setShadowColor(json.optString("text_shadow_color", "00000000"));
                }

                if(json.has("bgalpha")){
                    if(json.optDouble("bgalpha") == 0){
                        view.setPadding(0, 0, 0, 0);
                    }
                    view.setBackgroundWithAlpha(json.optString("bgcolor", "000000"), (float) json.getDouble("bgalpha"));
                }else if(json.has("bgcolor")){
                    bgcolorStr = json.optString("bgcolor" , "000000");
                    view.setBackgroundColor(Color.parseColor("#" + bgcolorStr));
                }

                // Only the exact value underline turns underlining on.
                if(json.has("underline")){
                    if(json.getString("underline").equals("underline")){
                        underline = json.getString("underline");
                    }else{
                        underline = "";
                    }
                }else{
                    underline = "";
                }

                if(json.has("alignment")){
                    alignment = json.getString("alignment");
                    view.setAlignment(alignment);
                }

                if(json.has("animation")){
                    if(!json.getString("animation").equals("none"))
                        animation = json.getString("animation");
                }

                if(json.has("text")){
                    text = json.getString("text");
                }else{
                    text = "";
                }

                if(json.has("font")){
                    fontName = json.getString("font");
                    if(fontName.matches("") && json.has("fontObject")){
                        fileFont = json.optJSONObject("fontObject").optString("file", "");
                    }
                }else{
                    fontName = "";
                }

                if(json.has("textstyle")){
                    fontStyle = json.getString("textstyle");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            underline = "";
            text = "";
            fontName = "";
        }

        // A cached font file wins; otherwise applyFont needs both a font name and a textstyle.
        if(fontName.matches("") && !TextUtils.isEmpty(fileFont)){
            String filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, fileFont);
            File file = new File(filePath);
            if(file.exists()){

                Typeface typeface = Typeface.createFromFile(file);
                view.setFont(typeface);
            }
        }else if(!fontName.isEmpty() && !fontStyle.isEmpty()){
            view.applyFont(fontName, fontStyle);
        }

        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(timelineClickListener != null){
                        timelineClickListener.onTimelineClicked(block.getTimelines().get(currentIndex));
                    }
                }
                return true;
            }
        });

        rootLayout.addView(view);

        try {
            // Underlined text is URL-decoded, wrapped and parsed as HTML; other text is decoded
            // and set as plain text, so markup in it is shown literally.
            if(underline.equals("underline")){
                try {
                    view.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml("" + URLDecoder.decode(text, "UTF-8") + "", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml("" + URLDecoder.decode(text, "UTF-8") + ""));
                } catch (UnsupportedEncodingException e) {
                    view.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml("" + text + "", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml("" + text + ""));
                    e.printStackTrace();
                }

            }else{
                view.setText(URLDecoder.decode(text, "UTF-8"));
            }


            // Animations start only after the text was set in this try; the catch path below shows
            // the text without starting one.
            if(animation.equals("blink")){
                view.startBlink();
            }else if(animation.equals("slidein")){
                view.slideIn();
            }
        } catch (UnsupportedEncodingException e) {
            //show the text without decoding
            if(underline.equals("underline")){
                view.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml("" + text + "", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml("" + text + ""));
            }else{
                view.setText(text);
            }

            e.printStackTrace();
        }

    }

    /**
     * On detach: releases the older-API YouTube player, cancels the pending advance and drops the
     * handler, then tears down the content through removeAllViews.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(youTubePlayer != null){
            youTubePlayer.release();
            youTubePlayer = null;
        }

        if(handler != null){
            handler.removeCallbacks(advanceRunnable);
            handler = null;
        }

        this.removeAllViews();
    }

    /**
     * Releases resources held by each content view in rootLayout, matched by exact class except
     * WeatherWidget, which matches any subclass, then empties rootLayout. super.removeAllViews is
     * not called, so the inflated frame stays attached.
     */
    @Override
    public void removeAllViews() {
        // The loop only releases; the children are removed together after it, so indices stay
        // valid while iterating.
        for(int i = 0; i < rootLayout.getChildCount(); i++){
            // The image is replaced with a transparent color resource and the view is asked to
            // report how long it was shown.
            if(rootLayout.getChildAt(i).getClass() == AnimatedOverlayView.class){
                ((AnimatedOverlayView) rootLayout.getChildAt(i)).setImageResource(android.R.color.transparent);
                ((AnimatedOverlayView) rootLayout.getChildAt(i)).reportDisplayTime();
            }else if(rootLayout.getChildAt(i).getClass() == ColorBlockView.class){
                //nothing to release for the dynamic content image
            }else if(rootLayout.getChildAt(i).getClass() == MixedMediaSlider.class){
                ((MixedMediaSlider) rootLayout.getChildAt(i)).stop();
            }else if(rootLayout.getChildAt(i) instanceof WeatherWidget){
                ((WeatherWidget) rootLayout.getChildAt(i)).clearWeather();
            }else if(rootLayout.getChildAt(i).getClass() == DirectionSliderLayout.class){
                //report how long the current slide was shown
                long endTime = new Date().getTime();
                // Same report as the page-change listener, for the slide on screen at teardown,
                // e.g. shown from 10000 to 13400 ms gives a 3-second report.
                if(slideJsons != null && currentSlideIndex != -1 && slideJsons.size() > currentSlideIndex){
                    long durationInMillisecond = endTime - slideStartTime;
                    if(durationInMillisecond > 0 && MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1){
                        AdsDisplayReport report = new AdsDisplayReport(slideJsons.get(currentSlideIndex).optString("content_uuid"), slideJsons.get(currentSlideIndex).optString("content_name"), slideStartTime, endTime, Math.round(durationInMillisecond / 1000f));
                        AdsDisplayReport.insert(context, report);
                    }
                }

                ((SliderLayout) rootLayout.getChildAt(i)).removeAllViews();
                ((SliderLayout) rootLayout.getChildAt(i)).stopAutoCycle();
                ((SliderLayout) rootLayout.getChildAt(i)).removeAllSliders();
            }
            else if(rootLayout.getChildAt(i).getClass() == PlayerOverlayView.class){
                ((PlayerOverlayView) rootLayout.getChildAt(i)).release();
                ((PlayerOverlayView) rootLayout.getChildAt(i)).removeAllViews();
            }
            else if(rootLayout.getChildAt(i).getClass() == LoopVideoView.class){
                ((LoopVideoView) rootLayout.getChildAt(i)).release();
                ((LoopVideoView) rootLayout.getChildAt(i)).removeAllViews();
            }
            else if(rootLayout.getChildAt(i).getClass() == LegacyVideoView.class){
                ((LegacyVideoView) rootLayout.getChildAt(i)).release();
                ((LegacyVideoView) rootLayout.getChildAt(i)).removeAllViews();
            }
            else if(rootLayout.getChildAt(i).getClass() == PlayerView.class){
                ((PlayerView) rootLayout.getChildAt(i)).getPlayer().stop();
                ((PlayerView) rootLayout.getChildAt(i)).getPlayer().release();
                ((PlayerView) rootLayout.getChildAt(i)).removeAllViews();
            }else if(rootLayout.getChildAt(i).getClass() == VideoPlaylistView2.class){
                ((VideoPlaylistView2) rootLayout.getChildAt(i)).release();
                ((VideoPlaylistView2) rootLayout.getChildAt(i)).removeAllViews();
            }else if(rootLayout.getChildAt(i).getClass() == VideoPlaylistView.class){
                ((VideoPlaylistView) rootLayout.getChildAt(i)).release();
                ((VideoPlaylistView) rootLayout.getChildAt(i)).removeAllViews();
            }
            else if(rootLayout.getChildAt(i).getClass() == VideoPlayerView.class){
                ((VideoPlayerView) rootLayout.getChildAt(i)).stopPlayback();
                ((VideoPlayerView) rootLayout.getChildAt(i)).removeAllViews();
            }else if(rootLayout.getChildAt(i).getClass() == WebPageView.class){
                ((WebPageView) rootLayout.getChildAt(i)).reset();
            }else if(rootLayout.getChildAt(i).getClass() == WebView.class){
                // A plain WebView, from the clock, marquee fallback or RSS feed, is paused,
                // cleared, pointed at about:blank and destroyed, in that order.
                WebView myWebView = (WebView) rootLayout.getChildAt(i);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    myWebView.onPause();
                }

                myWebView.clearHistory();
                myWebView.clearCache(true);
                myWebView.loadUrl("about:blank");
                myWebView.removeAllViews();
                myWebView.destroy();
            }else if(rootLayout.getChildAt(i).getClass() == com.google.android.youtube.player.YouTubePlayerView.class){
                if(playerView != null){
                    playerView = null;
                }
            }else if(rootLayout.getChildAt(i).getClass() == FormSurveyView.class){
                FormSurveyView v = (FormSurveyView) rootLayout.getChildAt(i);
                if(v != null)
                    v.resetForm();
            }else if(rootLayout.getChildAt(i).getClass() == MeetingRoomAgendaView.class){
                MeetingRoomAgendaView v = (MeetingRoomAgendaView) rootLayout.getChildAt(i);
                if(v != null)
                    v.unregisterTimeReceiver();
            }else if(rootLayout.getChildAt(i).getClass() == DefaultChartView.class){
                DefaultChartView v = (DefaultChartView) rootLayout.getChildAt(i);
                if(v != null)
                    v.release();
            }else if(rootLayout.getChildAt(i).getClass() == RadarChartView.class){
                RadarChartView v = (RadarChartView) rootLayout.getChildAt(i);
                if(v != null)
                    v.release();
            }else if(rootLayout.getChildAt(i).getClass() == BubbleChartView.class){
                BubbleChartView v = (BubbleChartView) rootLayout.getChildAt(i);
                if(v != null)
                    v.release();
            }else if(rootLayout.getChildAt(i).getClass() == ScatterChartView.class){
                ScatterChartView v = (ScatterChartView) rootLayout.getChildAt(i);
                if(v != null)
                    v.release();
            }else if(rootLayout.getChildAt(i).getClass() == BarChartView.class){
                BarChartView v = (BarChartView) rootLayout.getChildAt(i);
                if(v != null)
                    v.release();
            }else if(rootLayout.getChildAt(i).getClass() == LineChartView.class){
                LineChartView v = (LineChartView) rootLayout.getChildAt(i);
                if(v != null)
                    v.release();
            }else if(rootLayout.getChildAt(i).getClass() == CountdownView.class){
                CountdownView v = (CountdownView) rootLayout.getChildAt(i);
                if(v != null)
                    v.stop();
            }
        }
        rootLayout.removeAllViews();
    }

    /**
     * Returns a frame of the current video content for mixed playlist, video program and video
     * timelines, or null for other features or an empty region. In portrait campaigns where
     * getRegularPortrait is 0 the frame is rotated by 270 degrees, e.g. 1920 by 1080 becomes 1080
     * by 1920, and the unrotated bitmap is recycled.
     */
    public Bitmap getBitmapScreenshotForVideoFeature(){
        Timeline timeline = block.getTimelines().get(currentIndex);
        if(timeline.getFeature() == Timeline.FEATURE_MIXED_PLAYLIST){
            if(rootLayout.getChildCount() > 0){
                // Child 0 is expected to be the MixedMediaSlider; content type 2 means a video
                // item is showing, and any other type gives null.
                MixedMediaSlider videoItemView = (MixedMediaSlider)rootLayout.getChildAt(0);
                if(videoItemView.getShowingContentType() == 2){
                    Bitmap originalBitmap = videoItemView.getVideoScreenshot();
                    if(originalBitmap != null && MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT
                            && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){

                        Matrix matrix = new Matrix();
                        int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                        matrix.postRotate(270);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                        originalBitmap.recycle();
                        originalBitmap = rotatedBitmap;
                    }

                    return originalBitmap;
                }

                return null;
            }

            return null;
        }else if(timeline.getFeature() == Timeline.FEATURE_VIDEO_PROGRAM){
            if(rootLayout.getChildCount() > 0){
                // Video programs use the screenshot of the playlist view that was built; a child
                // that is not VideoPlaylistView2 is cast to VideoPlaylistView.
                if(rootLayout.getChildAt(0).getClass() == VideoPlaylistView2.class){
                    Bitmap originalBitmap = ((VideoPlaylistView2)rootLayout.getChildAt(0)).getScreenshot();

                    if(MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){
                        Matrix matrix = new Matrix();
                        int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                        matrix.postRotate(270);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                        originalBitmap.recycle();
                        originalBitmap = rotatedBitmap;
                    }
                    return originalBitmap;
                }else{
                    Bitmap originalBitmap = ((VideoPlaylistView)rootLayout.getChildAt(0)).getScreenshot();
                    if(MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){

                        Matrix matrix = new Matrix();
                        int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                        matrix.postRotate(270);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                        originalBitmap.recycle();
                        originalBitmap = rotatedBitmap;
                    }
                    return originalBitmap;
                }
            }
            return null;
        }else if(timeline.getFeature() == Timeline.FEATURE_VIDEO){
            if(rootLayout.getChildCount() > 0){
                // Single videos: LoopVideoView and LegacyVideoView supply their own screenshots;
                // playlist views, PlayerOverlayView and VideoPlayerView are handled in the
                // branches below.
                if(rootLayout.getChildAt(0) instanceof LoopVideoView){
                    Bitmap originalBitmap = ((LoopVideoView)rootLayout.getChildAt(0)).getScreenshot();

                    if(MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){

                        Matrix matrix = new Matrix();
                        int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                        matrix.postRotate(270);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                        originalBitmap.recycle();
                        originalBitmap = rotatedBitmap;
                    }

                    return originalBitmap;
                }else if(rootLayout.getChildAt(0) instanceof LegacyVideoView){
                    Bitmap originalBitmap = ((LegacyVideoView)rootLayout.getChildAt(0)).getScreenshot();

                    if(MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){

                        Matrix matrix = new Matrix();
                        int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                        matrix.postRotate(270);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                        originalBitmap.recycle();
                        originalBitmap = rotatedBitmap;
                    }

                    return originalBitmap;
                }else{
                    if(rootLayout.getChildAt(0).getClass() == VideoPlaylistView2.class){
                        Bitmap originalBitmap = ((VideoPlaylistView2)rootLayout.getChildAt(0)).getScreenshot();

                        if(MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){

                            Matrix matrix = new Matrix();
                            int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                            matrix.postRotate(270);

                            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                            originalBitmap.recycle();
                            originalBitmap = rotatedBitmap;
                        }
                        return originalBitmap;
                    }else if(rootLayout.getChildAt(0).getClass() == VideoPlaylistView.class){
                        Bitmap originalBitmap = ((VideoPlaylistView)rootLayout.getChildAt(0)).getScreenshot();

                        if(MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){

                            Matrix matrix = new Matrix();
                            int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                            matrix.postRotate(270);

                            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                            originalBitmap.recycle();
                            originalBitmap = rotatedBitmap;
                        }

                        return originalBitmap;
                    }else if(rootLayout.getChildAt(0) instanceof PlayerOverlayView){
                        // Drawing-cache fallback: the returned bitmap belongs to the view's
                        // drawing cache, which the view manages itself.
                        rootLayout.getChildAt(0).setDrawingCacheEnabled(true);
                        rootLayout.getChildAt(0).buildDrawingCache();
                        return rootLayout.getChildAt(0).getDrawingCache();
                    }else if(rootLayout.getChildAt(0) instanceof VideoPlayerView){
                        // captureFrame may return null, in which case the drawing cache is used
                        // instead.
                        Bitmap bitmap = ((VideoPlayerView) rootLayout.getChildAt(0)).captureFrame();
                        if(bitmap != null){
                            Log.i("TAG_DEBUG_CAPTURE", "BITMAP NOT NULL");
                            if(MyApplication.getInstance().getCurrentCampaign() != null && MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer().getRegularPortrait() == 0){

                                Matrix matrix = new Matrix();
                                int rotationAngle = MyApplication.getInstance().getPlayer().getPortraitRotationAngle();
                                matrix.postRotate(270);

                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                bitmap.recycle();
                                bitmap = rotatedBitmap;
                            }

                            return bitmap;
                        }else{
                            Log.i("TAG_DEBUG_CAPTURE", "BITMAP IS NULL");
                            rootLayout.getChildAt(0).setDrawingCacheEnabled(true);
                            rootLayout.getChildAt(0).buildDrawingCache();
                            return rootLayout.getChildAt(0).getDrawingCache();
                        }

                    }else{
                        rootLayout.getChildAt(0).setDrawingCacheEnabled(true);
                        rootLayout.getChildAt(0).buildDrawingCache();
                        return rootLayout.getChildAt(0).getDrawingCache();
                    }
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Returns the left offset passed to the constructor.
     */
    public float getLeftPosition() {
        return leftPosition;
    }

    /**
     * Returns the top offset passed to the constructor.
     */
    public float getTopPosition() {
        return topPosition;
    }
}
