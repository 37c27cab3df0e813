/*
 * Plays one video file in a loop on a TextureView, centred in a full-size LinearLayout, and
 * records how long the video was shown. The constructor reads the video's size and starts a
 * one-second watchdog. The MediaPlayer is built only once the texture's surface exists, and
 * onPrepared starts it and re-arms the watchdog. If the playback position stops moving for 30
 * checks, or the media server dies, the device restart in MyApplication is called. release()
 * writes the display report when metadata was set and frees the player, while a destroyed surface
 * frees the player without reporting.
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

import org.json.JSONObject;

public class LoopVideoView extends LinearLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    private Context context;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private String videoPath;
    private boolean muted = false;
    /**
     * Volume as a percentage from 0 to 100, divided by 100 for MediaPlayer; for example, 40 gives
     * 0.4 on each channel.
     */
    private int volume = 100;
    private long startTime = -1; // display start time in milliseconds, -1 when not counted
    /**
     * Content description set by setMetadata; release() writes a display report only when this is
     * non-null, using its content_name and content_uuid keys.
     */
    private JSONObject metadata = null;
    /**
     * Source video size read in retrieveMetadata; 0 means it could not be read, and applyScaling
     * then leaves the transform unchanged.
     */
    private float videoWidth = 0;
    private float videoHeight = 0;
    /**
     * Runs positionChecker; it is replaced on every reschedule and set to null when the watchdog
     * is cancelled.
     */
    private Handler handler;
    /**
     * Number of consecutive one-second checks in which the position did not change while playing.
     */
    private int stuckCount = 0;
    /**
     * Position in milliseconds seen at the previous check; it is -1 before the first check, so the
     * first check never counts as stuck.
     */
    private int lastPosition = -1;

    public LoopVideoView(Context context, String backgroundColor, int width, int height, String videoSource, boolean isMuted, int volume) {
        super(context);

        this.context = context;
        this.volume = volume;
        // The watchdog starts before any player exists; positionChecker skips its test while
        // mediaPlayer is null and just reschedules. The Handler binds to the constructing thread's
        // Looper, so the view must be built on a thread that has one, such as the UI thread.
        schedulePositionCheck();

        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a six-digit hex colour without '#' is applied, so "1A2B3C" becomes "#1A2B3C"; null
        // or any other length keeps the default background.
        if (backgroundColor != null && backgroundColor.length() == 6)
            this.setBackgroundColor(Color.parseColor("#" + backgroundColor));

        textureView = new TextureView(this.getContext());
        textureView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Player creation waits for onSurfaceTextureAvailable, which fires once the view is
        // attached and the texture is ready.
        textureView.setSurfaceTextureListener(this);

        videoPath = videoSource;
        muted = isMuted;

        // Runs synchronously here, so the video size is known before applyScaling can be called.
        retrieveMetadata();

        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Display time is counted from construction, not from the first frame shown.
        startTime = new Date().getTime();

        addView(textureView);
    }

    public LoopVideoView(Context context, int width, int height, String videoSource, boolean isMuted, int volume) {
        this(context, "000000", width, height, videoSource, isMuted, volume);
    }

    public LoopVideoView(Context context, int width, int height, String videoSource, boolean isMuted) {
        this(context, "000000",width, height, videoSource, isMuted, 100);
    }

    /**
     * Reads the video's width and height from the file; a missing value makes parsing throw, and
     * the RuntimeException branch then resets both sizes to 0.
     */
    private void retrieveMetadata() {
        try {
            Log.i("TAG_DEBUG_VIDEO", "VIDEO SOURCE: " + videoPath);
            MediaMetadataRetriever mdRetriever = new MediaMetadataRetriever();
            mdRetriever.setDataSource(videoPath);
            String height = mdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = mdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            mdRetriever.release();
            videoHeight = Float.parseFloat(height);
            videoWidth = Float.parseFloat(width);
        }
        catch(NumberFormatException e) {
            Log.d("TAG_ERROR", e.getMessage());
            e.printStackTrace();
        }
        catch(RuntimeException e) {
            e.printStackTrace();
            videoHeight = 0;
            videoWidth = 0;
            Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending check and posts a new one a second later, so at most one check is
     * pending per view.
     */
    private void schedulePositionCheck() {
        if(handler != null) {
            handler.removeCallbacks(positionChecker);
            handler = null;
        }

        handler = new Handler();
        handler.postDelayed(positionChecker, 1000);
    }

    /**
     * Ends the display: cancels the watchdog, writes the display report, then stops and frees the
     * player. A second call reports nothing because startTime has been set back to -1.
     */
    public void release()
    {
        if(handler != null) {
            handler.removeCallbacks(positionChecker);
            handler = null;
        }

        if(metadata != null) {
            if(this.startTime > -1) {
                long endTime = new Date().getTime();

                long duration = endTime - this.startTime;
                if (duration > 0) {
                    // Reporting also depends on the business setting read from the application
                    // singleton; when it is off, nothing is written but startTime is still
                    // cleared.
                    if( MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1) {
                        String videoName = metadata.optString("content_name");
                        String videoUuid = metadata.optString("content_uuid");
                        // Converts milliseconds to rounded seconds: 12,600 ms gives 12.6, and
                        // Math.round gives 13. The report also keeps the raw start and end times.
                        float seconds = (float)(duration) / 1000;
                        Log.i("TAG_DEBUG_REPORT", "VIDEO NAME: " + videoName + ", UUID: " + videoUuid + ", Showing time: " + Math.round(seconds) + " seconds");
                        AdsDisplayReport report = new AdsDisplayReport(metadata.optString("content_uuid"), metadata.optString("content_name"), startTime, endTime, Math.round(seconds));
                        AdsDisplayReport.insert(this.context, report);
                    }
                }

                this.startTime = -1;
            }
        }
        if (mediaPlayer != null) {
            // The surface is detached and playback stopped only while playing; release() runs in
            // either case.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(null);
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            Log.d("TAG_DEBUG_LOOPING", "DESTROY MEDIA PLAYER");
            mediaPlayer = null;
        }

        textureView.lockCanvas();
    }

    /**
     * Sets a transform on the TextureView, whose content otherwise stretches over the whole view,
     * so the video keeps its proportions. mode must not be null. "stretch" leaves the transform as
     * it is, "fit" letterboxes around the centre, and every other mode fills the view and crops,
     * pinned at the centre or at the named corner. Nothing changes while the video size is
     * unknown.
     */
    public void applyScaling(float viewWidth, float viewHeight, String mode) {
        if(videoWidth == 0 || videoHeight == 0)
            return;

        if(Double.isNaN(videoWidth) || Double.isNaN((videoHeight)))
            return;

        if(mode.equals("stretch"))
            return;

        // Shrinks the side that would overflow. A 640x480 video in a 1920x1080 view has ratio
        // 1.33, below 1.78, so it becomes 1440x1080: a scale of 0.75 by 1 about the centre, with
        // bars at the sides.
        if (mode.equals("fit")) {
            float ratio = videoWidth / videoHeight;
            float scaledWidth = videoWidth / videoHeight > viewWidth / viewHeight ? viewWidth : viewHeight * ratio;
            float scaledHeight = videoWidth / videoHeight > viewWidth / viewHeight ? viewWidth / ratio : viewHeight;

            Matrix matrix = new Matrix();
            matrix.setScale(scaledWidth / viewWidth, scaledHeight / viewHeight, (int)viewWidth / 2.0F, (int)viewHeight / 2.0F );

            textureView.setTransform(matrix);

            return;
        }

        float fitScaleX = 1;
        float fitScaleY = 1;
        float ratio = videoWidth / videoHeight;
        // The video is first fitted to the view's width, so fitHeight is the height it would take
        // there; 640x480 in 1920x1080 gives fitHeight 1440.
        float fitWidth = viewWidth;
        float fitHeight = viewWidth / ratio;

        if(viewWidth > fitWidth && fitHeight > viewHeight) {
            fitScaleX = viewWidth / fitWidth;
            fitScaleY = fitHeight / viewHeight;
        }
        else if(viewWidth < fitWidth && fitHeight < viewHeight) {
            fitScaleX = viewHeight / fitHeight;
            fitScaleY = viewWidth / fitWidth;
        }
        else if(viewWidth > fitWidth) {
            fitScaleY = (viewWidth / fitWidth) / (viewHeight / fitHeight);
        }
        else {
            // When the width-fitted video is shorter than the view, the width is enlarged instead.
            // A 1920x1080 video in a 1080x1920 view gives fitHeight 607.5 and fitScaleX 1920/607.5
            // = 3.16, cropping the sides.
            if(viewHeight > fitHeight) {
                fitScaleX = (viewHeight / fitHeight) / (viewWidth / fitWidth);
            } else if(viewHeight < fitHeight) {
                // When the width-fitted video is taller than the view, the height is enlarged.
                // 640x480 in 1920x1080 gives fitScaleY 1440/1080 = 1.33, cropping top and bottom;
                // equal heights keep the scale at 1 by 1.
                fitScaleY = (fitHeight / viewHeight);
            } else {
                if (viewWidth < fitWidth) {
                    fitScaleX = (viewWidth / fitWidth);
                }
            }
        }

        // Unknown modes fall back to centre cropping.
        if(!(mode.equals("center") || mode.equals("topleft")
        || mode.equals("topright") || mode.equals("bottomleft")
        || mode.equals("bottomright")) ) {
            mode = "center";
        }

        // The pivot is the point that stays fixed while scaling, so cropping removes content away
        // from it; a corner pivot keeps that corner of the video in view.
        int pivotPointX = (int)viewWidth / 2;
        int pivotPointY = (int)viewHeight / 2;

        if(mode.equals("topleft")) {
            pivotPointX = 0;
            pivotPointY = 0;
        } else if(mode.equals("topright")) {
            pivotPointX = (int)viewWidth;
            pivotPointY = 0;
        } else if(mode.equals("bottomleft")) {
            pivotPointX = 0;
            pivotPointY = (int)viewHeight;
        } else if(mode.equals("bottomright")) {
            pivotPointX = (int)viewWidth;
            pivotPointY = (int)viewHeight;
        }

        // apply scaling
        Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO WIDTH: " + videoWidth + ", HEIGHT: " + videoHeight + ", SCALE X: " + fitScaleX + ", Y: " + fitScaleY + ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);
        Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + viewWidth + ", HEIGHT: " + viewHeight + ", VDO FIT WIDTH: " + fitWidth + ", HEIGHT: " + fitHeight + ", SCALE X: " + fitScaleX + ", Y: " + fitScaleY + ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);

        Matrix matrix = new Matrix();
        matrix.setScale( fitScaleX, fitScaleY, pivotPointX, pivotPointY);

        textureView.setTransform(matrix);
    }

    /**
     * Returns null until the surface exists; after that it copies the texture's current content.
     */
    public Bitmap getScreenshot() {
        if(!textureView.isAvailable())
            return null;
        return textureView.getBitmap();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
    }

    /**
     * Restarts playback when a clip ends, for a player that is not repeating by itself. On devices
     * whose manufacturer is "hisilicon", the player is instead stopped and, after 500 ms, reset,
     * given the same path and prepared again; onPrepared then starts it.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if(!Build.MANUFACTURER.toLowerCase().equals("hisilicon")) {
            if( !mediaPlayer.isLooping()) {
                Log.i("TAG_DEBUG_LOOPING", "PLAYER IS NOT LOOPING");
            }
            if (!mediaPlayer.isPlaying()) {
                Log.i("TAG_DEBUG_LOOPING", "PLAYER IS NOT PLAYING");
                mediaPlayer.start();
            }
        }
        else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // release() or a destroyed surface within the 500 ms has nulled the player
                    if(mediaPlayer == null)
                        return;
                    // The watchdog is cancelled while the player re-prepares, so the halted
                    // position is not counted as stuck; onPrepared arms it again.
                    if(handler != null) {
                        handler.removeCallbacks(positionChecker);
                        handler = null;
                    }
                    mediaPlayer.reset();
                    try {
                        // A failure here is only logged; prepareAsync then throws
                        // IllegalStateException on the reset player, and that is only logged too.
                        mediaPlayer.setDataSource(videoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        mediaPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Runs after each prepareAsync. It re-arms the watchdog from this moment, so the first check
     * comes a full second after playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer player)
    {
        Log.d("TAG_DEBUG_LOOPING", "onPrepared");
        schedulePositionCheck();
        player.start();
        if( Build.MANUFACTURER.toLowerCase().equals("rockchip") || Build.MANUFACTURER.toLowerCase().equals("allwinner")) {
            ; // looping stays off on these devices
        } else {
            player.setLooping(true);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height)
    {
    }

    /**
     * Builds the player once the texture can take frames. The volume is set from the percentage
     * and then overridden to 0 when muted; preparation is asynchronous and ends in onPrepared.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface s = new Surface(surface);
        Log.d("TAG_DEBUG_LOOPING", "onSurfaceTextureAvailable");
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setVolume((float) volume / 100, (float) volume / 100);
            mediaPlayer.setSurface(s);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // A dead media server triggers the device restart and counts as handled;
                    // returning false for any other error lets the player report completion, which
                    // reaches onCompletion.
                    if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        MyApplication.getInstance().restartDevice(context);
                        return true;
                    }
                    return false;
                }
            });
            //force loop a video
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            if (muted) {
                mediaPlayer.setVolume(0.0f, 0.0f);
                Log.i("TAG_DEBUG", "IS MUTE");
            } else {
                Log.i("TAG_DEBUG", "IS NOT MUTE");
            }
        } catch (IllegalArgumentException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            File file = new File(videoPath);
            if(file.exists()) {
                file.delete();
                Intent intent = new Intent(context, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                ((Activity)context).finish();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Cancels the watchdog, and removes the listener so no new player is built for a later
     * texture. It frees the player without writing a display report. Returning false after
     * releasing the texture here tells TextureView not to release it itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if(handler != null) {
            handler.removeCallbacks(positionChecker);
            handler = null;
        }

        textureView.setSurfaceTextureListener(null);
        surface.release();
        if(mediaPlayer != null) {
            Log.d("TAG_DEBUG_LOOPING", "onSurfaceTextureDestroyed");
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(null);
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            Log.d("TAG_DEBUG_LOOPING", "DESTROY MEDIA PLAYER");
        }
        mediaPlayer = null;

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    /**
     * Runs once per second. While playing, an unchanged position increments stuckCount and any
     * movement resets it. At 30 consecutive unchanged checks, about 30 seconds, the device restart
     * is called and no further check is scheduled. A paused or missing player is skipped but still
     * rescheduled.
     */
    private Runnable positionChecker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.i("TAG_DEBUG_HANG", "CURRENT VIDEO POSITION: " + mediaPlayer.getCurrentPosition() + ", " + mediaPlayer.getDuration());
                if(lastPosition == mediaPlayer.getCurrentPosition()) {
                    stuckCount++;
                    Log.i("TAG_DEBUG_HANG", "YOU GOT THE PROBLEM AT: " + stuckCount);
                    if(stuckCount == 30) {
                        Log.i("TAG_DEBUG_HANG","RESTART DEVICE!");
                        MyApplication.getInstance().restartDevice(context);
                        return;
                    }
                } else {
                    stuckCount = 0;
                }
                lastPosition = mediaPlayer.getCurrentPosition();
            }
            schedulePositionCheck();
        }
    };
}
