/*
 * Carries the built page HTML and, once run on the UI thread, waits one second before passing it
 * to LoadHtmlTask.
 */
package app.video;

import android.os.Handler;

class MarqueeHtmlTask implements Runnable {
    final NewsFeedCallback callback;
    final String html;

    MarqueeHtmlTask(NewsFeedCallback newsFeedCallback, String html) {
        this.callback = newsFeedCallback;
        this.html = html;
    }

    @Override
    public void run() {
        new Handler().postDelayed(new LoadHtmlTask(this), 1000);
    }
}
