/*
 * The library's interface also has loadVideo, cueVideo, play, pause and seek calls.
 */
package com.google.android.youtube.player;

/** Stand-in for the official YouTube Android Player API's YouTubePlayer (not on Maven): the release call the app makes. */
public interface YouTubePlayer {
    void release();
}
