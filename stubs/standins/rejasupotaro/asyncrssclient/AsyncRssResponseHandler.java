// Stand-in for the RSS client library rejasupotaro/AsyncRssClient, which no registry serves: the
// answer of AsyncRssClient.read, called on the main thread.
package rejasupotaro.asyncrssclient;

import org.apache.http.Header;

public abstract class AsyncRssResponseHandler {
    public abstract void onSuccess(RssFeed rssFeed);

    /** statusCode is 0 and headers and body null when no HTTP answer came. */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
