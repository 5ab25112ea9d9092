/*
 * Builds the home screen. onCreate themes the status bar and toolbar from the shared Jalsano
 * colours, wires the navigation drawer and pull-to-refresh, then calls getCategories.
 * getCategories fetches the home JSON for the current agency and fills the image slider, the theme
 * colour, the main list and the drawer list from it; it runs again on refresh and, for
 * unauthenticated users, each time the drawer closes. Extras on the launching intent go to
 * manageNotification, which may open a browser, a news or calendar screen, or a category found in
 * a fresh home fetch. Fields set in onCreate are used by all later callbacks, so they depend on
 * onCreate having run first.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    Toolbar toolbar;
    ProgressBar progressBarHome;
    private SliderLayout sliderLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ActionBarDrawerToggle drawerMenuToggle;
    /**
     * Holds the "categories" array from the latest notification-triggered home fetch; only
     * manageNotification writes it.
     */
    private JSONArray categories;
    /**
     * Passed as the request code when the Play services error dialog is shown.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Drawer footer texts, assigned in footerDrawer and filled by setDrawerInfos; they are null
     * until footerDrawer has run.
     */
    private TextView userInfos, userAgency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour call exists from Lollipop on, and the flag is needed for the
        // window to paint the bar itself. The colour used here may be the previous one;
        // getCategories repaints the bar once a response arrives.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColorSecondary);
        }
        setContentView(R.layout.activity_home);
        progressBarHome = findViewById(R.id.progressBarHome);
        // Raised above its siblings so the spinner shows over the list until a successful response
        // or manageError hides it.
        progressBarHome.bringToFront();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Jalsano.customColor);
            setSupportActionBar(toolbar);
        }

        // The built-in title is hidden because the toolbar_title view below shows the app name
        // instead.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        if(toolbarTitle != null){
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(R.string.app_name);
        }

        ImageView toolbarImg = findViewById(R.id.toolbar_img);
        if(toolbarImg != null){
            toolbarImg.setVisibility(View.GONE);
        }

        // viewView is hidden while the drawer is open or sliding and shown again when it is fully
        // closed.
        final View viewView = findViewById(R.id.viewView);
        DrawerLayout drawerMenu = findViewById(R.id.drawerMenu);
        // The toggle ties the drawer to the toolbar's home button; its icon state is synced in
        // onPostCreate and on configuration change.
        drawerMenuToggle = new ActionBarDrawerToggle(
                this, drawerMenu, toolbar, R.string.drawer_opened, R.string.drawer_closed
        ) {@SuppressWarnings("ConstantConditions")
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            if(viewView != null){
                viewView.setVisibility(View.VISIBLE);
                // Only unauthenticated users reload the home data on each drawer close;
                // authenticated users keep it until a pull-to-refresh.
                if(!Jalsano.isAuthenticate) {
                    getCategories();
                }
            }
        }
            @SuppressWarnings("ConstantConditions")
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(viewView != null){
                    viewView.setVisibility(View.GONE);
                }
            }
            @SuppressWarnings("ConstantConditions")
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Any positive offset means the drawer is at least partly visible, so viewView
                // hides; an offset of 0 means fully closed.
                if(slideOffset > 0){
                    if(viewView != null){
                        viewView.setVisibility(View.GONE);
                    }
                } else {
                    if(viewView != null){
                        viewView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        if(drawerMenu != null){
            drawerMenu.addDrawerListener(drawerMenuToggle);
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        if(swipeRefreshLayout != null){
            // The same colour is passed three times so every step of the spinner animation uses
            // it.
            swipeRefreshLayout.setColorSchemeColors(Jalsano.customColor, Jalsano.customColor, Jalsano.customColor);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    if(sliderLayout != null){
                        // Slides are cleared at once so old images don't show while the new
                        // request is in flight.
                        sliderLayout.removeAllSliders();
                    }
                    getCategories();
                }
            });
        }

        // sliderLayout is used unconditionally here and in onStop; only the page indicator is
        // optional.
        sliderLayout = findViewById(R.id.sliderLayout);
        PagerIndicator pagerIndicator = findViewById(R.id.pageIndicator);
        if(pagerIndicator != null){
            sliderLayout.setCustomIndicator(pagerIndicator);
        }
        // footerDrawer runs before getCategories so the footer is added before any adapter is set
        // on the drawer list, which ListView requires on older platform versions.
        footerDrawer();
        getCategories();
        // The else branch runs both when Play services are missing and when the user is not
        // authenticated; checkPlayServices may already have shown a dialog or finished the
        // activity.
        if(checkPlayServices() && Jalsano.isAuthenticate) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("app:FirMsgService", "getInstanceId failed", task.getException());
                                return;
                            }
                            // once per update: the version whose instance id was deleted is kept
                            SharedPreferences prefs = getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
                            // isInstallFromUpdate stays true for every launch once the app has
                            // been updated, so the stored version code is what limits deletion to
                            // the first launch of each new build. Example: with 0 stored and
                            // VERSION_CODE 42, 42 is saved and the id deleted; later launches read
                            // 42 and skip.
                            if(isInstallFromUpdate() && prefs.getInt("instanceIdVersion", 0) != BuildConfig.VERSION_CODE){
                                prefs.edit().putInt("instanceIdVersion", BuildConfig.VERSION_CODE).apply();
                                // deleteInstanceId blocks on network I/O, so it runs on its own
                                // thread instead of the main thread.
                                new Thread(new Runnable(){
                                    public void run() {
                                        try {
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                            Log.d("app:FirMsgService", "Instance ID token received");
                        }
                    });
        } else {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        // Any extras present at creation are treated as notification data; manageNotification
        // reads "lnk" and "type" from them.
        Intent incomingIntent = getIntent();
        if(incomingIntent.getExtras() != null){
            manageNotification(incomingIntent.getExtras());
        }
    }

    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.notifs_btn:
                Intent notificationsIntent = new Intent(this, NotificationsActivity.class);
                startActivity(notificationsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Syncing after state restore makes the toggle icon match whether the drawer is open.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerMenuToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerMenuToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Stops automatic paging while hidden; cycling restarts only when getCategories receives a new
     * response.
     */
    protected void onStop() {
        sliderLayout.stopAutoCycle();
        super.onStop();
    }

    /**
     * Back closes the activity directly, even while the drawer is open.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Chooses the agency, requests the connected or not-connected home document, and on success
     * applies it to the slider, colours, home list and drawer list. parseNetworkResponse below
     * sets its own cache lifetimes instead of the server's.
     */
    private void getCategories(){
        final SharedPreferences finalPrefs = getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
        String agencyIDCurrentAgency;
        // A stored AGENCY_ID wins over the in-memory Jalsano.agencyID; when both are null the
        // not-connected endpoint is used.
        if(finalPrefs.getString(Jalsano.AGENCY_ID, null) == null){
            agencyIDCurrentAgency = Jalsano.agencyID;
        } else {
            agencyIDCurrentAgency = finalPrefs.getString(Jalsano.AGENCY_ID, null);
        }
        final String agencyID = agencyIDCurrentAgency;
        String requestUrl;
        if(agencyID == null){
            requestUrl = "http://www.backend-host.example//v2/mobile_app/eurovia_home_not_connected";
        } else {
            requestUrl = "http://www.backend-host.example//v2/mobile_app/eurovia_home_connected?agency_id=" + agencyID;
        }

        JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Each gallery entry is cast to String and becomes one slide, in array order.
                    JSONArray gallery = response.getJSONArray("gallery");
                    // Clearing before adding keeps repeated fetches from stacking duplicate
                    // slides.
                    if(sliderLayout != null){
                        sliderLayout.removeAllSliders();
                    }
                    for(int i = 0; i < response.getJSONArray("gallery").length(); i++){
                        DefaultSliderView sliderView = new DefaultSliderView(HomeActivity.this);
                        sliderView.image((String)gallery.get(i));
                        if(sliderLayout != null){
                            sliderLayout.addSlider(sliderView);
                        }
                    }
                    if(sliderLayout != null){
                        sliderLayout.startAutoCycle();
                    }
                    JSONObject packer = response.getJSONObject("packer");
                    // "color" is an "r, g, b" string and spaces are stripped from each part.
                    // Example: "12, 34, 56" becomes the opaque colour argb(255, 12, 34, 56). Fewer
                    // than three parts throws ArrayIndexOutOfBoundsException and non-numeric parts
                    // throw NumberFormatException; both are caught below and shown through
                    // manageError.
                    String[] rgbSplit = packer.getString("color").split(",");
                    Jalsano.customColor = Color.argb(255, Integer.parseInt(rgbSplit[0].replace(" ", "")), Integer.parseInt(rgbSplit[1].replace(" ", "")), Integer.parseInt(rgbSplit[2].replace(" ", "")));
                    SharedPreferences.Editor prefsEditor = finalPrefs.edit();
                    // The raw string, not the parsed int, is saved under "customColor"; the int
                    // lives only in Jalsano.customColor.
                    prefsEditor.putString("customColor", packer.getString("color"));
                    prefsEditor.apply();
                    // The status bar colour is derived from the primary one by
                    // Jalsano.manipulateColor with factor .8.
                    Jalsano.customColorSecondary = Jalsano.manipulateColor(Jalsano.customColor, .8f);
                    toolbar.setBackgroundColor(Jalsano.customColor);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        Window window = HomeActivity.this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Jalsano.customColorSecondary);
                    }
                    ListView homeList = findViewById(R.id.homeList);
                    if(homeList != null){
                        // Both adapters get the same categories array; HomeAdapter drops private
                        // categories for unauthenticated users.
                        HomeAdapter homeAdapter = new HomeAdapter(response.getJSONArray("categories"), HomeActivity.this, homeList);
                        homeList.setAdapter(homeAdapter);
                    }
                    ListView drawerList = findViewById(R.id.drawerList);
                    if(drawerList != null){
                        DrawerAdapter drawerAdapter = new DrawerAdapter(response.getJSONArray("categories"), HomeActivity.this, drawerList, findViewById(R.id.drawerMenu));
                        drawerList.setAdapter(drawerAdapter);
                        findViewById(R.id.drawerList).setBackgroundColor(Jalsano.customColor);
                    }
                    // Both spinners are cleared only on success; on failure manageError hides the
                    // progress bar and its dialog ends the activity.
                    swipeRefreshLayout.setRefreshing(false);
                    progressBarHome.setVisibility(View.GONE);
                } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    manageError(e);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(error);
                error.printStackTrace();
            }
        }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try{
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    // parseCacheHeaders returns null when the headers forbid caching, so a fresh
                    // entry is created and the response is still cached.
                    if(cacheEntry == null){
                        cacheEntry = new Cache.Entry();
                    }
                    // served from cache for 1 minute, kept for 24 hours
                    final long cacheHitButRefreshed = 1 * 60 * 1000;
                    final long cacheExpired = 24 * 60 * 60 * 1000;
                    long now = System.currentTimeMillis();
                    // Example: parsed at now = 0, softTtl = 60000 and ttl = 86400000. Before the
                    // soft TTL, Volley answers from cache alone; between the two, it delivers the
                    // cached copy and refreshes it; after the TTL it makes a full request.
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    // Server dates are copied only when present; otherwise the entry keeps its
                    // default values.
                    String headerValue = response.headers.get("Date");
                    if(headerValue != null){
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if(headerValue != null){
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;
                    final String jsonString =
                            new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONObject(jsonString), cacheEntry);
                }catch(UnsupportedEncodingException | JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        request.setShouldCache(true);
        // Volley delivers responses on the main thread, which is why onResponse touches views
        // directly.
        Jalsano.requestQueue.add(request);
    }

    /**
     * Adds a footer with three social buttons to the drawer list; each opens WebViewSocialActivity
     * with a "title" and "link" extra. It also keeps the user text views and fills them through
     * setDrawerInfos.
     */
    private void footerDrawer(){
        @SuppressWarnings("ConstantConditions")
        ListView drawerList = findViewById(R.id.drawerList);
        @SuppressWarnings("ConstantConditions")
        LinearLayout drawerListItem = (LinearLayout) getLayoutInflater().inflate(R.layout.drawer_footer_item, null);
        if(drawerList != null){
            drawerList.addFooterView(drawerListItem);
        }
        //noinspection ConstantConditions
        ImageButton facebookBtn = drawerListItem.findViewById(R.id.btnFacebook),
                twitterBtn = drawerListItem.findViewById(R.id.btnTwitter),
                instagramBtn = drawerListItem.findViewById(R.id.btnInsta);
        // Kept in fields so setDrawerInfos can refresh them on every onResume.
        userInfos = drawerListItem.findViewById(R.id.userInfos);
        userAgency = drawerListItem.findViewById(R.id.userAgency);

        facebookBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent socialIntent = new Intent(HomeActivity.this, WebViewSocialActivity.class);
                socialIntent.putExtra("title", "Facebook");
                socialIntent.putExtra("link", "https://www.facebook.com/ExampleGroup/");
                startActivity(socialIntent);
            }
        });
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent socialIntent = new Intent(HomeActivity.this, WebViewSocialActivity.class);
                socialIntent.putExtra("title", "Twitter");
                socialIntent.putExtra("link", "https://twitter.com/example_group?lang=fr");
                startActivity(socialIntent);
            }
        });
        instagramBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent socialIntent = new Intent(HomeActivity.this, WebViewSocialActivity.class);
                socialIntent.putExtra("title", "Instagram");
                socialIntent.putExtra("link", "https://www.instagram.com/example_group/");
                startActivity(socialIntent);
            }
        });
        setDrawerInfos();
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable problem shows the
     * platform error dialog; any other problem finishes the activity. Both failure paths return
     * false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else
                finish();
            return false;
        }
        return true;
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes the activity. The exception message
     * loses everything up to its last colon and the spaces after it: "a: b: Host not found"
     * becomes "Host not found".
     */
    private void manageError(Exception error){
        progressBarHome.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Fallback text, used when there is neither a message nor a response body.
        String errorMessage = "Veuillez recommencer";
        if(error.getMessage() != null){
            errorMessage = error.getMessage().replaceFirst(".*:\\s*", "");
        } else {
            if(error instanceof VolleyError){
                if(((VolleyError) error).networkResponse != null){
                    // With no message, a Volley error's raw response body is decoded as UTF-8 and
                    // shown as HTML.
                    errorMessage = new String(((VolleyError) error).networkResponse.data, StandardCharsets.UTF_8);
                }
            }
        }
        alertDialogBuilder
                .setTitle("Une erreur est survenue")
                .setMessage(Html.fromHtml(errorMessage))
                .setCancelable(false)
                .setPositiveButton("Fermer",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        HomeActivity.this.finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Resets the launcher badge to 0, then acts on "lnk": type "web" opens it in a browser, a
     * "news/" prefix fetches that item, and a "cat//" prefix fetches the home document to find a
     * category by title. Without "lnk", only the badge reset happens.
     */
    private void manageNotification(Bundle data){
        final String lnk = data.getString("lnk");
        ShortcutBadger.applyCount(getApplicationContext(), 0);

        if(lnk != null){
            // The first five characters select the case: "news/…" gives "news/" and "cat//Safety"
            // gives "cat//".
            final String lnkBeginning = lnk.substring(0, 5);
            // The "web" check and the prefix checks are independent ifs, not alternatives.
            if(data.getString("type").equals("web")){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("lnk")));
                startActivity(browserIntent);
            }

            if(lnkBeginning.equals("news/")){
                // The id starts at index 6, one character past the five-character prefix; for
                // "news//123" it is "123".
                final String eventID = lnk.substring(6);
                String requestUrl = "http://www.backend-host.example/" + String.format("v2/mobile_app/news_event_item?id=%s&item_id=%s", getString(R.string.app_id), eventID);
                JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject newsResponse) {
                        Intent newIntent;
                        // An "ends" field marks the item as an event for ShowCalendarActivity;
                        // otherwise it opens as news. Either way, the whole JSON is passed as a
                        // string extra.
                        if(newsResponse.has("ends")){
                            newIntent = new Intent(HomeActivity.this, ShowCalendarActivity.class);
                            newIntent.putExtra("event", newsResponse.toString());
                        } else {
                            newIntent = new Intent(HomeActivity.this, ShowNewsActivity.class);
                            newIntent.putExtra("news", newsResponse.toString());
                        }
                        startActivity(newIntent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PUSH", String.valueOf(error.getMessage()));
                    }
                });
                Jalsano.requestQueue.add(request);
            }

            if(lnkBeginning.equals("cat//")){
                // Same agency choice and endpoints as getCategories, but this request keeps
                // Volley's default cache handling.
                final SharedPreferences finalPrefs = getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
                String agencyIDCurrentAgency;
                if(finalPrefs.getString(Jalsano.AGENCY_ID, null) == null){
                    agencyIDCurrentAgency = Jalsano.agencyID;
                } else {
                    agencyIDCurrentAgency = finalPrefs.getString(Jalsano.AGENCY_ID, null);
                }
                final String agencyID = agencyIDCurrentAgency;
                String requestUrl;
                if(agencyID == null){
                    requestUrl = "http://www.backend-host.example//v2/mobile_app/eurovia_home_not_connected";
                } else {
                    requestUrl = "http://www.backend-host.example//v2/mobile_app/eurovia_home_connected?agency_id=" + agencyID;
                }
                // The text after "cat//" must equal a category "title" exactly to match.
                final String customString = lnk.substring(5);
                JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject homeResponse) {
                        Intent newIntent = null;
                        try {
                            categories = homeResponse.getJSONArray("categories");
                            for(int i = 0; i < categories.length(); i++){
                                JSONObject jsonObject = categories.getJSONObject(i);
                                // The loop doesn't stop at a match, so when titles repeat, the
                                // last match wins.
                                if(jsonObject.getString("title").equals(customString)){
                                    newIntent = new Intent(HomeActivity.this, CategoryActivity.class);
                                    newIntent.putExtra("title", customString);
                                    newIntent.putExtra("blocks", jsonObject.getJSONArray("blocks").toString());
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("PUSH", e.getMessage());
                        }
                        // With no match nothing opens and the home screen stays; on a match, this
                        // activity finishes after starting the category.
                        if(newIntent != null){
                            startActivity(newIntent);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PUSH", String.valueOf(error.getMessage()));
                    }
                });
                Jalsano.requestQueue.add(request);
            }
        }
    }

    /**
     * Refreshes the drawer texts each time the screen returns, so user data set elsewhere shows
     * up.
     */
    protected void onResume() {
        super.onResume();
        setDrawerInfos();
    }

    private void setDrawerInfos(){
        // Texts change only when both agencyName and userInfos are set; otherwise the previous
        // text stays.
        if(Jalsano.agencyName != null){
            if(Jalsano.userInfos != null){
                userInfos.setText(Jalsano.userInfos);
                userAgency.setText(Jalsano.agencyName);
            }
        }
    }

    /**
     * True when install and last-update times are equal, meaning the app was never updated; also
     * true if the package lookup fails.
     */
    public boolean isFirstInstall() {
        try {
            long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            return firstInstallTime == lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The opposite test, but false when the package lookup fails; onCreate uses it to gate
     * instance id deletion.
     */
    public boolean isInstallFromUpdate() {
        try {
            long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            return firstInstallTime != lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
