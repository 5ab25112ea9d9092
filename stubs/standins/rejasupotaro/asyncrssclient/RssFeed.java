// Stand-in for the RSS client library rejasupotaro/AsyncRssClient, which no registry serves: a
// parsed RSS 2.0 channel.
package rejasupotaro.asyncrssclient;

import java.util.List;

public class RssFeed {
    private final String title;
    private final List<RssItem> rssItems;

    RssFeed(String title, List<RssItem> rssItems) {
        this.title = title;
        this.rssItems = rssItems;
    }

    public String getTitle() {
        return title;
    }

    /** The items in feed order; the list may be modified (sorted) by the caller. */
    public List<RssItem> getRssItems() {
        return rssItems;
    }
}
