/*
 * Binds a JSONArray of news objects to a ListView. Each row shows the category, date, title and a
 * network image, and tapping a row opens ShowNewsActivity with that object passed as a JSON
 * string. The constructor puts the click listener on the ListView itself, so each new adapter
 * replaces the previous one's listener. Both getView and the click listener read entries through
 * getItem, so positions always refer to this adapter's own array, whether that array is the full
 * feed or a filtered one.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter implements ListAdapter {

    private JSONArray news;
    private Context context;
    private ListView listView;

    /**
     * The ListView passed in must be the one this adapter is set on, because the click listener is
     * attached to it here.
     */
    public NewsAdapter(JSONArray news, Context context, ListView listview) {
        this.news = news;
        this.context = context;
        this.listView = listview;
        setOnClickListener();
    }

    @Override
    public int getCount() {
        // A null array, such as news that has not loaded yet, shows an empty list instead of
        // failing.
        if(news != null) {
            return news.length();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        try {
            // Returns null when the entry at this position is not a JSON object. The click
            // listener checks for that null.
            return news.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(this.context);
            // attachToRoot is false because the ListView adds the returned row itself.
            v = vi.inflate(R.layout.new_list_item, viewGroup, false);
        }

        NetworkImageView underlyingImage = v.findViewById(R.id.newsImg);
        TextView textCategory = v.findViewById(R.id.newsCategory);
        // Recycled rows are re-colored on every bind as well.
        textCategory.setTextColor(Jalsano.customColor);
        TextView textDate = v.findViewById(R.id.newsDate);
        TextView textTitle = v.findViewById(R.id.newsTitle);

        String image = null;
        JSONObject item = (JSONObject) getItem(i);

        try {
            // Fill in the text components with data
            // optString: a missing field shows empty, not the recycled row's text
            textCategory.setText(item.optString("cat"));
            textDate.setText(item.optString("date"));
            textTitle.setText(item.optString("title"));
            // getString throws when "img" is absent, which leaves image null so the picture is
            // cleared below. The text fields above are already set by then.
            image = item.getString("img");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server may send the literal text "null" for a missing image. It is handled like an
        // absent value.
        if(image != null && !image.equals("null")) {
            underlyingImage.setImageUrl(image, Jalsano.imageLoader);
        } else {
            // No valid image url: clear the picture of the item this recycled row showed before
            underlyingImage.setImageUrl(null, Jalsano.imageLoader);
        }

        return v;
    }

    private void setOnClickListener() {
        /// Create a listener to display the selected news
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Retrieve the selected news
                JSONObject item = (JSONObject) getItem(position);

                if (item != null) {
                    // The object travels as a string extra and has to be parsed again by the
                    // receiving activity.
                    Intent intentNewsDisplay = new Intent(context, ShowNewsActivity.class);
                    // Send the news to the activity that displays it
                    intentNewsDisplay.putExtra("news",item.toString());
                    // Switch activities
                    context.startActivity(intentNewsDisplay);
                }
            }
        });
    }

}
