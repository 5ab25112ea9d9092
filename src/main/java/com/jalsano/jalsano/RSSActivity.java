/*
 * Shows an RSS feed whose URL arrives as the "url" extra and lists its items through RSSAdapter,
 * which also handles taps. The feed is read once in onCreate and again on each swipe-to-refresh,
 * both times through the same response handler. That handler sorts the items by date before
 * handing them to the adapter and stops the refresh indicator; a failure shows a toast instead.
 * The adapter calls hideProgressBar back once data is set.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

import rejasupotaro.asyncrssclient.AsyncRssClient;
import rejasupotaro.asyncrssclient.AsyncRssResponseHandler;
import rejasupotaro.asyncrssclient.RssFeed;
import rejasupotaro.asyncrssclient.RssItem;

public class RSSActivity extends AppCompatActivity{
    protected RSSAdapter adt;
    protected ListView list;
    protected SwipeRefreshLayout swipeLayout;
    protected AsyncRssClient client;
    protected AsyncRssResponseHandler responseHandler;
    /**
     * Null until the first successful read.
     */
    protected List<RssItem> rssItemList;
    protected String urlStr;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_activity);

        list = findViewById(R.id.rsslist);
        progressBar = findViewById(R.id.rss_progress_bar);

        swipeLayout = findViewById(R.id.swipe_container_rss);

        adt = new RSSAdapter(this, list);
        list.setAdapter(adt);

        Bundle extras = getIntent().getExtras();
        // The toolbar and title are set up only when extras are present; without extras urlStr
        // stays null.
        if(extras != null) {
            urlStr = extras.getString("url");

            Toolbar toolbar = findViewById(R.id.toolbar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Jalsano.customColor);
            }

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setBackgroundColor(Jalsano.customColor);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            Bundle b = getIntent().getExtras();
            String cat = null;
            if (b != null) {
                cat = b.getString("title");
                // Records an analytics event named after the screen title.
                FlurryAgent.logEvent("RSS : " + b.getString("title"));
            }
            TextView titleView = findViewById(R.id.toolbar_title);
            if (titleView != null) {
                // A title that is missing, or given as the text "null", falls back to a generic
                // string resource.
                if (cat != null && !cat.equals("null")) {
                    titleView.setText(cat);
                }
                else {
                    titleView.setText(R.string.title_activity_category);
                }
            }
        }

        rssItemList = null;
        client = new AsyncRssClient();
        responseHandler = new AsyncRssResponseHandler() {
            @Override
            public void onSuccess(RssFeed feed) {
                // set the RSS items, sorted by date
                rssItemList = feed.getRssItems();
                Collections.sort(rssItemList, new Comparator<RssItem>() {
                    // The pattern omits the time, and parse ignores trailing text. Items from the
                    // same day therefore compare equal, oldest day first; a missing or unreadable
                    // date counts as the oldest.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
                    @Override
                    public int compare(RssItem lhs, RssItem rhs) {
                        return date(lhs).compareTo(date(rhs));
                    }

                    private Date date(RssItem item) {
                        // parse with a ParsePosition returns null rather than throwing when the
                        // text does not match.
                        Date date = item.getPubDate() == null ? null : dateFormat.parse(item.getPubDate(), new ParsePosition(0));
                        return date == null ? new Date(0) : date;
                    }
                });
                // The sort must run before setData, which rewrites each pubDate into
                // day/month/year form that the comparator's pattern could no longer parse.
                adt.setData(rssItemList);
                setTitle(feed.getTitle());
                // Ends the pull-to-refresh animation; the first load's progress bar is hidden by
                // setData.
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBody,
                                  Throwable error) {
                // Both indicators are stopped so that a failed load or refresh does not leave
                // either one spinning.
                swipeLayout.setRefreshing(false);
                hideProgressBar();
                Toast.makeText(RSSActivity.this, R.string.rssLoadError, Toast.LENGTH_LONG).show();
                error.printStackTrace();
            }
        };


        swipeLayout.setOnRefreshListener(   new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(){
                // A refresh re-reads the same URL and replaces the adapter's data through
                // onSuccess.
                client.read(urlStr, responseHandler);
            }
        });

        swipeLayout.setColorSchemeColors(Jalsano.customColor);

        // initial load of the feed
        client.read(urlStr, responseHandler);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedState){
        savedState.putString("url", urlStr);
        super.onSaveInstanceState(savedState);
    }

    /**
     * Called by RSSAdapter.setData once items are set.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }
}
