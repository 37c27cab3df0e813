package app.video;

import android.os.Handler;

class LoadHtmlTask implements Runnable {
    final MarqueeHtmlTask task;

    LoadHtmlTask(MarqueeHtmlTask marqueeHtmlTask) {
        this.task = marqueeHtmlTask;
    }

    @Override
    public void run() {
        MarqueeHtmlTask marqueeHtmlTask = this.task;
        marqueeHtmlTask.callback.webView.loadDataWithBaseURL("file:///android_asset/", marqueeHtmlTask.html, "text/html; charset=utf-8", "utf-8", null);
        new Handler().postDelayed(new ReloadHtmlTask(this), 60000);
    }
}
