/*
 * The library's Article also has link, date, description, image and author fields, with setters.
 */
package com.prof.rssparser;

/**
 * Stand-in for RSS-Parser's feed item (com.prof.rssparser 2.x, not served here): the item's title.
 */
public class Article {
    private final String title;

    Article(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
