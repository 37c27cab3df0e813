package com.ramazeta.fbvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Stand-in for FacebookPlayer of fb-android-videoplayer (com.ramazeta.library, not served): a
 * WebView that loads the video link in Facebook's embedded video player page with the options
 * set. It reports no player events to its listener.
 */
public class FacebookPlayer extends WebView {

    public interface FacebookListener {
        void onError();

        void onFinishBuffering();

        void onFinishPlaying();

        void onPaused();

        void onStartBuffer();

        void onStartPlaying();
    }

    private boolean autoPlay;
    private boolean showCaptions;
    private boolean showText;

    public FacebookPlayer(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowCaptions(boolean showCaptions) {
        this.showCaptions = showCaptions;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public void initialize(String appId, String videoUrl, FacebookListener listener) {
        loadUrl("https://www.facebook.com/plugins/video.php?href=" + Uri.encode(videoUrl) + "&autoplay=" + autoPlay
                + "&show_captions=" + showCaptions + "&show_text=" + showText + (appId.isEmpty() ? "" : "&appId=" + appId));
    }
}
