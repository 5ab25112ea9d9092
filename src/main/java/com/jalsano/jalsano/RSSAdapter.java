/*
 * Fills the RSS list rows and handles their taps. setData copies the items, rewrites their dates
 * for display and refreshes the list. getView then shows each row as "date: title", with an image
 * taken from the first img tag in the item's description or content, else from the media
 * enclosure, else a default drawable. A tap opens RSSItemPreviewActivity with the item's title,
 * text, date, link and the same image choice. Images load through a Volley ImageLoader with a
 * small memory cache, while getBitmapFromURL and its AsyncTask fetch a bitmap directly over HTTP.
 */
package com.jalsano.jalsano;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import rejasupotaro.asyncrssclient.RssItem;

public class RSSAdapter extends BaseAdapter implements ListAdapter{
    protected LayoutInflater inflater;
    protected List<RssItem> data;
    protected ImageLoader imgLoader;
    protected DateFormat inputFormat;
    protected DateFormat outputFormat;
    protected RSSActivity act;
    protected ListView lv;

    RSSAdapter(RSSActivity act, ListView lv) {
        this.act = act;
        this.lv = lv;
        this.inflater = LayoutInflater.from(act);
        imgLoader = new ImageLoader(Jalsano.requestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache counts entries here, not bytes, so at most ten bitmaps are kept.
                    private final LruCache<String, Bitmap> mCache = new LruCache<>(10);
                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }

                    @Override
                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });

        // Feed dates in the weekday, day, month, year, time and zone pattern are reformatted as
        // day/month/year.
        this.inputFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        this.outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        // The tap listener is registered once here and reads data at tap time, so it follows later
        // setData calls.
        setOnClickListener();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position rather than the item.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = inflater.inflate(R.layout.rss_item_list, parent, false);
        }

        NetworkImageView img = view.findViewById(R.id.rss_item_img_tv);
        TextView title = view.findViewById(R.id.rss_item_title_date_tv);

        if (data != null) {
            try {

                RssItem curItem = data.get(position);

                setImage(curItem, img);
                // pubDate here is already the display form from setData, or "DATE" when the feed
                // gave none.
                String titleText = curItem.getPubDate() + ": " + curItem.getTitle();

                title.setText(titleText);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    static class ViewHolder {
        NetworkImageView rss_item_img_tv;
        TextView rss_item_title_date_tv;
    }

    private void setImage(RssItem item, NetworkImageView view){
        // An item with neither description nor content is parsed as empty text, so it falls
        // through to the enclosure or the default image.
        Document doc = Jsoup.parse(getDescriptionOrContent(item) != null ? getDescriptionOrContent(item) : "");
        Element imgTag = doc.select("img").first();
        if (imgTag != null) {
            String imgUrl = imgTag.attr("src");
            // An img tag with an empty src is treated like a missing tag.
            if (!imgUrl.isEmpty()) {
                view.setImageUrl(imgUrl, imgLoader);
            } else if (item.getMediaEnclosure() != null) {
                setImageFromEnclosure(item, view);
            } else {
                // The placeholder is set as the error, default and current image, so the row shows
                // it at once and after any failed load.
                view.setErrorImageResId(R.drawable.default_actus);
                view.setDefaultImageResId(R.drawable.default_actus);
                view.setImageResource(R.drawable.default_actus);
            }
        }
        else {
            if(item.getMediaEnclosure() != null) {
                setImageFromEnclosure(item, view);
            }
            else{
                view.setErrorImageResId(R.drawable.default_actus);
                view.setDefaultImageResId(R.drawable.default_actus);
                view.setImageResource(R.drawable.default_actus);
            }
        }
    }

    /**
     * Callers check getMediaEnclosure for null first.
     */
    private void setImageFromEnclosure(RssItem item, NetworkImageView view) {
        String imgUrl = item.getMediaEnclosure().getUrl().toString();

        view.setImageUrl(imgUrl, imgLoader);
    }

    private String getDescriptionOrContent(RssItem item) {
        // Prefers the description; content is used only when the description is null.
        return item.getDescription() == null ? item.getContent() : item.getDescription();
    }

    /**
     * Copies the list, but the RssItem objects are shared and their pubDate is rewritten in place.
     * A date that does not follow the input format is shown as it is.
     */
    public void setData(List<RssItem> rssItemList) {
        try {
            this.data = new ArrayList<>(rssItemList);

            for (RssItem curItem : data) {
                if (curItem.getPubDate() != null) {
                    Date date = inputFormat.parse(curItem.getPubDate(), new ParsePosition(0));
                    if (date != null) {
                        curItem.setPubDate(outputFormat.format(date));
                    }
                } else {
                    // Items without a date show the literal "DATE".
                    curItem.setPubDate("DATE");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
        // Every successful load, including a refresh, ends the activity's progress bar here.
        act.hideProgressBar();
    }

    private void setOnClickListener() {
        this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // The id is the position, as getItemId returns it.
                RssItem currentRSSItem = data.get((int) id);
                if (currentRSSItem != null) {

                    Intent preview = new Intent(act, RSSItemPreviewActivity.class);
                    // The image extra is added only when an image is found, following the same
                    // order as setImage; otherwise the preview gets no "img".
                    if (currentRSSItem.getContent() != null || currentRSSItem.getDescription() != null) {

                        Document doc = Jsoup.parse(getDescriptionOrContent(currentRSSItem));
                        Element imgTag = doc.select("img").first();
                        if (imgTag != null && !imgTag.attr("src").isEmpty()) {
                            String imgUrl = imgTag.attr("src");
                            preview.putExtra("img", imgUrl);
                        } else if (currentRSSItem.getMediaEnclosure() != null) {
                            String imgUrl = currentRSSItem.getMediaEnclosure().getUrl().toString();
                            preview.putExtra("img", imgUrl);
                        }
                    }

                    preview.putExtra("title", currentRSSItem.getTitle());
                    preview.putExtra("description", getDescriptionOrContent(currentRSSItem));
                    // The date passed on is the display form set by setData.
                    preview.putExtra("date", currentRSSItem.getPubDate());
                    preview.putExtra("link", currentRSSItem.getLink());
                    preview.putExtra("type", "news");

                    act.startActivity(preview);
                }
            }
        });
    }

    /**
     * Downloads and decodes an image synchronously, so it must run off the main thread; any I/O
     * failure returns null, and the stream is closed before the connection is disconnected in
     * finally.
     */
    private static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs getBitmapFromURL in the background for the first URL given to execute.
     */
    static class ConvertURLToBitmapTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return RSSAdapter.getBitmapFromURL(params[0]);
        }
    }
}
