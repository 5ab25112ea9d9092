package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {

    private ListView newsList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private JSONArray news;
    private Spinner allCategories;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        Toolbar toolbar = findViewById(R.id.toolbar);
        //Analytics
        FlurryAgent.logEvent("Actualités");

        // Set the color of the custom_dialog background, or the search bar could not be read
        View searchLayout = findViewById(R.id.searchLayout);
        searchLayout.setBackgroundColor(Jalsano.customColor);

        // Set the color of the primary color toolbar, or the text and symbols, could not be read
        if (toolbar != null) {
            toolbar.setBackgroundColor(Jalsano.customColor);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewsActivity.this.onBackPressed();
                }
            });
        }

        // Set the color of primary color status bar for Lollipop SDK, or the icons on the bar, could not be read
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView tv_title = findViewById(R.id.toolbar_title);
        if(tv_title != null) {
            tv_title.setText(R.string.title_activity_news);
        }

        // Flush news
        news = null;


        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeColors(Jalsano.customColor, Jalsano.customColor, Jalsano.customColor);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reload news when the user is doing a pull down gesture
                    getNews();
                    getCategories();
                }
            });
        }

        newsList = findViewById(R.id.newsList);
        allCategories = findViewById(R.id.allCategories);

        if (allCategories != null) {
            allCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    sortNews(allCategories.getSelectedItem().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
        }

        // Create a request to load the news
        getNews();

        // Create a request to load the categories
        getCategories();
    }

    private void getNews() {
        // Create a request to load the news
        String newsURL = "http://www.news-portal.example//v2/mobile_app/news?id=" + getString(R.string.app_id);

        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(newsURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        news = response;
                        // Create an adapter or replace the news list if the request succeeds
                        if(newsList != null) {
                            NewsAdapter newsAdapter = new NewsAdapter(news, NewsActivity.this, newsList);
                            newsList.setAdapter(newsAdapter);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }

                    // Step 1: Compute the ttl.
                    // We choose 3 minutes delay for the ttl. That means that requesting a
                    // new news will send a request to the server after 3 minutes.
                    final long cacheHitButRefreshed = 180 * 1000; // in 3 min cache will be hit, but also refreshed on background
                    final long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry is expired completely

                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;

                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;

                    // Step 2: Parse headers of the response.
                    String headerValue;

                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }

                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }

                    cacheEntry.responseHeaders = response.headers;

                    final String jsonString = new String(
                            response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONArray(jsonString), cacheEntry);

                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };

        // Queue the request to Volley
        Jalsano.requestQueue.add(jsArrayRequest);
    }

    private void getCategories() {
        String categoryURL = "http://www.news-portal.example//v2/mobile_app/get_events_categories?id=" + getString(R.string.app_id);

        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(categoryURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Parse the categories and put them in the spinner

                        List<String> categories = new ArrayList<>();
                        categories.add(getString(R.string.allCategories));
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                categories.add(response.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(NewsActivity.this, R.layout.categories_list, categories);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        if(allCategories != null) {
                            allCategories.setAdapter(spinnerArrayAdapter);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }

                    // Step 1: Compute the ttl.
                    // We choose 3 minutes delay for the ttl. That means that requesting the
                    // categories again will send a request to the server after 3 minutes.
                    final long cacheHitButRefreshed = 180 * 1000; // in 3 min cache will be hit, but also refreshed on background
                    final long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry is expired completely

                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;

                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;

                    // Step 2: Parse headers of the response.
                    String headerValue;

                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }

                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }

                    cacheEntry.responseHeaders = response.headers;

                    final String jsonString = new String(
                            response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONArray(jsonString), cacheEntry);

                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };

        // Queue the request to Volley
        Jalsano.requestQueue.add(jsArrayRequest);

    }

    private void sortNews(String category) {
        if (category.equals(getString(R.string.allCategories))) {
            // Display news if the category is All categories
            if(newsList != null) {
                NewsAdapter newsAdapter = new NewsAdapter(news, this, newsList);
                newsList.setAdapter(newsAdapter);
            }
        }
        else {
            // A category is selected, so only the news with the current category are displayed
            List<JSONObject> allNews = jsonArrayToList(news);
            JSONArray newsOfCurrentCategory = new JSONArray();
            for (JSONObject item: allNews) {
                String cat = null;
                try {
                    cat = item.getString("cat");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (cat != null)
                    if (cat.equals(category))
                        newsOfCurrentCategory.put(item);
            }
            if (newsList != null) {
                NewsAdapter newsAdapter = new NewsAdapter(newsOfCurrentCategory, this, newsList);
                newsList.setAdapter(newsAdapter);
            }
        }
    }

    private List<JSONObject> jsonArrayToList(JSONArray array) {
        // The news may not be loaded yet
        if (array == null) {
            return new ArrayList<>();
        }

        int length = array.length();
        ArrayList<JSONObject> result = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            JSONObject obj = array.optJSONObject(i);

            if (obj != null) {
                result.add(obj);
            }
        }

        return result;
    }
}
