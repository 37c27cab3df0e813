/*
 * Plays a video through a VideoView of the given size, keeps it repeating, and restarts the device
 * if the playing position freezes for 30 one-second checks. A path given to the constructor,
 * playPath or playUri first opens a MediaMetadataRetriever on the file; it stays open so
 * captureFrame can grab the frame at the current position. The prepared and completion listeners
 * set looping and volume and restart the clip when it ends. stopPlayback cancels the watchdog and
 * halts the video.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import co.branotec.activity.SplashScreenActivity;
import co.branotec.application.MyApplication;

import java.io.File;
import java.io.IOException;

// This class is used for playing Video
public class VideoPlayerView extends LinearLayout {

    private VideoView videoView;
    private Context context;
    /**
     * Read in the prepared listener, so a value set by playPath or playUri applies when that video
     * becomes prepared.
     */
    private boolean muted = false;
    /**
     * Percentage from 0 to 100; 75 gives 0.75 per channel when not muted.
     */
    private int volume;
    private Handler handler;
    private int stuckCount = 0;
    private int lastPosition = -1;

    public VideoPlayerView(Context context, String backgroundColor, int width, int height, String scaling, String videoSource, int volume) {
        super(context);

        this.context = context;
        this.volume = volume;
        schedulePositionCheck();

        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));

        if(backgroundColor != null && backgroundColor.length() == 6)
            this.setBackgroundColor(Color.parseColor("#" + backgroundColor));

        // "stretch" selects AspectVideoView; every other scaling value gets a plain VideoView.
        videoView = (!scaling.equals("stretch") ? new VideoView(this.getContext()) : new AspectVideoView(this.getContext()));
        videoView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                //force loop a video
                if( Build.MANUFACTURER.toLowerCase().equals("rockchip") || Build.MANUFACTURER.toLowerCase().equals("allwinner")) {
                    ; // looping stays off on these devices
                } else {
                    mediaPlayer.setLooping(true);
                }

                // Mute is applied at every preparation, so a change to muted takes effect with the
                // next video loaded.
                if (muted) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                } else {
                    mediaPlayer.setVolume(volume/100.0f, volume/100.0f);
                }
            }
        });

        // Starts the same video again when it ends; on devices where looping is not switched on,
        // this is what keeps it repeating.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if(videoView.isPlaying()) {
                    Log.i("TAG_DEBUG_VIDEO", "ON COMPLETION WORK - VIDEO IS PLAYING");
                }
                videoView.start();
                Log.i("TAG_DEBUG_VIDEO", "ON COMPLETION WORK - START A VIDEO");
            }
        });

        // With an empty source nothing is loaded; a video comes later through playPath, playUri or
        // setVideoPath.
        if(!videoSource.isEmpty()) {
            retrieveMetadata(videoSource);
            videoView.setVideoPath(videoSource);
            videoView.start();
        }

        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        addView(videoView);
    }

    public VideoPlayerView(Context context, int width, int height, String scaling) {
        this(context, "000000", width, height, scaling, "", 100);
    }

    public VideoPlayerView(Context context, int width, int height, String scaling, int volume) {
        this(context, "000000", width, height, scaling, "", volume);
    }

    /**
     * Kept open after retrieveMetadata so captureFrame can use it, and each new path releases the
     * previous one first. It is null until a path has been given, and captureFrame needs it set.
     */
    MediaMetadataRetriever retriever;
    /**
     * 	Opens a metadata retriever on a video file path and checks its video size
     * 	@param videoPath path of the video file
     */
    private void retrieveMetadata(String videoPath) {
        // Opening the file is itself the check. A size that cannot be parsed is only logged, while
        // any other runtime failure deletes an existing file and restarts the app from the splash
        // screen, so context must be an Activity.
        try {
            if(retriever != null)
                retriever.release();
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // parsing fails when the file has no readable video size (a missing one is null)
            Float.parseFloat(width);
            Float.parseFloat(height);
        }
        catch(NumberFormatException | NullPointerException e) {
            Log.d("TAG_ERROR", e.getMessage());
            e.printStackTrace();
        }
        catch(RuntimeException e) {
            File file = new File(videoPath);
            if(file.exists()) {
                file.delete();
                Intent intent = new Intent(context, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                ((Activity)context).finish();
                return;
            }
            Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per second. With the video playing, an unchanged position for 30 consecutive
     * checks calls the device restart and ends the loop; otherwise it reschedules itself.
     */
    private Runnable positionChecker = new Runnable() {
        @Override
        public void run() {
            if(videoView != null) {
                if (videoView.isPlaying()) {
                    Log.i("TAG_DEBUG_HANG", "CURRENT VIDEO POSITION: " + videoView.getCurrentPosition() + ", " + videoView.getDuration());
                    if (lastPosition == videoView.getCurrentPosition()) {
                        stuckCount++;
                        Log.i("TAG_DEBUG_HANG", "YOU GOT THE PROBLEM AT: " + stuckCount);
                        if (stuckCount == 30) {
                            Log.i("TAG_DEBUG_HANG", "RESTART DEVICE!");
                            MyApplication.getInstance().restartDevice(context);
                            return;
                        }
                    } else {
                        stuckCount = 0;
                    }
                    lastPosition = videoView.getCurrentPosition();
                }
            }
            schedulePositionCheck();
        }
    };

    private void schedulePositionCheck() {
        if(handler != null) {
            handler.removeCallbacks(positionChecker);
            handler = null;
        }

        handler = new Handler();
        handler.postDelayed(positionChecker, 1000);
    }

    /**
     * VideoView gives milliseconds and the retriever takes microseconds, so 2,500 ms becomes
     * 2,500,000. OPTION_PREVIOUS_SYNC returns the key frame at or before that time, so the image
     * can be slightly earlier than the frame on screen.
     */
    public Bitmap captureFrame() {
        int currentPosition = videoView.getCurrentPosition();
        Log.i("TAG_DEBUG_CAPTURE", "CURRENT POSITION: " + currentPosition);
        // seek to the specific time
        return retriever.getFrameAtTime(currentPosition*1000L, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
    }

    /**
     * 	Allow you to play a video from a URI
     * 	@param uri which is a location of a video
     * 	@param muted decide whether you want to mute a video ro not
     */
    public void playUri(Uri uri, boolean muted) {
        retrieveMetadata(uri.getPath());
        this.muted = muted;
        videoView.setVideoURI(uri);
        videoView.start();
    }

    /**
     * 	Allow you to play a local video
     * 	@param videoPath is a location of a video
     * 	@param muted decide whether you want to mute a video ro not
     */
    public void playPath(String videoPath, boolean muted) {
        retrieveMetadata(videoPath);
        this.muted = muted;
        videoView.setVideoPath(videoPath);
        videoView.start();
    }

    /**
     * Cancels the watchdog before stopping, so a stopped video cannot trigger the restart.
     */
    public void stopPlayback()
    {
        if(handler != null) {
            handler.removeCallbacks(positionChecker);
            handler = null;
        }

        if(videoView != null) {
            videoView.stopPlayback();
        }
    }

    public void setVideoPath(String videoPath){
        retrieveMetadata(videoPath);
        this.playPath(videoPath, false);
    }
}
