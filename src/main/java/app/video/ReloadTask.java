/*
 * After the one-minute wait, calls the timeline view's loadRssFeed with the same web view, URL and
 * styling the previous callback held. It mirrors ReloadHtmlTask but is reached without loading a
 * new page.
 */
package app.video;

class ReloadTask implements Runnable {
    final ReloadScheduler scheduler;

    ReloadTask(ReloadScheduler reloadScheduler) {
        this.scheduler = reloadScheduler;
    }

    @Override
    public void run() {
        NewsFeedCallback newsFeedCallback = this.scheduler.callback;
        newsFeedCallback.timelineView.loadRssFeed(newsFeedCallback.webView, newsFeedCallback.rssUrl, newsFeedCallback.textColor, newsFeedCallback.scrollAmount, newsFeedCallback.scrollDirection, newsFeedCallback.fontId, newsFeedCallback.style, newsFeedCallback.fontUrl, newsFeedCallback.fontFamily, newsFeedCallback.fontStyle);
    }
}
