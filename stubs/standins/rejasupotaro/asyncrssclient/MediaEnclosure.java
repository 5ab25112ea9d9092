// Stand-in for the RSS client library rejasupotaro/AsyncRssClient, which no registry serves: the
// media of an item (<enclosure url> or <media:content url>).
package rejasupotaro.asyncrssclient;

import android.net.Uri;

public class MediaEnclosure {
    private final Uri url;

    MediaEnclosure(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
