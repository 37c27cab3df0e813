/*
 * Calls prepare again on the listener's player, serving as the delayed retry after a playback
 * error.
 */
package app.video;

class PlayStartTask implements Runnable {
    final PlayerListener listener;

    PlayStartTask(PlayerListener playerListener) {
        this.listener = playerListener;
    }

    @Override
    public void run() {
        this.listener.player.prepare();
    }
}
