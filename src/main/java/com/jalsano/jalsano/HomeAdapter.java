/*
 * Presents home categories in a ListView and opens the chosen one. The constructor fixes the data
 * once: the caller's full array for authenticated users, otherwise only entries whose "is_private"
 * is false. getCount, getItem, getView and the click listener it registers all index that same
 * array by position. Titles starting with "[PROJETS]" open ProjectsActivity; other titles open
 * CategoryActivity with their blocks.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Starts empty so the filtering branch can append kept entries with put.
     */
    private JSONArray categories = new JSONArray();
    private Context context;
    private ListView listView;

    public HomeAdapter(JSONArray categories, Context context, ListView listView) {
        if(Jalsano.isAuthenticate){
            this.categories = categories;
        } else {
            for (int i = 0; i < categories.length(); i++) {
                try{
                    JSONObject category = categories.getJSONObject(i);
                    // getBoolean throws when "is_private" is missing or not a boolean; such
                    // entries, and entries that aren't objects, are logged and skipped.
                    boolean isPrivate = category.getBoolean("is_private");
                    if(!isPrivate){
                        this.categories.put(category);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.context = context;
        this.listView = listView;
        // Registering here replaces any earlier click listener on this ListView, so the newest
        // adapter handles clicks.
        setOnClickListener();
    }

    public int getCount() {
        // Null only when an authenticated caller passes a null array; the list then shows nothing.
        return this.categories != null ? this.categories.length() : 0;
    }

    /**
     * Returns null when the entry at pos isn't a JSON object.
     */
    public Object getItem(int pos) {
        Object object = null;
        try {
            object = this.categories.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // Colour is set only on newly inflated rows; recycled rows keep the colour they were
            // created with.
            view = inflater.inflate(R.layout.home_or_category_list_item, parent, false);
            view.findViewById(R.id.categoryFontImg).setBackgroundColor(Jalsano.customColor);
        }

        TextView tv = view.findViewById(R.id.categoryTitle);
        FadeInNetworkImageView img = view.findViewById(R.id.categoryImg);
        JSONObject category = (JSONObject) getItem(position);
        String imgSrc = null;
        try {
            String title = category.getString("title");
            if(title.startsWith("[")){
                // Every "[...]" tag is removed, then leading spaces: "[PROJETS] Sites" is shown as
                // "Sites".
                title = title.replaceAll("\\[(.*?)]", "").replaceFirst("^ *", "");
            }
            tv.setText(title);
            imgSrc = category.getString("img");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The literal string "null" counts as no image; passing a null URL clears a recycled row's
        // old image.
        if(imgSrc != null && !imgSrc.equals("null")){
            img.setImageUrl(imgSrc, Jalsano.imageLoader);
        } else {
            img.setImageUrl(null, Jalsano.imageLoader);
        }

        return view;
    }

    private void setOnClickListener() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int i, long idLong) {
                JSONObject category = (JSONObject) getItem(i);
                if (category != null) {
                    try {
                        Intent intent;
                        String categoryTitle = category.getString("title");
                        if (categoryTitle.startsWith("[PROJETS]")) {
                            intent = new Intent(context, ProjectsActivity.class);
                            // "[PROJETS]" is 9 characters long, so "[PROJETS] Sites" passes "
                            // Sites", leading space included.
                            intent.putExtra("catTitle", categoryTitle.substring(9));
                        } else {
                            intent = new Intent(context, CategoryActivity.class);
                            // Unlike the row text, the full title is passed here, tags included.
                            intent.putExtra("title", category.getString("title"));
                            intent.putExtra("blocks", category.getJSONArray("blocks").toString());
                        }
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
