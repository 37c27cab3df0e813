/*
 * Plays a list of video paths one after another through one MediaPlayer drawn on a TextureView,
 * scaling each clip with a matrix chosen by scaleMode. It writes a display report per clip when
 * metadata is set and reports are enabled. Loading starts in onSurfaceTextureAvailable or play():
 * playCurrent resets the player and calls prepareAsync, and onPrepared starts the clip. Each
 * natural end and most playback errors go through playNext, which reports the clip, moves
 * currentIndex on (wrapping, or calling the listener at the end) and calls playCurrent again. A
 * watchdog runnable posted once a second counts stalled positions and calls restartDevice after 30
 * in a row; release() and onSurfaceTextureDestroyed cancel it and free the player.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.branotec.activity.SplashScreenActivity;
import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Plays a list of videos one after another on a TextureView,
 * with per-video volume, scaling and display reports.
 */

public class VideoPlaylistView2 extends LinearLayout implements
        TextureView.SurfaceTextureListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Called by playNext when the last clip ends. When a listener is set, playback stops at the
     * end instead of wrapping back to the first clip.
     */
    public interface PlaylistListener {
        void onPlaylistEnded();
    }

    /**
     * The Handler the watchdog was last posted on; null means no watchdog run is pending, and
     * every cancel goes through this field.
     */
    private Handler handler;
    private Runnable hangWatchdog;

    /**
     * videoPaths, volumes and metadata are read in parallel by currentIndex. Volumes are
     * percentages, and metadata supplies content_uuid and content_name for reports. Shorter volume
     * or metadata lists leave later clips without a volume change or a report.
     */
    private List<String> videoPaths;
    private List<Integer> volumes;
    private List<JSONObject> metadata;

    /**
     * Failures since the last successful prepare; onPrepared clears it, and reaching 5 either
     * sends the app to SplashScreenActivity or stops skipping.
     */
    private int errorCount;

    private MediaPlayer mediaPlayer;
    private Context context;
    private TextureView textureView;
    private PlaylistListener playlistListener;
    /**
     * View size in pixels as given to the constructor; applyVideoTransform computes every matrix
     * from these values, not from the laid-out size.
     */
    private int viewWidth, viewHeight;

    private boolean muted = false;

    /**
     * "stretch", "fit" or a crop anchor, passed to applyVideoTransform for each clip.
     */
    private String scaleMode;

    private int stallCount;
    /**
     * -1 means no position has been read yet, so the first watchdog check of a clip never counts
     * as a stall.
     */
    private int lastPosition = -1;
    /**
     * Index of the clip being played, or -1 before any non-empty list is set.
     */
    private int currentIndex = -1;
    /**
     * Wall-clock start of the current clip in milliseconds; -1 means there is no open clip to
     * report.
     */
    private long clipStartTime = -1;

    /**
     * Cancels the run pending on the previous handler, then posts the watchdog 1000 ms ahead on a
     * new Handler. The watchdog calls this at the end of each run, which gives one check per
     * second.
     */
    private void scheduleWatchdog() {
        if ( handler != null) {
            handler.removeCallbacks(hangWatchdog);
            handler = null;
        }

        handler = new Handler();
        handler.postDelayed(hangWatchdog, 1000);
    }

    public VideoPlaylistView2(Context context, int viewWidth, int viewHeight, List<String> videoPaths) {
        this(context, "000000", viewWidth, viewHeight, videoPaths);
    }

    public VideoPlaylistView2(Context context, int viewWidth, int viewHeight, List<String> videoPaths, List<Integer> volumes, boolean isMute, String scaleMode) {
        this(context, "000000", viewWidth, viewHeight, videoPaths, volumes, isMute, scaleMode);
    }

    public VideoPlaylistView2(Context context, int viewWidth, int viewHeight, List<String> videoPaths, boolean isMute, String scaleMode) {
        this(context, "000000", viewWidth, viewHeight, videoPaths, isMute, scaleMode);
    }

    public VideoPlaylistView2(Context context, String bgColor, int viewWidth, int viewHeight, List<String> videoPaths) {
        // Chains to the main constructor with isMute false, then scaleMode "stretch", then volumes
        // null.
        this(context, bgColor, viewWidth, viewHeight, videoPaths, false);
    }

    public VideoPlaylistView2(Context context, String bgColor, int viewWidth, int viewHeight, List<String> videoPaths, List<Integer> volumes, boolean isMute, String scaleMode) {
        super(context);

        this.context = context;

        // restarts the device when the playback position stays the same for 30 checks
        hangWatchdog = new Runnable() {
            @Override
            public void run() {

                // Only counts while playing. stallCount grows each second the position equals the
                // last reading and is reset when it moves on (and in playNext), so the 30 are
                // consecutive.
                if ( mediaPlayer != null && mediaPlayer.isPlaying()) {
                    Log.i("TAG_DEBUG_HANG", "CURRENT VIDEO POSITION: " + mediaPlayer.getCurrentPosition() + ", " + mediaPlayer.getDuration());
                    if ( lastPosition == mediaPlayer.getCurrentPosition()){
                        stallCount += 1;
                        Log.i("TAG_DEBUG_HANG", "YOU GOT THE PROBLEM AT: " + stallCount);

                        // Thirty equal readings one second apart mean about 30 s without progress.
                        // Returning here skips scheduleWatchdog, so the watchdog stops after
                        // calling restartDevice.
                        if (stallCount == 30) {
                            Log.i("TAG_DEBUG_HANG", "RESTART DEVICE!");
                            MyApplication.getInstance().restartDevice(VideoPlaylistView2.this.context);

                            return;
                        }
                    } else {
                        stallCount = 0;
                    }

                    lastPosition = mediaPlayer.getCurrentPosition();
                }

                // Rescheduled even when nothing is playing, so checks go on through preparing and
                // between clips until a cancel removes them.
                scheduleWatchdog();
            }
        };

        // Started before any clip plays; it counts nothing until the player is playing.
        scheduleWatchdog();

        this.scaleMode = scaleMode;

        setGravity(Gravity.CENTER_VERTICAL);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (bgColor != null && bgColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + bgColor));
        }

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        this.videoPaths = videoPaths;
        this.volumes = volumes;

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Info events are only logged, and returning false marks them as not handled.
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i("TAG_DEBUG_HANG", "ON INFO: WHAT: " + what + ", EXTRA: " + extra);
                return false;
            }
        });

        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                Log.i("TAG_DEBUG_HANG", "ON TIMED TEXT: " + text.getText());
            }
        });

        mediaPlayer.setOnCompletionListener(this);

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Log.i("TAG_DEBUG_HANG", "ON ERROR AT WHAT: " + what + ", EXTRA: " + extra);

                // A died media server is neither counted nor skipped; restartDevice is called at
                // once.
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    MyApplication.getInstance().restartDevice(VideoPlaylistView2.this.context);

                    return true;
                }

                // For example, four failures in a row each skip to the next clip, and the fifth
                // starts SplashScreenActivity as a new task with CLEAR_TOP and finishes the
                // context. That context must be an Activity for the cast.
                errorCount += 1;
                if ( errorCount >= 5) {
                    Intent intent = new Intent(VideoPlaylistView2.this.context, SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    VideoPlaylistView2.this.context.startActivity(intent);
                    ((Activity) VideoPlaylistView2.this.context).finish();
                } else {
                    playNext();
                }
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion, and playNext runs once per error.
                return true;
            }
        });

        textureView = new TextureView(getContext());
        textureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Playback begins in onSurfaceTextureAvailable, which hands the player this view's surface
        // and calls playCurrent.
        textureView.setSurfaceTextureListener(this);

        this.muted = isMute;
        if (this.muted) {
            // Muting also makes playCurrent skip per-clip volumes, so every clip stays silent.
            mediaPlayer.setVolume(0, 0);
        }

        setGravity(Gravity.CENTER);

        // The first clip's report time starts here, at construction, not when its playback starts.
        if ( this.videoPaths != null && this.videoPaths.size() > 0) {
            currentIndex = 0;
            clipStartTime = new Date().getTime();
        }

        addView(textureView);
    }

    public VideoPlaylistView2(Context context, String bgColor, int viewWidth, int viewHeight, List<String> videoPaths, boolean isMute) {
        this(context, bgColor, viewWidth, viewHeight, videoPaths, isMute, "stretch");
    }

    public VideoPlaylistView2(Context context, String bgColor, int viewWidth, int viewHeight, List<String> videoPaths, boolean isMute, String scaleMode){
        this(context, bgColor, viewWidth, viewHeight, videoPaths, null, isMute, scaleMode);
    }


    /**
     * Reports the finished video and moves on to the next one.
     */
    private void playNext() {

        // Per-clip counters start fresh for every clip. The error count is cleared only by a
        // successful prepare, so clips failing one after another add up.
        lastPosition = -1;
        stallCount = 0;

        Log.i("TAG_DEBUG_MIXED", "COMPLETED VIDEO");

        // For example, a clip started at 10000 and ended at 25400 gives 15400 ms, reported as
        // Math.round(15.4f) = 15 seconds.
        long endTime = new Date().getTime();
        // A report needs both an open clip and a metadata entry at currentIndex. Without one,
        // clipStartTime stays set and is overwritten below.
        if ( clipStartTime > -1) {
            if ( metadata != null && metadata.size() > currentIndex) {

                long durationMillis = endTime - clipStartTime;

                if ( durationMillis > 0) {
                    // record report
                    if ( MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1) {
                        AdsDisplayReport report = new AdsDisplayReport(
                                this.metadata.get(currentIndex).optString("content_uuid"),
                                this.metadata.get(currentIndex).optString("content_name"),
                                clipStartTime,
                                endTime,
                                Math.round(durationMillis / 1000f)
                        );

                        AdsDisplayReport.insert(context, report);
                    }
                }
                // Closing the clip keeps release() from reporting it again after the listener has
                // stopped playback.
                clipStartTime = -1;
            }
        }

        /**
         * At the end of the list, the listener is notified; without one, playback starts over.
         */
        if ( videoPaths != null && currentIndex + 1 >= videoPaths.size()) {
            // For example, with 3 clips and currentIndex 2, 2 + 1 >= 3 ends the list. With a
            // listener, currentIndex stays on the last clip and nothing else is loaded.
            if ( playlistListener != null) {
                playlistListener.onPlaylistEnded();

                if ( mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                return;
            }

            // Without a listener, the list wraps to clip 0 with a new start time.
            currentIndex = 0;
            clipStartTime = new Date().getTime();
        } else {
            currentIndex += 1;
            clipStartTime = new Date().getTime();
        }

        Log.i("TAG_DEBUG_VIDEOPROGRAM", "CURRENT VIDEO PLAYING: " + currentIndex);

        playCurrent();
    }

    private void playCurrent() {

        // For a null or empty list nothing is loaded, and currentIndex keeps its value.
        if (videoPaths == null || videoPaths.size() <= 0) {
            return;
        }

        try {
            Log.i("TAG_DEBUG_VIDEOPROGRAM", "URL: " + videoPaths.get(currentIndex));

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // On hisilicon devices loading is deferred 500 ms on a new Handler; elsewhere it runs
            // at once.
            if (!Build.MANUFACTURER.toLowerCase().equals("hisilicon")) {

                // reset() returns the player to idle from any state, as setDataSource requires.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(videoPaths.get(currentIndex));

                if ( volumes != null && !muted) {
                    if ( volumes.size() > currentIndex) {
                        // For example, a volume of 80 gives 0.8 for both channels. The float cast
                        // keeps 80 / 100 from being integer division, which would give 0.
                        float multiplier = (float)volumes.get(currentIndex) / 100;
                        mediaPlayer.setVolume(multiplier, multiplier);
                    }
                }

                // The matrix for the new clip is set before preparing, from the file's own width
                // and height.
                loadVideoMetadata(videoPaths.get(currentIndex));

                // The watchdog is cancelled while preparing and posted again by onPrepared, so a
                // clip that never prepares is not watched.
                if ( handler != null) {
                    handler.removeCallbacks(hangWatchdog);
                    handler = null;
                }
                // Ends in onPrepared on success, or in the error listener on failure.
                mediaPlayer.prepareAsync();
            } else {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // Same steps as the branch above, run after the delay.
                            if ( handler != null) {
                                handler.removeCallbacks(hangWatchdog);
                                handler = null;
                            }

                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(videoPaths.get(currentIndex));

                            if (volumes != null && !muted) {
                                if ( volumes.size() > currentIndex) {
                                    float multiplier = (float)volumes.get(currentIndex) / 100;
                                    mediaPlayer.setVolume(multiplier, multiplier);
                                }
                            }

                            loadVideoMetadata(videoPaths.get(currentIndex));
                            mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A path that cannot be loaded is deleted and the app restarts at
                            // SplashScreenActivity. If no such file exists, the next clip is
                            // played, as after a playback error, up to five failures in a row.
                            File file = new File(videoPaths.get(currentIndex));

                            if (file.exists()) {
                                file.delete();

                                Intent intent = new Intent(context, SplashScreenActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            } else if (++errorCount < 5) {
                                playNext();
                            }
                        }
                    }
                }, 500);

            }

        } catch (IOException e) {
            if (e.getLocalizedMessage().contains("setDataSource failed")) {
            }

            e.printStackTrace();

            // Handled as in the deferred branch's catch. ++errorCount increments before comparing,
            // so with errorCount at 4 this makes 5: nothing more is played and no restart starts.
            // Only onPrepared clears the count.
            File file = new File(videoPaths.get(currentIndex));

            if (file.exists()) {
                file.delete();

                Intent intent = new Intent(context, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                ((Activity) context).finish();
            } else if (++errorCount < 5) {
                // no such file: on to the next clip, as after a playback error
                playNext();
            }

        }

    }

    public void release() {

        Log.i("TAG_DEBUG_HANG", "DESTROY MEDIA PLAYER");

        // Cancelled first so the watchdog stops reading a player that is about to be freed.
        if ( handler != null) {
            handler.removeCallbacks(hangWatchdog);
            handler = null;
        }

        // Same report as in playNext, for the clip still on screen. Here clipStartTime is cleared
        // only when the duration is positive.
        if ( clipStartTime > -1) {
            if (metadata != null && metadata.size() > currentIndex) {

                long endTime = new Date().getTime();

                long durationMillis = endTime - clipStartTime;

                if ( durationMillis > 0) {
                    // record report
                    if ( MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1) {
                        AdsDisplayReport report = new AdsDisplayReport(
                                this.metadata.get(currentIndex).optString("content_uuid"),
                                this.metadata.get(currentIndex).optString("content_name"),
                                clipStartTime,
                                endTime,
                                Math.round(durationMillis / 1000f)
                        );

                        AdsDisplayReport.insert(context, report);
                    }
                    clipStartTime = -1;
                }
            }
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // The surface is detached and playback stopped only while playing; release() frees
                // the player in any state.
                mediaPlayer.setSurface(null);
                mediaPlayer.stop();
            }
            mediaPlayer.release();

        }
        // The null field makes the watchdog and a later onSurfaceTextureDestroyed skip the player.
        this.mediaPlayer = null;

        textureView.lockCanvas();
        
    }

    public void applyVideoTransform(float videoWidth, float videoHeight, String position) {

        // Calculate the new matrix

        if (videoWidth == 0 || videoHeight == 0 || Double.isNaN(videoWidth) || Double.isNaN(videoHeight)) {
            // Zero or NaN sizes leave the current transform unchanged.
            return;
        }

        // For stretch no matrix is set. With no transform set, TextureView draws the video over
        // the whole view, stretched.
        if (position.equals("stretch")) {
            return;
        }

        Matrix matrix = null;
        // TextureView first stretches the video over the full view, so the matrix scales it back
        // to the video's ratio. For example, a 1080x1920 video in a 1920x1080 view has ratio
        // 0.5625, below 1.778. That gives calcHeight 1080 and calcWidth 607.5, scaled about 0.316
        // in x and 1 in y around the center, with bars left and right.
        if (position.equals("fit")) {

            // The cast keeps viewWidth / viewHeight from being integer division.
            float viewRatio = (float) viewWidth / viewHeight;
            float videoRatio = videoWidth / videoHeight;

            float calcWidth, calcHeight;
            if ( videoRatio > viewRatio) {
                calcWidth = viewWidth;
                calcHeight = calcWidth / videoRatio;
            } else {
                calcHeight = viewHeight;
                calcWidth = calcHeight * videoRatio;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO WIDTH: " + videoWidth + ", HEIGHT: " + videoHeight);
            Log.i("TAG_DEBUG_VIDEO", "VIEW RATIO: " + viewRatio + ", VIDEO RATIO: " + videoRatio + ", WIDTH FIT TO VIEW: " + calcWidth + ", HEIGHT: " + calcHeight);
            Log.i("TAG_DEBUG_VIDEO", "SCALE X: " + (viewWidth / calcWidth) + ", Y: " + (viewHeight / calcHeight));

            matrix = new Matrix();
            matrix.setScale(calcWidth / viewWidth, calcHeight / viewHeight, viewWidth / 2f, viewHeight / 2f);

        } else { // crop


            // fitWidth is the view width and fitHeight the height the video has at that width, so
            // the result turns on fitHeight against viewHeight. A wider video gets scaleX above 1,
            // a taller one scaleY above 1, and equal ratios keep both at 1.
            float fitWidth = viewWidth;
            float fitHeight;

            fitHeight = fitWidth / (videoWidth / videoHeight);

            float scaleX = 1f;
            float scaleY = 1f;

            if ( fitWidth > viewWidth && fitHeight > viewHeight) {

                scaleX = fitWidth / viewWidth;
                scaleY = fitHeight / viewHeight;

            } else if ( fitWidth < viewWidth && fitHeight < viewHeight) {

                scaleX = viewHeight / fitHeight;
                scaleY = viewWidth / fitWidth;
            } else if ( viewWidth > fitWidth ){

                scaleY = viewWidth / fitWidth / (viewHeight / fitHeight);

            } else if ( viewHeight > fitHeight ) {

                // Wide video case, e.g. a 3840x1080 video in a 1920x1080 view: fitHeight 540, so
                // scaleX = 2. The width overflows and is clipped.
                scaleX = viewHeight / fitHeight / (viewWidth / fitWidth);
            } else if ( viewHeight < fitHeight ) {

                // Tall video case, e.g. a 1080x1080 video in a 1920x1080 view: fitHeight 1920, so
                // scaleY is about 1.778. The height overflows and is clipped.
                scaleY = fitHeight / viewHeight;
            } else {

                if ( viewWidth < fitWidth ) {
                    scaleX = fitWidth / viewWidth;
                }
            }

            // Any position not in the list below, other than stretch and fit, crops around the
            // center.
            String crop = "center"; //  "topleft", "topright", "bottomright", "bottomleft", "center"
            Log.i("TAG_DEBUG_VIDEO", "CROP : " + position);

            if ( position.equals("center") || position.equals("topleft") || position.equals("topright") || position.equals("bottomleft") || position.equals("bottomright")) {
                crop = position;
            }

            Log.i("TAG_DEBUG_VIDEO", "CROP : " + crop);

            // The pivot is the point the scale keeps fixed, so topleft keeps the video's top-left
            // corner in place and clips the overflow on the right or bottom. Odd sizes round the
            // center down, e.g. 1081 / 2 = 540.
            int pivotX = viewWidth / 2, pivotY = viewHeight / 2;

            if ( crop.equals("topleft")) {
                pivotX = 0;
                pivotY = 0;
            } else if ( crop.equals("topright")) {
                pivotX = viewWidth;
                pivotY = 0;
            } else if ( crop.equals("bottomleft")) {
                pivotX = 0;
                pivotY = viewHeight;
            } else if ( crop.equals("bottomright")) {
                pivotX = viewWidth;
                pivotY = viewHeight;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO WIDTH: " + videoWidth + ", HEIGHT: " + videoHeight + ", SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: " + pivotX + ", Y: " + pivotY);
            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO FIT WIDTH: " + fitWidth + ", HEIGHT: " + fitHeight + ", SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: " + pivotX + ", Y: " + pivotY);

            matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, pivotX, pivotY);
        }

        // Replaces any earlier transform on the view.
        textureView.setTransform(matrix);

    }

    public void play(List<String> videoPaths, PlaylistListener playlistListener) {
        play(videoPaths, null, playlistListener);
    }

    public void play(List<String> videoPaths, List<JSONObject> metadata, PlaylistListener playlistListener) {
        play(videoPaths, null, metadata, playlistListener);
    }

    /**
     * Both shorter overloads pass null volumes, so per-clip volumes given to the constructor are
     * no longer applied.
     */
    public void play(List<String> videoPaths, List<Integer> volumes, List<JSONObject> metadata, PlaylistListener playlistListener) {
        this.videoPaths = videoPaths;
        this.volumes = volumes;
        this.playlistListener = playlistListener;
        this.metadata = metadata;

        if ( this.videoPaths.size() < 0) {
            return;
        }

        currentIndex = 0;

        clipStartTime = new Date().getTime();

        // If the surface is not ready yet, onSurfaceTextureAvailable later calls playCurrent again
        // and the same clip is reloaded.
        playCurrent();
    }

    /**
     * Reads width and height from the file's metadata and hands them to applyVideoTransform. A
     * missing key gives null, and Float.parseFloat(null) throws NullPointerException, which the
     * RuntimeException catch takes. On any failure the previous transform stays and playback goes
     * on.
     */
    private void loadVideoMetadata(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);

            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.release();

            applyVideoTransform(
                    Float.parseFloat(videoWidth),
                    Float.parseFloat(videoHeight),
                    scaleMode
            );
        } catch (NumberFormatException e) {
            // NumberFormatException is caught before RuntimeException, its superclass; the reverse
            // order would not compile.
            Log.d("TAG_ERROR", e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null until the surface exists; otherwise getBitmap copies the frame now shown, at
     * the view's size.
     */
    public Bitmap getScreenshot() {

        if (!textureView.isAvailable()) {
            return null;
        }

        return textureView.getBitmap();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Each natural end reports the clip and moves on. Errors that onError handles do not
        // arrive here.
        playNext();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.i("TAG_DEBUG_HANG", "ON PREPARED");

        if ( mp != null) {


            // Hang checks start again now that the clip plays, after playCurrent cancelled them.
            scheduleWatchdog();

            mp.start();

            // Cleared only here, so errorCount counts failures in a row.
            errorCount = 0;
        } else {

            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // MediaPlayer draws on a Surface, so the SurfaceTexture is wrapped, and playCurrent then
        // loads the current clip.
        Surface videoSurface = new Surface(surface);
        Log.d("TAG_DEBUG", "onSurfaceTextureAvailable");

        try {
            mediaPlayer.setSurface(videoSurface);
            playCurrent();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

        if ( handler != null) {
            handler.removeCallbacks(hangWatchdog);
            handler = null;
        }
        Log.i("TAG_DEBUG_HANG", "ON SURFACE TEXTURE DESTROYED");
        // Removing the listener stops further texture callbacks. The texture is released here, and
        // returning false tells TextureView not to release it as well.
        textureView.setSurfaceTextureListener(null);
        surfaceTexture.release();

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(null);
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        // Unlike release(), this writes no display report for the clip on screen.
        this.mediaPlayer = null;

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setMetadata(List<JSONObject> metadata) {
        // Entries must line up with videoPaths by index; they are read when each clip ends.
        this.metadata = metadata;
    }

    public void setVideoList(List<String> videoPaths) {
        // Calls play with no listener, metadata or volumes, so the list wraps forever and no
        // reports are written until setMetadata is called.
        this.play(videoPaths, null);
    }
}
