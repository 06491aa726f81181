/*
 * Plain data holder for one news item, filled field by field through its setters; fields never set
 * stay null, or zero for newsId.
 */
package com.garmerel.circus.model;

/**
 * One news item of the event, as the server's getEventNews lists it.
 */
public class EventNew {

    private int newsId;
    private String title;
    private String desc;
    private String imageUrl;

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
