/*
 * Runs on the UI thread when the feed is unchanged or has failed; waits one minute, then posts
 * ReloadTask.
 */
package app.video;

import android.os.Handler;

class ReloadScheduler implements Runnable {
    final NewsFeedCallback callback;

    ReloadScheduler(NewsFeedCallback newsFeedCallback) {
        this.callback = newsFeedCallback;
    }

    @Override
    public void run() {
        new Handler().postDelayed(new ReloadTask(this), 60000);
    }
}
