package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

/** Stand-in for android-youtube-player 10.x PlayerConstants (not served): the player states and the quality type. */
public class PlayerConstants {
    public enum PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }

    /**
     * The library's PlaybackQuality also has levels such as SMALL, MEDIUM and HD720.
     */
    public enum PlaybackQuality { UNKNOWN }
}
