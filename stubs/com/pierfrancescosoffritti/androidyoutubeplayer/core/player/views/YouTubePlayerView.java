/*
 * A plain FrameLayout here, so a wrap_content height is not set to 16:9 of the width as the
 * library's view sets it.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-youtube-player 10.x YouTubePlayerView (not served): a WebView with the
 * YouTube IFrame player (no controls). The page calls onPageReady / onPageStateChange through a
 * JavaScript bridge, and these hand the ready and state events to the added listeners; the
 * player they get drives the page with the IFrame API.
 */
public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {

    private static final String PAGE = "<html><body style='margin:0;background:#000'><div id='p'></div>"
            + "<script src='https://www.youtube.com/iframe_api'></script><script>var player;"
            + "function onYouTubeIframeAPIReady(){player=new YT.Player('p',{width:'100%',height:'100%',"
            + "playerVars:{controls:0,rel:0,iv_load_policy:3},events:{onReady:function(){Bridge.onPageReady()},"
            + "onStateChange:function(e){Bridge.onPageStateChange(e.data,player.getVideoData().video_id)}}})}"
            + "</script></body></html>";

    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();
    private final PlayerUiController uiController = new PlayerUiController() { };
    private String videoId;

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String id, float startSeconds) {
            run("player.loadVideoById('" + id + "'," + startSeconds + ")");
        }

        @Override
        public void seekTo(float seconds) {
            run("player.seekTo(" + seconds + ",true)");
        }

        @Override
        public void play() {
            run("player.playVideo()");
        }
    };

    public YouTubePlayerView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(this, "Bridge");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.loadDataWithBaseURL("https://www.youtube.com", PAGE, "text/html", "utf-8", null);
    }

    public PlayerUiController getPlayerUiController() {
        return uiController;
    }

    public boolean addYouTubePlayerListener(AbstractYouTubePlayerListener listener) {
        return listeners.add(listener);
    }

    @JavascriptInterface
    public void onPageReady() {
        handler.post(() -> {
            for (AbstractYouTubePlayerListener l : new ArrayList<>(listeners)) l.onReady(player);
        });
    }

    /** IFrame API state codes: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued. */
    @JavascriptInterface
    public void onPageStateChange(int code, String id) {
        PlayerState state = code == -1 ? PlayerState.UNSTARTED : code == 0 ? PlayerState.ENDED
                : code == 1 ? PlayerState.PLAYING : code == 2 ? PlayerState.PAUSED
                : code == 3 ? PlayerState.BUFFERING : code == 5 ? PlayerState.VIDEO_CUED : PlayerState.UNKNOWN;
        handler.post(() -> {
            List<AbstractYouTubePlayerListener> all = new ArrayList<>(listeners);
            if (id != null && !id.isEmpty() && !id.equals(videoId)) {
                videoId = id;
                for (AbstractYouTubePlayerListener l : all) l.onVideoId(player, id);
            }
            for (AbstractYouTubePlayerListener l : all) l.onStateChange(player, state);
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        webView.destroy();
    }

    private void run(String script) {
        webView.evaluateJavascript(script, null);
    }
}
