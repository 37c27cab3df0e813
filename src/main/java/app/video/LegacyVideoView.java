/*
 * Restarts one video clip whenever it ends by resetting the held MediaPlayer, loading the same
 * path again and preparing it asynchronously, after a 500 ms delay on hisilicon devices.
 * onPrepared starts each prepared clip and turns looping on, except on rockchip and allwinner
 * devices, where the reload in onCompletion is what repeats the clip. release() frees the player
 * and nulls the field, which the delayed reload checks before touching the player.
 */
package app.video;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.IOException;

/**
 * Plays a single video and restarts it when it completes.
 */
@Deprecated
public class LegacyVideoView extends LinearLayout implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mediaPlayer;

    private String videoPath;

    protected LegacyVideoView() {
        super(null);
    }


    /**
     * The surface is detached and playback stopped only while playing, but release() runs in every
     * state. A second call does nothing because the field is already null.
     */
    public void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(null);
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            Log.d("TAG_DEBUG_LOOPING", "DESTROY MEDIA PLAYER");
        }
        this.mediaPlayer = null;
    }


    public Bitmap getScreenshot() {
        return null;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // The manufacturer is lower-cased before comparing, so any casing of hisilicon takes the
        // delayed branch.
        if (!Build.MANUFACTURER.toLowerCase().equals("hisilicon")) {

            // reset() returns the player to the idle state that setDataSource needs. prepareAsync
            // then ends in onPrepared, which starts the clip again.
            mediaPlayer.reset();

            try {
                mediaPlayer.setDataSource(this.videoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {

            // new Handler() binds to the looper of the thread running onCompletion, so the reload
            // runs on that thread 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // release() within the 500 ms has nulled the player
                    if (mediaPlayer == null) return;
                    mediaPlayer.reset();

                    try {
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

    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.d("TAG_DEBUG", "onPrepared");

        mp.start();

        // With looping on, MediaPlayer replays the clip itself without calling onCompletion. On
        // these two manufacturers looping stays off, so each end goes through the reload in
        // onCompletion.
        if (Build.MANUFACTURER.toLowerCase().equals("rockchip") || Build.MANUFACTURER.toLowerCase().equals("allwinner")) {
            return;
        }

        // loop the clip on all other devices
        mp.setLooping(true);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }
}
