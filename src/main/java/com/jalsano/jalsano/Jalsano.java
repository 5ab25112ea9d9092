/*
 * Sets up process-wide state in onCreate and exposes it through static fields that activities and
 * adapters read. It creates the shared Volley queue and an image loader with a small memory cache.
 * It derives the main and darker secondary theme colors from a saved "r,g,b" preference, restores
 * saved notifications with Gson, and reloads login and agency values from the same preferences
 * file. It also asks the server for an analytics token and starts Flurry only when the reply is
 * non-empty.
 */
package com.jalsano.jalsano;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.stetho.Stetho;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Jalsano.java: - app instance class
 *              - init request queue
 *              - init custom picture loader
 */
public class Jalsano extends Application {

    public static final String SHARED_LINKS_MAP = "SharedLinksMap";

    public static RequestQueue requestQueue;
    public static ImageLoader imageLoader;
    public static int customColor;
    public static int customColorSecondary;

    public static boolean isAuthenticate = false;
    public static String agencyID;
    public static String agencyName;
    public static List<SerializableNotification> notifsList;


    public static String userInfos;

    public static String AGENCY_ID = "agency_id";
    public static String AGENCY_NAME = "agency_name";
    public static String IS_AUTHENTICATE = "isAuthenticate";
    public static String JALSANO_PREFS = "Prefs";
    public static String USER_INFOS = "user_infos";
    public static String NOTIFS = "notifs";

    @Override
    public void onCreate() {
        super.onCreate();
        final Application app = this;
        // init request queue and loader for cache management
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        Stetho.initializeWithDefaults(this);
        FirebaseApp.initializeApp(this);

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the LruCache counts entries and keeps at most 10
            // bitmaps whatever their size.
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

        String rgb = this.getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).getString("customColor","");

        if (rgb.equals("")) {
            customColor = Color.argb(255,59,80,161);
        } else {
            // The saved text is split on commas with spaces removed, so " 12, 34 ,56" gives red
            // 12, green 34 and blue 56 at full alpha.
            String [] rgbArray = rgb.split(",");
            customColor = Color.argb(255 , Integer.parseInt(rgbArray[0].replace(" ","")),Integer.parseInt(rgbArray[1].replace(" ","")), Integer.parseInt(rgbArray[2].replace(" ","")));
        }

        // Each channel is scaled by 0.8, so the default (59, 80, 161) becomes (47, 64, 129).
        customColorSecondary = manipulateColor(customColor,0.8f);

        Gson gson = new Gson();
        Type type = new TypeToken<List<SerializableNotification>>(){}.getType();

        String restoredNotifs = this.getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).getString(NOTIFS, "");

        if (!restoredNotifs.equals("")) {
            // The TypeToken keeps the element type, so Gson builds SerializableNotification
            // objects rather than plain maps.
            notifsList = gson.fromJson(restoredNotifs, type);
        } else {
            notifsList = new ArrayList<>();
        }


        String tokenUrl = Config.serverURL + "/v2/mobile_app/get_flurry_token?device_type=android&id=" + this.getString(Config.appID);
        StringRequest flurryTokenReq = new StringRequest(tokenUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Create a new instance of flurry agent builder
                if (!response.equals("")) {
                    FlurryAgent.Builder builder = new FlurryAgent.Builder().withLogEnabled(true);
                    builder.build(app, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        requestQueue.add(flurryTokenReq);

        // Each value is read only when its key exists, so absent keys keep the field defaults:
        // false for isAuthenticate and null for the strings.
        if (getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).contains(IS_AUTHENTICATE)) {
            isAuthenticate = getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).getBoolean(IS_AUTHENTICATE, false);
        }

        if (getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).contains(AGENCY_ID)) {
            agencyID = getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).getString(AGENCY_ID, null);
        }

        if (getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).contains(AGENCY_NAME)) {
            agencyName = getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).getString(AGENCY_NAME, null);
        }

        if (getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).contains(USER_INFOS)) {
            userInfos = getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE).getString(USER_INFOS, null);
        }

    }

    /**
     * Alpha is kept unchanged. A factor above 1 brightens, and min caps each channel at 255; for
     * example, 200 × 1.5 rounds to 300 and becomes 255.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }
}
