package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

/**
 * Stand-in for android-youtube-player 10.x PlayerUiController (not served): the toggles the app
 * calls. The stand-in player draws no controls of its own, so they change nothing.
 */
public interface PlayerUiController {
    default PlayerUiController showUi(boolean show) { return this; }
    default PlayerUiController showPlayPauseButton(boolean show) { return this; }
    default PlayerUiController enableLiveVideoUi(boolean enable) { return this; }
    default PlayerUiController showCustomAction1(boolean show) { return this; }
    default PlayerUiController showCustomAction2(boolean show) { return this; }
    default PlayerUiController showMenuButton(boolean show) { return this; }
    default PlayerUiController showCurrentTime(boolean show) { return this; }
    default PlayerUiController showDuration(boolean show) { return this; }
    default PlayerUiController showBufferingProgress(boolean show) { return this; }
    default PlayerUiController showYouTubeButton(boolean show) { return this; }
}
