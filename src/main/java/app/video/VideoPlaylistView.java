/*
 * Plays a list of local video files back to back by alternating two MediaPlayer instances, each
 * drawing into its own TextureView inside this LinearLayout. A poller runs every 300 ms and
 * watches whichever player is on screen. About 1.2 s before that player's item ends, the poller
 * loads the next item into the idle player, which starts hidden and silent. When the current
 * player completes, the views swap and playSequence is incremented; its parity tells which player
 * and view pair is active. Each finished item can be logged as an AdsDisplayReport with its shown
 * time. With a PlaylistEndListener the list plays once and the listener is told at the end;
 * without one it wraps to the first item, until release() stops polling and frees both players.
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
import android.view.View;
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
 * Both players report completion, preparation, buffering and size changes to this one object, so
 * onCompletion uses playSequence rather than the calling player to decide what to do.
 */
public class VideoPlaylistView extends LinearLayout implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Called once the last item has played, for a list set together with a listener; setting a
     * listener turns endless looping into a single pass.
     */
    public interface PlaylistEndListener {
        void onPlaylistEnd();
    }

    /**
     * Player for the first view, on screen while playSequence is odd; set to null once its surface
     * is destroyed or release() runs.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Player for the second view, on screen while playSequence is even and above zero; nulled the
     * same way as the first.
     */
    private MediaPlayer mSecondMediaPlayer;

    private Context mContext;

    /**
     * Scale rule used by applyScaleMode for every item: "stretch", "fit", or a crop anchor, with
     * any other text treated as a center crop.
     */
    private String scaleMode;

    private PlaylistEndListener listener;
    private TextureView mTextureView;
    private TextureView mSecondTextureView;
    private List<String> mVideoList;
    /**
     * Per-item volume in percent, matched to mVideoList by index, so 80 becomes 0.8 on both
     * channels; may be null or shorter than the list.
     */
    private List<Integer> mVideoVolumes;
    /**
     * Per-item JSON whose content_name and content_uuid go into reports, also matched to
     * mVideoList by index.
     */
    private List<JSONObject> mVideoMetadataList;
    /**
     * Size given by the caller rather than measured; all scale math in applyScaleMode uses it, so
     * it has to match the on-screen size for the transforms to line up.
     */
    private int mViewWidth;
    private int mViewHeight;
    private boolean mMuted = false;
    /**
     * Index into mVideoList of the item now playing or being loaded ahead; -1 until a non-empty
     * list is set.
     */
    private int mCurrentVideoPlaying = -1;
    /**
     * Wall-clock start in ms of the current item for reporting; -1 means no span is waiting to be
     * reported.
     */
    private long mCurrentVideoPlayingStartTimestamp = -1;
    /**
     * Holds the pending position check; replaced each time a check is scheduled, after the old
     * one's queued check is removed.
     */
    private Handler handler;
    /**
     * Counts handovers: 0 until the first view's surface arrives, then 1, plus one for each
     * onCompletion that swaps views. atListEnd compares it with the list size, so with 3 items it
     * reaches 3 while the third item plays.
     */
    private int playSequence = -1;
    /**
     * True from the moment the next item is loaded ahead until the following onCompletion clears
     * it; it stops the poller and onError from loading yet another item in between.
     */
    private boolean transitionStartDueToPos = false;

    // Polls the playing position and starts the next item shortly before the current one ends
    private Runnable mPositionChecker = new Runnable() {
        @Override
        public void run() {

            // With a listener set, switching stops once playSequence reaches the list size, which
            // is while the last item plays. Returning here also ends polling until a new playlist
            // is set, because no new check is scheduled. Without a list, polling goes on.
            if (mVideoList != null && atListEnd()) return;

            // Odd sequence: the first player is on screen, so it is the one timed.
            if (playSequence % 2 == 1 ) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    Log.i("TAG_DEBUG_PLAYLIST_POS", "mMediaPlayer CURRENT VIDEO POSITION: " + mMediaPlayer.getCurrentPosition()+ ", " + mMediaPlayer.getDuration());
                    // switch when less than 1.2 s of the video is left
                    if (mMediaPlayer.getDuration() - 1200 <= mMediaPlayer.getCurrentPosition() && !transitionStartDueToPos) {
                        // Set before switching so the later polls, 300 ms apart, load nothing more
                        // while the last 1.2 s play out; for a 30,000 ms clip this fires once the
                        // position reaches 28,800 ms.
                        transitionStartDueToPos = true;
                        switchToNext();
                    }
                }
            } else {
                if (mSecondMediaPlayer != null && mSecondMediaPlayer.isPlaying()) {
                    Log.i("TAG_DEBUG_PLAYLIST_POS", "mSecondMediaPlayer CURRENT VIDEO POSITION: " + mSecondMediaPlayer.getCurrentPosition() + ", " + mSecondMediaPlayer.getDuration());
                    if (mSecondMediaPlayer.getDuration() - 1200 <= mSecondMediaPlayer.getCurrentPosition() && !transitionStartDueToPos) {
                        transitionStartDueToPos = true;
                        switchToNext();
                    }
                }
            }
            // Rescheduling here keeps the loop going; release() cancels it.
            schedulePositionCheck();
        }
    };

    /**
     * Uses the default background hex string and the given per-item volumes.
     */
    public VideoPlaylistView(Context context,
                             int width,
                             int height,
                             List<String> videoPaths,
                             List<Integer> volumes,
                             boolean muted,
                             String scaleMode) {
        this(context, "000000", width, height, videoPaths, volumes, muted, scaleMode);
    }

    /**
     * Without a volume list, playItem starts each item silent; onCompletion later raises the shown
     * player to full volume unless muted.
     */
    public VideoPlaylistView(Context context,
                             int width,
                             int height,
                             List<String> videoPaths,
                             boolean muted,
                             String scaleMode) {
        this(context, "000000", width, height, videoPaths, null, muted, scaleMode);
    }


    /**
     * Only a six-character hex string is applied as background. Polling is queued first, but the
     * first check runs 300 ms later on the handler's looper, after construction has finished.
     */
    public VideoPlaylistView(Context context,
                             String hexBgColor,
                             int width,
                             int height,
                             List<String> videoPaths,
                             List<Integer> volumes,
                             boolean muted,
                             String scaleMode) {
        super(context);
        mContext = context;
        schedulePositionCheck();
        this.scaleMode = scaleMode;

        this.setGravity(Gravity.CENTER_VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        if (hexBgColor != null && hexBgColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + hexBgColor));
        }

        mViewWidth = width;
        mViewHeight = height;
        mVideoList = videoPaths;
        mVideoVolumes = volumes;
        mMuted = muted;

        // Starts at 0 so the first view's surface callback moves it to 1, marking the first pair
        // as on screen.
        playSequence = 0;

        // Both players are created after mMuted is set, so on a muted view both start at volume 0.
        mMediaPlayer = createMediaPlayer();
        mSecondMediaPlayer = createMediaPlayer();

        mTextureView = new TextureView(getContext());
        mTextureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
                // Wraps the texture in a Surface for the player; the texture itself is released in
                // onSurfaceTextureDestroyed.
                Surface s = new Surface(surface);
                try {
                    mMediaPlayer.setSurface(s);
                    // Incremented on each arrival of this surface, which normally happens once and
                    // takes 0 to 1.
                    playSequence++;
                    if (mVideoList != null && mVideoList.size() > 0) {
                        // GONE rather than INVISIBLE, so the horizontal LinearLayout gives the
                        // whole area to the shown view.
                        mSecondTextureView.setVisibility(GONE);
                        mTextureView.setVisibility(VISIBLE);
                        playItem(mMediaPlayer, mTextureView, false);
                    }
                } catch (IllegalArgumentException e) {
                    // Setup errors appear as a long toast with the message; playback is not
                    // retried.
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
                // do nothing
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Detached first so that no further surface callbacks reach a player about to be
                // released.
                mTextureView.setSurfaceTextureListener(null);
                // Returning false below leaves the texture to this code, hence the explicit
                // release.
                surface.release();
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.setSurface(null);
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                }
                // Nulling lets playItem and release() skip this player later.
                mMediaPlayer = null;

                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // do nothing
            }
        });

        mSecondTextureView = new TextureView(getContext());
        mSecondTextureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mSecondTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
                Surface s = new Surface(surface);
                try {
                    // Only attaches the surface; the second player gets its first item from
                    // switchToNext, not from here.
                    mSecondMediaPlayer.setSurface(s);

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
                // do nothing
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mSecondTextureView.setSurfaceTextureListener(null);
                surface.release();
                if (mSecondMediaPlayer != null) {
                    if (mSecondMediaPlayer.isPlaying()) {
                        mSecondMediaPlayer.setSurface(null);
                        mSecondMediaPlayer.stop();
                    }
                    mSecondMediaPlayer.release();
                }
                // Nulled so that playItem and release() skip this player later.
                mSecondMediaPlayer = null;

                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // do nothing
            }
        });


        this.setGravity(Gravity.CENTER);

        // Reporting time for the first item starts counting at construction.
        if (mVideoList != null && mVideoList.size() > 0) {
            mCurrentVideoPlaying = 0;
            mCurrentVideoPlayingStartTimestamp = (new Date()).getTime();
        }

        // Added in this order, so the first view comes first in the layout; visibility decides
        // which one shows.
        this.addView(mTextureView);
        this.addView(mSecondTextureView);
    }

    /**
     * Loads the item at mCurrentVideoPlaying into the given player, applies the scale transform to
     * its view and prepares asynchronously; onPrepared then starts it. triggeredByLoop is true for
     * items loaded ahead by switchToNext, which keeps them silent until onCompletion raises the
     * volume. Returns early on an empty list or a player that was set to null.
     */
    private void playItem(final MediaPlayer player, final TextureView view, boolean triggeredByLoop) {
        if (mVideoList.size() <= 0) return;
        if (player == null) return;
        try {
            Log.i("TAG_DEBUG_VIDEOPROGRAM", "URL: " + mVideoList.get(mCurrentVideoPlaying));
            Log.i("TAG_DEBUG_PLAYLIST", (player == mMediaPlayer ? "mMediaPlayer" : "mSecondMediaPlayer") + " DOING WORK");

            if (player.isPlaying()) player.stop();

            // items started ahead of time, muted views and missing volume lists play silently
            if (!triggeredByLoop && !mMuted && mVideoVolumes != null) {
                // Volumes shorter than the list leave the player's current volume for the items
                // past their end.
                if (mVideoVolumes.size() > mCurrentVideoPlaying) {
                    float volume = mVideoVolumes.get(mCurrentVideoPlaying) / 100.f;
                    player.setVolume(volume, volume);
                }
            } else {
                player.setVolume(0, 0);
            }

            // The manufacturer string is lowercased so the check matches any capitalisation.
            if (!Build.MANUFACTURER.toLowerCase().equals("hisilicon")) {
                player.reset();
                player.setDataSource(mVideoList.get(mCurrentVideoPlaying));
                applyScaleFromPath(view, mVideoList.get(mCurrentVideoPlaying));
                // prepareAsync returns at once; onPrepared starts playback when the player is
                // ready.
                player.prepareAsync();
            } else {
                // on HiSilicon devices the next video is loaded after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The index is read when this runs, 500 ms after posting, so a switch in
                        // between would load the newer item.
                        try {
                            player.reset();
                            player.setDataSource(mVideoList.get(mCurrentVideoPlaying));
                            applyScaleFromPath(view,mVideoList.get(mCurrentVideoPlaying));
                            player.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Same recovery as the outer catch below, for load failures that
                            // happen after the delay.
                            File toDelete = new File(mVideoList.get(mCurrentVideoPlaying));
                            if (toDelete.exists()) {
                                toDelete.delete();
                                // Clear-top and new-task flags bring the splash screen back on top
                                // of the stack; the cast needs the view to have been built with an
                                // Activity context.
                                Intent launch = new Intent(mContext, SplashScreenActivity.class);
                                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(launch);
                                ((Activity) mContext).finish();
                            }
                        }
                    }
                }, 500);
            }
        } catch (IOException e) {
            String msg = e.getLocalizedMessage();
            if(msg.contains("setDataSource failed")){

            }
            e.printStackTrace();

            // drop the unplayable file and restart from the splash screen
            File toDelete = new File(mVideoList.get(mCurrentVideoPlaying));
            // When the file is already gone, only the stack trace is printed and this player stays
            // unloaded.
            if (toDelete.exists()) {
                toDelete.delete();
                Intent launch = new Intent(mContext, SplashScreenActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launch);
                ((Activity) mContext).finish();
            }
        }
    }

    /**
     * Reads the video width and height recorded in the file and hands them to applyScaleMode. Any
     * failure to read or parse them, such as missing metadata, is logged and leaves the view's
     * transform unchanged.
     */
    private void applyScaleFromPath(final TextureView view, String videoPath) {
        try {
            float videoWidth;
            float videoHeight;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.release();
            videoWidth = Float.parseFloat(widthValue);
            videoHeight = Float.parseFloat(heightValue);
            applyScaleMode(view, videoWidth, videoHeight, scaleMode);
        } catch (NumberFormatException e) {
            Log.d("TAG_ERROR",e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any check queued on the previous handler, then queues one on a new Handler bound to
     * the calling thread's looper. Calling it again therefore restarts the 300 ms wait instead of
     * starting a second loop.
     */
    private void schedulePositionCheck() {
        if (handler != null) {
            handler.removeCallbacks(mPositionChecker);
            handler = null;
        }
        handler = new Handler();
        handler.postDelayed(mPositionChecker, 300); // every 0.3 s
    }

    /**
     * Builds one player that reports to this view, plays on the music stream and logs info and
     * timed-text events. On an error it either restarts the device or hands over to the next item.
     */
    private MediaPlayer createMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        // Reads mMuted at the time of the call.
        if (mMuted) mp.setVolume(0, 0);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnVideoSizeChangedListener(this);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i("TAG_DEBUG_HANG", "ON INFO: WHAT: " + what + ", EXTRA: " + extra);
                return false;
            }
        });
        mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                Log.i("TAG_DEBUG_HANG", "ON TIMED TEXT: " + text.getText());
            }
        });
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("TAG_DEBUG_HANG", "ON ERROR AT WHAT: " + what + ", EXTRA: " + extra);
                // For a dead media server the device is restarted instead of moving to the next
                // item, and returning true stops MediaPlayer from calling onCompletion.
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    MyApplication.getInstance().restartDevice(mContext);
                    return true;
                } else {
                    // As the poller does near an item's end, the idle player gets the next item,
                    // unless the poller has already loaded it or a listener's list is on its last
                    // item. Returning false makes MediaPlayer call onCompletion next, which swaps
                    // the views and increments playSequence, or tells the listener the list ended.
                    if (!transitionStartDueToPos && !atListEnd()) switchToNext();
                    return false;
                }
            }
        });
        return mp;
    }

    /**
     * Closes out the current item and moves the index on. The shown time is reported when the
     * metadata covers the index and the business has ads reports on: a start at 10,000 ms and an
     * end at 25,400 ms give 15,400 ms, reported as round(15.4) = 15 s. At the last index it calls
     * the listener and stops the first player, or wraps to 0 if there is no listener; otherwise it
     * adds one.
     */
    private void advanceItem() {
        Date d = new Date();
        long completeTime = d.getTime();

        if (mCurrentVideoPlayingStartTimestamp > -1) {
            if (mVideoMetadataList != null && mVideoMetadataList.size() > mCurrentVideoPlaying) {
                // record
                long duration = completeTime - mCurrentVideoPlayingStartTimestamp;
                // A zero or negative span is not reported, but the timestamp below is still
                // cleared.
                if (duration > 0) {
                    Log.i("TAG_DEBUG_REPORT", "VIDEO PLAYLIST ITEM AT: " + mCurrentVideoPlaying + ", NAME: " + mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_name") +", UUID: " + mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_uuid")+ ", Showing time: " + Math.round((completeTime - mCurrentVideoPlayingStartTimestamp) / 1000f) + " seconds");
                    // only records if business enable
                    if (MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1) {
                        AdsDisplayReport report = new AdsDisplayReport(mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_uuid"), mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_name"), mCurrentVideoPlayingStartTimestamp, completeTime, Math.round(duration / 1000f));
                        AdsDisplayReport.insert(mContext, report);
                    }
                }
                // Cleared even when nothing was written, so the same span cannot be reported
                // again.
                mCurrentVideoPlayingStartTimestamp = -1;
            }
        }
        // With 3 items, index 2 is the last, since 2 + 1 >= 3.
        if (mVideoList != null && mCurrentVideoPlaying + 1 >= mVideoList.size()) {
            if (listener != null) {
                listener.onPlaylistEnd();
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                // Returns with the index unchanged and no new start time.
                return;
            }
            // No listener, so the list loops back to the first item.
            mCurrentVideoPlaying = 0;
            d = new Date();
        } else {
            mCurrentVideoPlaying++;
            d = new Date();
        }
        mCurrentVideoPlayingStartTimestamp = d.getTime();
    }

    /**
     * Advances the index and loads that item into the player that is not on screen: for odd
     * playSequence the first player is shown, so the second gets the item. Called by the poller
     * near an item's end and by onError, and marked as a loop load so the item starts silent.
     */
    private void switchToNext() {
        if (mVideoList.size() <= 0) return;
        advanceItem();
        MediaPlayer nextPlayer = playSequence % 2 == 1 ? mSecondMediaPlayer : mMediaPlayer;
        TextureView nextView = playSequence % 2 == 1 ? mSecondTextureView : mTextureView;
        playItem(nextPlayer, nextView, true);
    }

    /**
     * Stops polling, reports the current item's shown time as advanceItem does, then stops and
     * releases both players and sets them to null. Here the start time is cleared only when the
     * span was positive. Afterwards playItem returns early for lack of a player.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacks(mPositionChecker);
            handler = null;
        }
        Log.i("TAG_DEBUG_HANG", "DESTROY MEDIA PLAYER");
        if (mCurrentVideoPlayingStartTimestamp > -1) {
            if (mVideoMetadataList != null && mVideoMetadataList.size() > mCurrentVideoPlaying) {
                long completeTime = new Date().getTime();
                long timeDiff = completeTime - mCurrentVideoPlayingStartTimestamp;
                if (timeDiff > 0) {
                    Log.i("TAG_DEBUG_REPORT", "VIDEO PLAYLIST ITEM AT: " + mCurrentVideoPlaying + ", NAME: " + mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_name") + ", UUID: " + mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_uuid") + ", Showing time: " + Math.round((completeTime - mCurrentVideoPlayingStartTimestamp) / 1000f) + " seconds");
                    // only records if business enable
                    if (MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1) {
                        AdsDisplayReport report = new AdsDisplayReport(mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_uuid"), mVideoMetadataList.get(mCurrentVideoPlaying).optString("content_name"), mCurrentVideoPlayingStartTimestamp, completeTime, Math.round(timeDiff / 1000f));
                        AdsDisplayReport.insert(mContext, report);
                    }
                    mCurrentVideoPlayingStartTimestamp = -1;
                }
            }
        }
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.setSurface(null);
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        mMediaPlayer = null;

        mTextureView.lockCanvas();
        if (mSecondMediaPlayer != null) {
            if (mSecondMediaPlayer.isPlaying()) {
                mSecondMediaPlayer.setSurface(null);
                mSecondMediaPlayer.stop();
            }
            mSecondMediaPlayer.release();
        }
        mSecondMediaPlayer = null;
    }

    /**
     * Sets a transform on the TextureView, which by default stretches its content to its full
     * size, so that the video shows with a chosen aspect. "stretch" keeps the stretch, "fit"
     * shrinks the video to fit inside the view with bars, and every other mode enlarges it to
     * cover the view, cropped around an anchor. Zero or NaN sizes return without a change.
     */
    public void applyScaleMode(TextureView textureView, float videoWidth, float videoHeight, String scaleMode) {
        if (videoWidth == 0 || videoHeight == 0 || Double.isNaN(videoWidth) || Double.isNaN(videoHeight))
            return;
        // A null scaleMode would throw here.
        if (scaleMode.equals("stretch")) {
            //do nothing
            return;
        } else if (scaleMode.equals("fit")) {
            // Fit: start from the whole view and shrink whichever side is too long for the video's
            // ratio.
            float widthFit = mViewWidth;
            float heightFit = mViewHeight;
            float viewRatio = widthFit / heightFit;
            float vdoRatio = videoWidth / videoHeight;
            // Example: a 1920x1080 view (ratio 1.78) and a 1080x1920 video (0.5625); the video is
            // narrower, so widthFit = 1080 * 0.5625 = 607.5 and heightFit stays 1080.
            if (vdoRatio > viewRatio) {
                heightFit = widthFit / vdoRatio;
            } else {
                widthFit = heightFit * vdoRatio;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + mViewWidth + ", HEIGHT: " + mViewHeight + ", VDO WIDTH: " + videoWidth + ", HEIGHT: " + videoHeight);
            Log.i("TAG_DEBUG_VIDEO", "VIEW RATIO: " + viewRatio + ", VIDEO RATIO: " + vdoRatio + ", WIDTH FIT TO VIEW: " + widthFit + ", HEIGHT: " + heightFit);
            Log.i("TAG_DEBUG_VIDEO", "SCALE X: " + (mViewWidth / widthFit) + ", Y: " + (mViewHeight / heightFit));

            Matrix matrix = new Matrix();
            // The factors are fitted size over view size, here 607.5 / 1920 ≈ 0.32 and 1, about
            // the view's center, so the stretched image shrinks to the fitted box with equal bars
            // on each side.
            matrix.setScale(widthFit / mViewWidth, heightFit / mViewHeight, mViewWidth / 2.0f, mViewHeight / 2.0f);
            textureView.setTransform(matrix);
        } else {
            // Crop: size the video at the full view width, then compare its height with the
            // view's.
            float widthFit = mViewWidth;

            // video ratio
            float vdoRatio = videoWidth / videoHeight;

            // fill the panel with video
            float resizeHeight = widthFit / vdoRatio;
            float scaleX = 1f;
            float scaleY = 1f;
            // With a 1920x1080 view, a 1440x1080 video gives resizeHeight 1440 > 1080, so scaleY =
            // 1440 / 1080 ≈ 1.33 and the top and bottom are cut; a 2390x1000 video gives
            // resizeHeight ≈ 803 < 1080, so scaleX = 1080 / 803 ≈ 1.34 and the sides are cut.
            if (widthFit > mViewWidth && resizeHeight > mViewHeight) {
                scaleX = widthFit / mViewWidth;
                scaleY = resizeHeight / mViewHeight;
            } else if (widthFit < mViewWidth && resizeHeight < mViewHeight) {
                scaleX = mViewHeight / resizeHeight;
                scaleY = mViewWidth / widthFit;
            } else if (mViewWidth > widthFit) {
                scaleY = mViewWidth / widthFit / (mViewHeight / resizeHeight);
            } else if (mViewHeight > resizeHeight) {
                scaleX = mViewHeight / resizeHeight / (mViewWidth / widthFit);
            } else if (mViewHeight < resizeHeight) {
                scaleY = resizeHeight / mViewHeight;
            } else if (mViewWidth < widthFit) {
                scaleX = widthFit / mViewWidth;
            }

            Log.i("TAG_DEBUG_VIDEO", "CROP : " + scaleMode);
            // Unknown names fall back to center; only the local argument changes, not the field.
            if (scaleMode.equals("center") || scaleMode.equals("topleft") || scaleMode.equals("topright") || scaleMode.equals("bottomleft") || scaleMode.equals("bottomright")) {
                //do nothing
            } else {
                scaleMode = "center";
            }

            Log.i("TAG_DEBUG_VIDEO", "CROP : " + scaleMode);
            // The center pivot uses integer halves, e.g. 1080 / 2 = 540; a corner pivot keeps that
            // corner of the video fixed, so the opposite edges are the ones cut off.
            int pivotPointX = mViewWidth / 2;
            int pivotPointY = mViewHeight / 2;
            if (scaleMode.equals("topleft")) {
                pivotPointX = 0;
                pivotPointY = 0;
            } else if (scaleMode.equals("topright")) {
                pivotPointX = mViewWidth;
                pivotPointY = 0;
            } else if (scaleMode.equals("bottomleft")) {
                pivotPointX = 0;
                pivotPointY = mViewHeight;
            } else if (scaleMode.equals("bottomright")) {
                pivotPointX = mViewWidth;
                pivotPointY = mViewHeight;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + mViewWidth + ", HEIGHT: " + mViewHeight + ", VDO WIDTH: " + videoWidth + ", HEIGHT: " + videoHeight + ", SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);
            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + mViewWidth + ", HEIGHT: " + mViewHeight + ", VDO FIT WIDTH: " + widthFit + ", HEIGHT: " + resizeHeight + ", SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);

            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
            textureView.setTransform(matrix);
        }
    }

    /**
     * Replaces the list with no listener, volumes or metadata, so it loops and nothing is reported
     * until setMetadata supplies metadata.
     */
    public void setVideoList(List<String> videoList) {
        setPlaylist(videoList, null);
    }

    /**
     * Like setVideoList but keeps a listener; volumes and metadata are cleared.
     */
    public void setPlaylist(List<String> videoList, PlaylistEndListener listener) {
        setPlaylistWithMetadata(videoList, null, listener);
    }

    /**
     * Sets list, metadata and listener; volumes become null.
     */
    public void setPlaylistWithMetadata(List<String> videoList, List<JSONObject> videoMetadataList, PlaylistEndListener listener) {
        setPlaylistWithVolumes(videoList, null, videoMetadataList, listener);
    }

    /**
     * Takes over all four values, restarts from item 0 on the first player and clears the
     * early-load flag so the poller can hand over again. videoList must not be null, as its size
     * is read at once.
     */
    public void setPlaylistWithVolumes(List<String> videoList, List<Integer> videoVolumes, List<JSONObject> videoMetadataList, PlaylistEndListener listener) {
        this.mVideoList = videoList;
        this.mVideoVolumes = videoVolumes;
        this.listener = listener;
        this.mVideoMetadataList = videoMetadataList;

        if (mVideoList.size() < 0) return;
        mCurrentVideoPlaying = 0;
        mCurrentVideoPlayingStartTimestamp = (new Date()).getTime();
        // Restarts from item 0 on the first player: once its surface has come (playSequence > 0)
        // the sequence goes back to 1, the second player drops its item and polling starts again.
        if (playSequence > 0) playSequence = 1;
        transitionStartDueToPos = false;
        // Resetting drops any item the second player had loaded ahead.
        if (mSecondMediaPlayer != null) mSecondMediaPlayer.reset();
        // Restarts polling, which may have stopped at the previous list's end.
        schedulePositionCheck();
        mSecondTextureView.setVisibility(View.GONE);
        mTextureView.setVisibility(View.VISIBLE);
        // Per-item volume applies here, because this load is not marked as a loop load.
        playItem(mMediaPlayer, mTextureView, false);
    }

    /**
     * Replaces only the report metadata; playback and the index are untouched, so the entries need
     * to line up with the current list by index.
     */
    public void setMetadata(List<JSONObject> videoMetadataList) {
        this.mVideoMetadataList = videoMetadataList;
    }

    // returns the current frame of the visible texture view, or null if it is not available
    public Bitmap getScreenshot() {
        TextureView visibleView;
        // Odd playSequence means the first view is shown, matching how onCompletion swaps them.
        if (playSequence % 2 == 1) {
            if (!mTextureView.isAvailable()) return null;
            visibleView = mTextureView;
        } else {
            if (!mSecondTextureView.isAvailable()) return null;
            visibleView = mSecondTextureView;
        }
        // getBitmap copies the current frame at the view's size.
        return visibleView.getBitmap();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /** With a listener, playSequence has reached the list size: the last item is playing. */
    private boolean atListEnd() {
        // mVideoList must be non-null here; the poller checks this before calling.
        return playSequence >= mVideoList.size() && listener != null;
    }

    /**
     * Runs for whichever player finishes. Trace with 3 items and a listener: sequence 1 plays item
     * 0; the poller loads item 1 on the second player, and completion shows it and makes 2; item 2
     * goes to the first player, and completion makes 3. Now atListEnd holds, so the poller stops
     * and this method tells the listener when item 2 ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (atListEnd()) {
            // The listener is told only when the last index is current; in every atListEnd case
            // the method returns without swapping.
            if (mVideoList != null && mCurrentVideoPlaying + 1 >= mVideoList.size()) {
                Log.i("TAG_DEBUG_GAPLESS", "mVideoList != null && mCurrentVideoPlaying + 1 >= mVideoList.size()");
                if (listener != null) {
                    Log.i("TAG_DEBUG_GAPLESS", "LISTENER NOT NULL");
                    listener.onPlaylistEnd();
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                }
            }
            return;
        }

        // Odd: the first player just finished, so the second view is shown.
        if (playSequence % 2 == 1) {
            mTextureView.setVisibility(View.GONE);
            mSecondTextureView.setVisibility(View.VISIBLE);

            if (!mMuted) {
                // Full volume, not the per-item percentage, for the player now shown.
                mSecondMediaPlayer.setVolume(1, 1);
            }
        } else {
            mTextureView.setVisibility(View.VISIBLE);
            mSecondTextureView.setVisibility(View.GONE);
            if (!mMuted) {
                mMediaPlayer.setVolume(1, 1);
            }
        }
        // Clearing the flag lets the poller load the next item ahead for the newly shown player.
        transitionStartDueToPos = false;
        playSequence++;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i("TAG_DEBUG_HANG", "ON PREPARED");
        // without a player, restart from the splash screen

        if (mp != null) {
            mp.start();
        } else {
            Intent launch = new Intent(mContext, SplashScreenActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(launch);
            ((Activity) mContext).finish();
        }
    }

    /**
     * Size changes are ignored; scaling comes from the file's metadata in applyScaleFromPath.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }
}
