package com.jalsano.jalsano;

import java.io.Serializable;

/**
 * A received notification, as listed by NotificationsActivity and saved as JSON in the "notifs"
 * preference. type is the link type ("web" or "apptab") and url the web link or the tab link.
 */
public class SerializableNotification implements Serializable {

    private String title;
    private String content;
    private String date;
    private String hour;
    public String url;
    public String type;

    public SerializableNotification(String title, String content, String date, String hour, String url, String type) {
        this.title = title;
        this.content = content;
        this.date = date;
        this.hour = hour;
        this.url = url;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }
}
