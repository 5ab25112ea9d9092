// Stand-in for the RSS client library rejasupotaro/AsyncRssClient, which no registry serves: fetches
// a feed on a background thread, parses RSS 2.0 and answers the handler on the main thread.
package rejasupotaro.asyncrssclient;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AsyncRssClient {
    private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    private static final String NS_MEDIA = "http://search.yahoo.com/mrss/";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncRssClient() {
    }

    public void read(final String url, final AsyncRssResponseHandler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, handler);
            }
        }, "AsyncRssClient");
        thread.setDaemon(true);
        thread.start();
    }

    private void fetch(String url, final AsyncRssResponseHandler handler) {
        int status = 0;
        Header[] headers = null;
        byte[] body = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                status = connection.getResponseCode();
                headers = headersOf(connection);
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                body = in == null ? null : readAll(in);
            } finally {
                connection.disconnect();
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            final RssFeed feed = parse(body);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onSuccess(feed);
                }
            });
        } catch (final Exception e) {
            final int failedStatus = status;
            final Header[] failedHeaders = headers;
            final byte[] failedBody = body;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onFailure(failedStatus, failedHeaders, failedBody, e);
                }
            });
        }
    }

    private static Header[] headersOf(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() == null) continue;
            for (String value : field.getValue()) {
                headers.add(new BasicHeader(field.getKey(), value));
            }
        }
        return headers.toArray(new Header[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static RssFeed parse(byte[] body) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser read it from the XML declaration.
        parser.setInput(new ByteArrayInputStream(body), null);

        String channelTitle = null;
        List<RssItem> items = new ArrayList<>();
        RssItem item = null;
        int itemDepth = 0;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                if (item != null && parser.getDepth() == itemDepth) {
                    items.add(item);
                    item = null;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) continue;

            String ns = parser.getNamespace();
            String name = parser.getName();
            boolean plain = ns == null || ns.isEmpty();

            if (item == null) {
                if (plain && "item".equals(name)) {
                    item = new RssItem();
                    itemDepth = parser.getDepth();
                } else if (plain && "title".equals(name) && channelTitle == null && parser.getDepth() == 3) {
                    // rss > channel > title
                    channelTitle = readText(parser);
                }
            } else if (parser.getDepth() == itemDepth + 1) {
                if (plain && "title".equals(name)) {
                    item.title = readText(parser);
                } else if (plain && "link".equals(name)) {
                    item.link = readText(parser);
                } else if (plain && "description".equals(name)) {
                    item.description = readText(parser);
                } else if (plain && "pubDate".equals(name)) {
                    item.pubDate = readText(parser);
                } else if (NS_CONTENT.equals(ns) && "encoded".equals(name)) {
                    item.content = readText(parser);
                } else if (item.mediaEnclosure == null
                        && ((plain && "enclosure".equals(name)) || (NS_MEDIA.equals(ns) && "content".equals(name)))) {
                    String mediaUrl = attribute(parser, "url");
                    if (mediaUrl != null && !mediaUrl.isEmpty()) {
                        item.mediaEnclosure = new MediaEnclosure(Uri.parse(mediaUrl.trim()));
                    }
                }
            }
        }
        return new RssFeed(channelTitle, items);
    }

    /** Text (and CDATA) of the current element, up to its end tag; nested tags are skipped. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        int event;
        while (!((event = parser.next()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString().trim();
    }

    private static String attribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }
}
