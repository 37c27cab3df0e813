/*
 * Shows nothing; the library's view gets a player only after initialize with a developer key and a
 * listener.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the official YouTube Android Player API's YouTubePlayerView (not on Maven): only its type is used. */
public class YouTubePlayerView extends FrameLayout {
    public YouTubePlayerView(Context context) {
        super(context);
    }
}
