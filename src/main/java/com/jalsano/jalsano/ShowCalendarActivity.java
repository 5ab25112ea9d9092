package com.jalsano.jalsano;

/**
 * Shows one event, received as JSON in the "event" extra: title, category, "date - ends", picture
 * and the HTML text ("desc").
 */
public class ShowCalendarActivity extends ShowNewsActivity {

    public ShowCalendarActivity() {
        super("event", R.string.title_activity_calendar);
    }
}
