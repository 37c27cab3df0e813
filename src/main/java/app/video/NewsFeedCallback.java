/*
 * Receives parsed RSS articles and joins their titles into one HTML-escaped line. If that line
 * changed, it builds a page with a scrolling marquee in the chosen font and colour and sends it
 * through MarqueeHtmlTask and LoadHtmlTask on the UI thread. An unchanged line or an error goes
 * through ReloadScheduler instead. Both paths end by calling timelineView.loadRssFeed again after
 * a delay, with the settings held in these final fields. The text currently shown lives in
 * timelineView.defaultText and is shared across cycles.
 */
package app.video;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import co.branotec.application.MyApplication;
import co.branotec.model.DownloadObject;

import com.google.gson.Gson;
import com.prof.rssparser.Article;
import com.prof.rssparser.OnTaskCompleted;

import java.io.File;
import java.util.List;

class NewsFeedCallback implements OnTaskCompleted {
    final String fontFamily;
    final String fontId;
    final String style;
    final String fontStyle;
    final String fontUrl;
    final String rssUrl;
    final String scrollAmount;
    final String scrollDirection;
    final String textColor;
    final TimelineView timelineView;
    final WebView webView;

    NewsFeedCallback(TimelineView timelineView, WebView webView, String rssUrl, String textColor, String scrollAmount, String scrollDirection, String fontId, String style, String fontUrl, String fontFamily, String fontStyle) {
        this.timelineView = timelineView;
        this.webView = webView;
        this.rssUrl = rssUrl;
        this.textColor = textColor;
        this.scrollAmount = scrollAmount;
        this.scrollDirection = scrollDirection;
        this.fontId = fontId;
        this.style = style;
        this.fontUrl = fontUrl;
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
    }

    @Override
    public void onTaskCompleted(List<Article> articles) {
        String pathEnd;
        StringBuilder fontPathBuilder;
        int i = 0;
        Log.i("TAG_DEBUG_JSON", new Gson().toJson(articles));
        String summary = "";
        while (i < articles.size()) {
            Article article = articles.get(i);
            // The separator goes only between titles: two non-breaking spaces, a bullet, then two
            // more.
            if (!summary.equals("")) {
                summary = summary + "&nbsp;&nbsp;•&nbsp;&nbsp;";
            }
            // String.valueOf turns a null title into the text "null", and htmlEncode makes angle
            // brackets and ampersands in titles show as text.
            summary = summary + TextUtils.htmlEncode(String.valueOf(article.getTitle()));
            i++;
        }
        Log.i("TAG_DEBUG_RSSFEED", "SUMMARY: " + summary);
        // An empty article list gives an empty summary, which replaces the shown text unless that
        // text is also empty.
        if (this.timelineView.defaultText.equals(summary)) {
            Log.i("TAG_DEBUG_RSSFEED", "SAME OLD");
            ((Activity) this.timelineView.context).runOnUiThread(new ReloadScheduler(this));
            return;
        }
        Log.i("TAG_DEBUG_RSSFEED", "NEW NEWS");
        this.timelineView.defaultText = summary;
        // These four families have only a Regular file, e.g. "Itim" gives fonts/Itim-Regular.ttf.
        // The match ignores case, but the path keeps the given spelling.
        if (this.fontFamily.toLowerCase().equals("chonburi") || this.fontFamily.toLowerCase().equals("pattaya") || this.fontFamily.toLowerCase().equals("itim") || this.fontFamily.toLowerCase().equals("sriracha")) {
            fontPathBuilder = new StringBuilder();
            fontPathBuilder.append("fonts/");
            fontPathBuilder.append(this.fontFamily);
            pathEnd = "-Regular.ttf";
        } else {
            // A UUID font id with a source URL points to a downloaded font file
            if (this.fontId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}") && !TextUtils.isEmpty(this.fontUrl)) {
                fontPathBuilder = new StringBuilder();
                fontPathBuilder.append(MyApplication.getInstance().getCacheFolder());
                fontPathBuilder.append(File.separator);
                pathEnd = DownloadObject.getLocalPathBySourceURL(this.timelineView.context, this.fontUrl);
            } else {
                // Other families use family-style naming, e.g. Family and Bold give
                // fonts/Family-Bold.ttf.
                fontPathBuilder = new StringBuilder();
                fontPathBuilder.append("fonts/");
                fontPathBuilder.append(this.fontFamily);
                fontPathBuilder.append("-");
                fontPathBuilder.append(this.fontStyle);
                pathEnd = ".ttf";
            }
        }
        fontPathBuilder.append(pathEnd);
        String fontPath = fontPathBuilder.toString();
        // Density converts the view height from pixels to CSS pixels for the line height, e.g. 150
        // px at density 1.5 gives 100px, so one line fills the block's height.
        DisplayMetrics displayMetrics = this.timelineView.getResources().getDisplayMetrics();
        ((Activity) this.timelineView.context).runOnUiThread(new MarqueeHtmlTask(this, "<html><head><style type='text/css'>" + "@font-face { font-family: 'CustomFont'; src: url('" + fontPath + "'); } " + "body { font-family: CustomFont; }" + "</style>" + "</head>" + "<body style='padding: 0px; margin: 0px;'>" + "<marquee style='height: 100%;  font-size: 55vh; color: " + this.textColor + "; line-height: " + ((int) (this.timelineView.height / displayMetrics.density)) + "px;' behavior='scroll' direction='" + this.scrollDirection + "' scrollamount='" + this.scrollAmount + "'>" + this.timelineView.defaultText + "</marquee>" + "</body></html>"));
    }

    @Override
    public void onError(Exception exc) {
        exc.printStackTrace();
        // Tries again after the same wait as an unchanged feed.
        ((Activity) this.timelineView.context).runOnUiThread(new ReloadScheduler(this));
    }
}
