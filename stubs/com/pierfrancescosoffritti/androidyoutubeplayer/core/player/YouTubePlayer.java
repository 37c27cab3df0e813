/*
 * The library's interface also has cueVideo, pause and setVolume.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

/** Stand-in for android-youtube-player 10.x YouTubePlayer (not served): the calls the app makes. */
public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void seekTo(float seconds);

    void play();
}
