/*
 * Shows a JSON array of content blocks as list rows and sends a tap on a row to a screen chosen
 * from the block's title, its type and the category's own title. The constructor keeps the array,
 * context and list view, then installs the item click listener on that list view at once, so the
 * adapter is meant to back that same list. getView fills each row with the block's title, minus
 * any bracketed tags, and its image URL. When getMissingData is called, it sends a web request for
 * each video id found in a video block's link. Each reply writes a title and thumbnail back into
 * the same JSONObject held in the array, then calls notifyDataSetChanged so the rows redraw with
 * the new values.
 */
package com.jalsano.jalsano;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CategoryAdapter.java: - simple adapter with custom onClick on item
 */

public class CategoryAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Title of the category being shown; when it starts with "[SIGN]", every tap that matches none
     * of the fixed titles goes to a report screen instead of the type-based routing.
     */
    private String mCatTitle;
    /**
     * Blocks shown as rows. A null array gives an empty list, and the video replies change these
     * objects in place rather than replacing them.
     */
    private JSONArray blocks;
    private Context context;
    /**
     * List whose item clicks this adapter handles; the click position is used directly as an index
     * into blocks.
     */
    private ListView listView;

    public CategoryAdapter(String catTitle , JSONArray blocksList, Context parentContext, ListView l) {
        mCatTitle = catTitle;
        blocks = blocksList;
        context = parentContext;
        listView = l;
        // Registering here means the listener exists as soon as the adapter is built, and it
        // replaces any click listener already on the list.
        setOnClickListener();

    }

    @Override
    public int getCount() {
        // A null array counts as zero rows instead of throwing.
        return blocks != null ? blocks.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        // getJSONObject throws for an index with no value or for an entry that is not an object,
        // and both cases end as a null return.
        try {
            return blocks.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they do not follow a block if the array is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate only when there is no recycled row. The icon background color is set once here,
        // so a recycled row keeps the color it was given when it was created.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.home_or_category_list_item, parent, false);
            convertView.findViewById(R.id.categoryFontImg).setBackgroundColor(Jalsano.customColor);
        }

        TextView listItemText = convertView.findViewById(R.id.categoryTitle);
        FadeInNetworkImageView iconImg = convertView.findViewById(R.id.categoryImg);
        JSONObject c = (JSONObject)getItem(position);

        String img = null;

        try {
            String title = c.getString("title");
            // Tagged titles are shown without their tags. The lazy regex removes every "[...]"
            // group, so "[A] x [B] y" becomes " x  y", and then the leading spaces are stripped,
            // giving "x  y".
            if (title.startsWith("[")) {
                listItemText.setText(title.replaceAll("\\[(.*?)]", "").replaceFirst("^ *", ""));
            } else {
                listItemText.setText(title);
            }
            // If reading the title throws, this line is skipped, img stays null and the row shows
            // no picture.
            img = c.getString("img");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server can send the literal text "null" for a missing image, so that string is
        // treated like no image, and a recycled row's picture is cleared.
        if (img != null && !img.equals("null")) {
            iconImg.setImageUrl(img, Jalsano.imageLoader);
        } else {
            iconImg.setImageUrl(null, Jalsano.imageLoader);
        }

        return convertView;
    }

    private void setOnClickListener() {

        // The position i matches the row index in blocks, which is how the tapped block is found.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                JSONObject c = (JSONObject) getItem(i);

                if (c != null){
                    // The title stays null if the key is missing, and a null title means the
                    // click does nothing. A missing type is read as empty and takes the default route.
                    String title = null, type = null;

                    try {
                        title = c.getString("title");
                        // If getString("title") throws, this line never runs, so type stays null,
                        // but title is null too and nothing is routed.
                        type = c.optString("type");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (title != null) {
                        // Five exact titles open their own screens whatever the category or block
                        // type. The match is case- and accent-sensitive.
                        switch (title){
                            case "Agenda":
                                Intent iAgenda = new Intent(context , CalendarActivity.class);
                                context.startActivity(iAgenda);
                                break;
                            case "Actualités":
                                Intent iNews = new Intent(context , NewsActivity.class);
                                context.startActivity(iNews);
                                break;

                            case "Qualité de l'air":
                                Intent iAir = new Intent(context , AirQualityActivity.class);
                                context.startActivity(iAir);
                                break;
                            case "L'équipe municipale":
                                Intent iCouncil = new Intent(context, CouncilActivity.class);
                                context.startActivity(iCouncil);
                                break;
                            case "Numéros utiles":
                                Intent iPBook = new Intent(context, PhoneBookActivity.class);
                                context.startActivity(iPBook);
                                break;
                            default:
                                // In a "[SIGN]" category, the tapped block's title prefix picks
                                // the report form and its type is ignored.
                                if (mCatTitle.startsWith("[SIGN]")) {
                                    Intent intent;

                                    if (title.startsWith("[COOPT]")) {
                                        intent = new Intent(context, CooptationReportActivity.class);
                                        // substring(7) drops the seven-character "[COOPT]" tag, so
                                        // "[COOPT]Bike" passes "Bike".
                                        intent.putExtra("title", title.substring(7));
                                    } else if (title.startsWith("[OPP]")) {
                                        intent = new Intent(context, OpportunityReportActivity.class);
                                        // substring(5) drops the five-character "[OPP]" tag, so
                                        // "[OPP]Job" passes "Job".
                                        intent.putExtra("title", title.substring(5));
                                    } else {
                                        intent = new Intent(context, ReportingActivity.class);
                                        // The row position goes as a string, and the full title,
                                        // tag included, goes as the report category.
                                        intent.putExtra("index", Integer.toString(i));
                                        intent.putExtra("reportCat", title);
                                    }

                                    context.startActivity(intent);
                                } else {

                                    // Checked before the switch because type can still be null
                                    // when the title lookup failed; here title is set, so type
                                    // came from optString.
                                    if (type != null && type.equals("pdf")) {

                                        Intent iPDF = new Intent(context , PDFActivity.class);

                                        try {
                                            // If "link" is missing, the url extra is left unset
                                            // and the PDF screen still opens.
                                            iPDF.putExtra("url" , c.getString("link"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        iPDF.putExtra("title" , title);
                                        context.startActivity(iPDF);

                                    } else {

                                        // type is "" rather than null when absent, and it falls to
                                        // the default case.
                                        switch (type) {
                                            case "map":
                                                Intent iMap = new Intent(context , InteractiveMapActivity.class);
                                                // The map screen receives only the title, and under
                                                // the key "map_title" rather than "title".
                                                iMap.putExtra("map_title", title);
                                                context.startActivity(iMap);
                                                break;
                                            // if rss field is selected
                                            case "rss":
                                                Intent intent = new Intent(context, RSSActivity.class);
                                                intent.putExtra("title", title);
                                                try {
                                                    intent.putExtra("url", c.getString("link"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                context.startActivity(intent);
                                                break;
                                            case "deeplink":
                                                try {
                                                    final String deepLinkWanted = c.getString("android_deeplink");
                                                    // The value is treated as a package name. If that
                                                    // app is installed, its launch intent is used
                                                    // directly.
                                                    Intent intentDeeplink = context.getPackageManager().getLaunchIntentForPackage(deepLinkWanted);
                                                    if (intentDeeplink == null) {
                                                        try {
                                                            // Otherwise the store page for that package is
                                                            // opened through a market: URI. The break leaves the
                                                            // switch at once, so the startActivity below is not
                                                            // reached on this path.
                                                            intentDeeplink = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", c.getString("android_deeplink"))));
                                                            context.startActivity(intentDeeplink);
                                                            break;
                                                        } catch (ActivityNotFoundException anfe) {
                                                            // When no app handles market: URIs, the same package
                                                            // page is opened on the Google Play web site; this
                                                            // intent is started after the if block.
                                                            intentDeeplink = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", c.getString("android_deeplink"))));
                                                        }
                                                    }
                                                    // Reached either with the installed app's launch
                                                    // intent or with the web fallback.
                                                    context.startActivity(intentDeeplink);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "category":
                                                // A nested category reopens the category screen with
                                                // its own blocks serialized as JSON text. If
                                                // "blocks" is missing, the title extra is already
                                                // set but the screen opens without blocks.
                                                Intent subCategoryIntent = new Intent(context, CategoryActivity.class);
                                                try {
                                                    subCategoryIntent.putExtra("title", c.getString("title"));
                                                    subCategoryIntent.putExtra("blocks", c.getJSONArray("blocks").toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                context.startActivity(subCategoryIntent);
                                                break;
                                            default:
                                                if (title.startsWith("[EQUIPE]")) {
                                                    Intent intentUserEq = new Intent(context , AgencyUsersActivity.class);
                                                    // substring(8) drops the eight-character "[EQUIPE]"
                                                    // tag, so "[EQUIPE]Sales" passes "Sales".
                                                    intentUserEq.putExtra("title" , title.substring(8));
                                                    context.startActivity(intentUserEq);
                                                } else {
                                                    Intent defaultintent = new Intent(context, BlockViewActivity.class);
                                                    defaultintent.putExtra("title", title);
                                                    // Any other block is passed whole, as its JSON text,
                                                    // for the generic block screen to read.
                                                    defaultintent.putExtra("block", c.toString());
                                                    context.startActivity(defaultintent);
                                                }
                                                break;
                                        }
                                    }

                                }

                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Walks every block and starts the reply-driven fill-in for those whose type is "video". A
     * block with no "type" key logs the error and the loop goes on. Replies arrive later, so the
     * rows first show whatever the blocks already held.
     */
    void getMissingData(){
        for (int i = 0 ; i < blocks.length() ; i++) {
            try {
                JSONObject block = (JSONObject) blocks.get(i);
                if (block.getString("type").equals("video")) {
                     fillVideoData(block);
                }
            } catch (JSONException e) {
                Log.e("error", e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Picks the request kind by provider: the Vimeo endpoint answers with a JSON array whose first
     * element holds the fields, while the other two answer with an object. Each reply overwrites
     * "img" and "title" in the shared block.
     */
    private void fillVideoDataFromProvider(String url, final JSONObject block, final String provider) {
        if (provider.equals("vimeo")) {
            JsonArrayRequest jsArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // Only the first element of the reply array is read.
                        block.put("img", response.getJSONObject(0).getString("thumbnail_medium"));
                        block.put("title", response.getJSONObject(0).getString("title"));
                    } catch (JSONException e) {
                        Log.e("error", e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    // Runs even when parsing threw, so a field written before the failure still
                    // shows.
                    notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // String.valueOf turns a null message into the text "null" before logging; the
                    // block keeps its old fields.
                    Log.e("e", String.valueOf(error.getLocalizedMessage()));
                }
            });
            Jalsano.requestQueue.add(jsArrayRequest);
        } else {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (provider.equals("youtube")) {
                            // The YouTube reply is read as items[0].snippet, and its
                            // high-resolution thumbnail URL becomes the image.
                            JSONObject snippet = response.getJSONArray("items").getJSONObject(0).getJSONObject("snippet");
                            block.put("img", snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url"));
                            block.put("title", snippet.getString("title"));
                        }
                        if (provider.equals("dailymotion")) {
                            // Dailymotion returns the two requested fields at the top level of the
                            // object.
                            block.put("title", response.getString("title"));
                            block.put("img", response.getString("thumbnail_240_url"));
                        }
                    } catch (JSONException e) {
                        Log.e("error", e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    // Redraws the list after the fields have been written.
                    notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("error", String.valueOf(error.getLocalizedMessage()));
                }
            });
            Jalsano.requestQueue.add(jsObjRequest);
        }
    }

    private void fillVideoData(JSONObject block ) {

        String data = null;

        try {
            // A video block with no "link" key is left as it is.
            data = block.getString("link");
        } catch (JSONException e) {
            Log.e("error", e.getLocalizedMessage());
            e.printStackTrace();
            return;
        }

        // The three provider checks are independent, and each match inside one link sends its own
        // request, so a link can trigger several fills of the same block.
        if (data.contains("youtu")) {
            final Pattern videoIdMatcher = Pattern.compile("(?<=v(=|/))([-a-zA-Z0-9_]+)|(?<=youtu.be/)([-a-zA-Z0-9_]+)");
            Matcher m = videoIdMatcher.matcher(data);
            while (m.find()) {
                String matchStr = m.group(0);
                Log.e("match", matchStr);
                // The fields parameter asks only for the snippet title and the high thumbnail,
                // which are the values the listener reads.
                String url = String.format("https://www.googleapis.com/youtube/v3/videos?id=%s&key=%s&fields=items(snippet(title,thumbnails(high)))&part=snippet", matchStr, "YOUR_YOUTUBE_API_KEY");
                fillVideoDataFromProvider(url, block, "youtube");
            }
        }

        if (data.contains("vimeo")) {
            final Pattern videoIdMatcher = Pattern.compile("^.*(player\\.vimeo\\.com\\/video|vimeo\\.com).*\\/([A-Za-z0-9]*)");
            Matcher m = videoIdMatcher.matcher(data);
            while (m.find()) {
                String matchStr = m.group(2);
                Log.e("match", matchStr);
                // This endpoint answers with an array, which is why the Vimeo branch uses an array
                // request.
                String url = String.format("https://vimeo.com/api/v2/video/%s.json",matchStr);
                fillVideoDataFromProvider(url,block, "vimeo");
            }
        }

        if (data.contains("dailymotion")) {
            final Pattern videoIdMatcher = Pattern.compile("^.*video(\\/|=)([a-zA-Z0-9]*)");
            Matcher m = videoIdMatcher.matcher(data);
            while (m.find()) {
                String matchStr = m.group(2);
                Log.e("match", matchStr);
                // Asks only for the title and the 240-pixel thumbnail, the two fields the listener
                // copies.
                String url = String.format("https://api.dailymotion.com/video/%s?thumbnail_ratio=square&fields=title,thumbnail_240_url", matchStr);
                fillVideoDataFromProvider(url, block, "dailymotion");
            }
        }
    }
}
