/*
 * Shows an ExoPlayer PlayerView that fills its parent and plays one or more URIs in order,
 * starting as soon as the view is built. Both full constructors set an optional hex background,
 * store the source list and call initPlayer. initPlayer builds the player, attaches it to the
 * view, queues one media item per source, then prepares and plays. release() frees the player,
 * after which setVideoScale only changes the view's resize mode.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

public class    PlayerOverlayView extends LinearLayout {

    private PlayerView playerView ;
    private SimpleExoPlayer player;

    private Context context;

    private List<String> sources;

    /**
     * Defaults the background to "000000", which becomes #000000, black.
     */
    public PlayerOverlayView(Context context, int viewWidth, int viewHeight, String source, boolean isLoop) {
        this(context, "000000", viewWidth, viewHeight, source, isLoop);
    }

    public PlayerOverlayView(Context context, String bgColor, int viewWidth, int viewHeight, String source, boolean isLoop) {
        super(context);

        this.context = context;

        setGravity(Gravity.CENTER_VERTICAL);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a string of exactly six characters is applied, prefixed with #. Color.parseColor
        // throws IllegalArgumentException if those characters are not hex. Null and other lengths
        // keep the default background.
        if (bgColor != null && bgColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + bgColor));
        }

        // The single source is wrapped in a new one-item list so initPlayer treats both
        // constructors alike.
        sources = new ArrayList<>();
        sources.add(source);

        initPlayer();

        setGravity(Gravity.CENTER);
    }

    public PlayerOverlayView(Context context, String bgColor, int viewWidth, int viewHeight, List<String> sources, boolean isLoop) {
        super(context);

        this.context = context;

        setGravity(Gravity.CENTER_VERTICAL);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (bgColor != null && bgColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + bgColor));
        }

        // The caller's list reference is stored as is and read at once by initPlayer, where a null
        // list throws.
        this.sources = sources;

        initPlayer();

        setGravity(Gravity.CENTER);
    }

    private void initPlayer() {

        playerView = new PlayerView(context);
        playerView.requestFocus();

        playerView.hideController();

        player = new SimpleExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
        addView(playerView);

        MediaSource[] mediaSource = new MediaSource[sources.size()];

        for (int i = 0; i < sources.size(); i++) {
            // Items are appended in list order, and the player moves through them one after
            // another.
            player.addMediaItem(MediaItem.fromUri(sources.get(i)));
        }

        // prepare() starts loading the first item, and play() lets playback begin as soon as it is
        // ready.
        player.prepare();
        player.play();
    }



    /**
     * The null check makes every later call a no-op.
     */
    public void release() {
        if ( player != null) {
            player.release();
            player = null;
        }
    }



    /**
     * The resize mode is applied to the view even after release(), but the player's scaling mode
     * only while the player exists.
     */
    public void setVideoScale(float viewWidth, float viewHeight, String position) {

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        if ( player != null) {
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
    }

    public Bitmap getScreenshot() {
        return null;
    }

}
