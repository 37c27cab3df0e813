package com.prof.rssparser;

import java.util.List;

/**
 * Stand-in for RSS-Parser's callback (com.prof.rssparser 2.x, not served here): receives the
 * feed's items, or the error that stopped the fetch or the parse.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(List<Article> list);

    void onError(Exception exception);
}
