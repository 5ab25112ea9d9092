// Stand-in for the RSS client library rejasupotaro/AsyncRssClient, which no registry serves: one
// <item> of a feed. Absent elements are null.
package rejasupotaro.asyncrssclient;

public class RssItem {
    String title;
    String link;
    String description;
    String content;
    String pubDate;
    MediaEnclosure mediaEnclosure;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    /** The content:encoded element. */
    public String getContent() {
        return content;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public MediaEnclosure getMediaEnclosure() {
        return mediaEnclosure;
    }
}
