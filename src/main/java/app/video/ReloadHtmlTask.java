/*
 * Runs a minute after a new marquee page is loaded and calls the timeline view's loadRssFeed
 * again, passing back every setting the callback holds.
 */
package app.video;

class ReloadHtmlTask implements Runnable {
    final LoadHtmlTask loadTask;

    ReloadHtmlTask(LoadHtmlTask loadHtmlTask) {
        this.loadTask = loadHtmlTask;
    }

    @Override
    public void run() {
        NewsFeedCallback callback = this.loadTask.task.callback;
        callback.timelineView.loadRssFeed(callback.webView, callback.rssUrl, callback.textColor, callback.scrollAmount, callback.scrollDirection, callback.fontId, callback.style, callback.fontUrl, callback.fontFamily, callback.fontStyle);
    }
}
