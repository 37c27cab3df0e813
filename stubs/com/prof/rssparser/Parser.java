package com.prof.rssparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for RSS-Parser's Parser (com.prof.rssparser 2.x, not served here): execute(url) fetches
 * the feed on a background thread, reads the title of each RSS item or Atom entry and hands the
 * list to the listener set with onFinish, on that thread.
 */
public class Parser {
    private OnTaskCompleted listener;

    public void onFinish(OnTaskCompleted listener) {
        this.listener = listener;
    }

    public void execute(final String url) {
        new Thread(() -> {
            List<Article> articles;
            try {
                articles = parse(url);
            } catch (Exception e) {
                if (listener != null) listener.onError(e);
                return;
            }
            if (listener != null) listener.onTaskCompleted(articles);
        }).start();
    }

    /**
     * Only titles are read; the library's parser also fills each article's link, date,
     * description, image and categories.
     */
    private static List<Article> parse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        List<Article> articles = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && (name.equals("item") || name.equals("entry"))) {
                    inItem = true;
                } else if (event == XmlPullParser.END_TAG && (name.equals("item") || name.equals("entry"))) {
                    inItem = false;
                } else if (event == XmlPullParser.START_TAG && inItem && name.equals("title")) {
                    articles.add(new Article(parser.nextText().trim()));
                }
            }
        } finally {
            connection.disconnect();
        }
        return articles;
    }
}
