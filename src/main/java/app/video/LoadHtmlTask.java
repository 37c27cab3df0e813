/*
 * Loads the marquee page into the web view with assets as the base URL, so relative font paths
 * resolve, then asks for a feed reload a minute later.
 */
package app.video;

import android.os.Handler;

class LoadHtmlTask implements Runnable {
    final MarqueeHtmlTask task;

    LoadHtmlTask(MarqueeHtmlTask marqueeHtmlTask) {
        this.task = marqueeHtmlTask;
    }

    @Override
    public void run() {
        this.task.callback.webView.loadDataWithBaseURL("file:///android_asset/", this.task.html, "text/html; charset=utf-8", "utf-8", null);
        new Handler().postDelayed(new ReloadHtmlTask(this), 60000);
    }
}
