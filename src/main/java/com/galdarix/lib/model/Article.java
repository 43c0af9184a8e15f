/*
 * Represents an article that round-trips through Gson; ToBookmark copies it into a Bookmark.
 */
package com.galdarix.lib.model;

import com.google.gson.Gson;

public class Article {
    public long uid;
    public String href;
    public String title;
    public long tick;
    public String createDate;
    public String content2;

    /**
     * Copies uid, href, title, createDate and content2 only; tick is dropped, and the bookmark's
     * name and updateDate stay unset for the caller to fill.
     */
    public Bookmark ToBookmark() {
        Bookmark bookmark = new Bookmark();
        bookmark.uid = this.uid;
        bookmark.href = this.href;
        bookmark.title = this.title;
        bookmark.createDate = this.createDate;
        bookmark.content2 = this.content2;
        return bookmark;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public static Article FromJsonString(String str) {
        return new Gson().fromJson(str, Article.class);
    }
}
