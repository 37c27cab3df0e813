/*
 * Listens to an ExoPlayer instance and, on a playback error, posts PlayStartTask to prepare the
 * same player again three seconds later.
 */
package app.video;

import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

class PlayerListener implements Player.Listener {
    final SimpleExoPlayer player;

    PlayerListener(TimelineView timelineView, SimpleExoPlayer player) {
        this.player = player;
    }

    // Retries the player three seconds after this callback
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Each error schedules one more attempt, with no limit on how many.
        new Handler().postDelayed(new PlayStartTask(this), 3000L);
    }
}
