/*
 * Receives Firebase Cloud Messaging data messages, turns each one into a system notification, and
 * registers refreshed tokens with the server. onMessageReceived sets the launcher badge from
 * "badge", then calls handleNow and sendNotification, then briefly holds wake locks.
 * sendNotification picks the tap target from "type" and "lnk": a web link, a news or event item, a
 * category fetched through Jalsano.requestQueue, or HomeActivity. The fetch callbacks call
 * setNotification later, on the response. Every notification uses NOTIFICATION_ID, so a new one
 * replaces the last. A token is saved with the app version only after the server accepts it.
 */
package com.jalsano.jalsano;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAppMessagingService extends FirebaseMessagingService {
    /**
     * Also used as the tag of the screen wake lock.
     */
    static final String TAG = "app:FirMsgService";
    public static final String PROPERTY_FCM_REG_ID = "fcm_registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * A single shared id, so each notify call replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 0;

    /**
     * Set in sendNotification and read later by the request callbacks to build their intents.
     */
    private Context app;
    /**
     * Assigned at the start of sendNotification; setNotification relies on that, so it must not
     * run before sendNotification.
     */
    private NotificationManager mNotificationManager;
    /**
     * Holds the category array from the most recent category fetch.
     */
    private JSONArray categories;

    @Override
    public void onNewToken(String refreshedToken) {
        // The token sent to the server is read from FirebaseInstanceId, not taken from the
        // callback argument.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token received");
        sendRegistrationToServer(refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only a data payload drives the badge and the notification; a message with just a
        // notification part is only logged.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            int notificationNumber = 0;

            if (remoteMessage.getData().get("badge") != null) {
                // Without a "badge" field the count stays 0. A value that is not a decimal integer
                // makes parseInt throw before the notification is built.
                notificationNumber = Integer.parseInt(remoteMessage.getData().get("badge"));
            }

            Log.e("notificationNumber", ":" + notificationNumber);

            ShortcutBadger.applyCount(getApplicationContext(), notificationNumber);


            handleNow(remoteMessage.getData());

            // WakeLock to stay awake and define a CPU lock to prevent the phone from going to sleep
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. Both locks use timed
            // acquire, so they release themselves after 15 s and 10 s without an explicit release.
            PowerManager.WakeLock mWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
            PowerManager.WakeLock mCPULock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPULock:");

            mWakeLock.acquire(15 * 1000L /*15 secondes*/);
            mCPULock.acquire(10 * 1000L /*10 secondes*/);
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void handleNow(Map<String, String> data) {
        Log.d(TAG, "Short lived task is done.");

        sendNotification(data);
    }

    private void sendNotification(final Map<String, String> data) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String lnk = data.get("lnk");
        String prefix = "";

        // Any lnk other than "Accueil" is classified by its first five characters; for example,
        // "cat//Travaux" gives the prefix "cat//".
        if (!lnk.equals("Accueil")) {
            prefix = lnk.substring(0, 5);
        }

        app = getApplicationContext();


        // The "web" type is checked before the prefix: lnk is opened as a URI by whichever app
        // handles ACTION_VIEW.
        if (data.get("type").equals("web")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("lnk")));
            setNotification(data, i);
        } else {
            if (prefix.equals("news/")) {
                // The item id is taken from character index 6 to the end of lnk.
                String itemID = lnk.substring(6);
                String url = "http://www.connected-town.example/" + String.format("v2/mobile_app/news_event_item?id=%s&item_id=%s", app.getString(R.string.app_id), itemID);
                JsonObjectRequest jsObjReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Intent i;

                        // An "ends" field marks the item as an event, which opens the calendar
                        // screen; otherwise it opens as news.
                        if (jsonObject.has("ends")) {
                            i = new Intent(app, ShowCalendarActivity.class);
                            i.putExtra("event", jsonObject.toString());
                        } else {
                            i = new Intent(app, ShowNewsActivity.class);
                            i.putExtra("news", jsonObject.toString());
                        }
                        setNotification(data, i);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When the fetch fails, the error is logged and no notification is shown.
                        Log.e("PUSH", String.valueOf(error.getMessage()));
                    }
                });

                Jalsano.requestQueue.add(jsObjReq);
            } else if (prefix.equals("cat//")) {

                SharedPreferences sharedPreferences = getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);

                String agencyID;

                // The stored agency id takes precedence over the in-memory one. When both are
                // null, the not-connected home endpoint is used.
                if (sharedPreferences.getString(Jalsano.AGENCY_ID, null) == null) {
                    agencyID = Jalsano.agencyID;
                } else {
                    agencyID = sharedPreferences.getString(Jalsano.AGENCY_ID, null);
                }

                String url;

                if (agencyID == null) {
                    url = "http://www.connected-town.example/" + "/v2/mobile_app/eurovia_home_not_connected";
                } else {
                    url = "http://www.connected-town.example/" + "/v2/mobile_app/eurovia_home_connected?agency_id=" + agencyID;
                }

                // The category title is everything after "cat//"; for example, "cat//Travaux"
                // gives "Travaux".
                final String catTitle = lnk.substring(5);

                JsonObjectRequest jsObjReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Intent i = new Intent(app, HomeActivity.class);

                        try {
                            categories = jsonObject.getJSONArray("categories");

                            for (int x = 0; x < categories.length(); x++) {
                                JSONObject cat = categories.getJSONObject(x);

                                // With no matching title the intent stays HomeActivity; with
                                // several matches the last one wins. If parsing fails midway, the
                                // intent built so far is still used.
                                if (cat.getString("title").equals(catTitle)) {
                                    i = new Intent(app, CategoryActivity.class);
                                    i.putExtra("title", cat.getString("title"));
                                    i.putExtra("blocks", cat.getJSONArray("blocks").toString());
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("PUSH", e.getMessage());
                        }
                        setNotification(data, i);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PUSH", String.valueOf(error.getMessage()));
                    }
                });

                Jalsano.requestQueue.add(jsObjReq);

            } else {
                Intent i = new Intent(app, HomeActivity.class);
                setNotification(data, i);
            }
        }
    }

    protected void setNotification(final Map<String, String> data, Intent i) {
        // FLAG_CANCEL_CURRENT with request code 0 replaces the previous pending intent, so a tap
        // carries this message's extras rather than an older one's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        String title;

        // Only "custom" takes its title from the payload. "disc" gets a fixed deal title, and
        // every other type, "web" included, gets the fixed news title.
        if (data.get("type").equals("custom")) {
            title = data.get("title");
        } else if (data.get("type").equals("disc")) {
            title = "Nouveau bon plan";
        } else {
            title = "Nouvelle actualité";
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("msg")))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(title + " : " + data.get("msg"))
                        .setContentText(data.get("msg"))
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        // Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, a notification needs a channel. Creating one that already exists keeps
            // the user's settings for it.
            final String channelId = "YOUR_CHANNEL_ID";
            final NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            mBuilder.setChannelId(channelId);
            channel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(channel);
        }

         mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void sendRegistrationToServer(final String token) {
        // Without an agency id nothing is sent, and the token is not stored.
        if (Jalsano.agencyID != null) {
            String url = "http://www.connected-town.example/" + String.format("mobile_app/register_user?city_id=%s&device_type=android&fcm_reg_id=%s", Jalsano.agencyID, token);

            StringRequest jsObjReq = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // The token is stored only on a successful response, so a failed registration
                    // leaves the old stored value in place.
                    storeRegistrationId(token);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });

            Jalsano.requestQueue.add(jsObjReq);
        } else {
            Log.e(TAG, "Agency id is null");
        }
    }

    public void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getFCMPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_FCM_REG_ID, regId);
        // The app version is saved next to the token, so it is recorded which build the token was
        // registered under.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    public SharedPreferences getFCMPreferences() {
        return getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
    }

    public int getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            return pInfo.versionCode;
        } else {
            // Falls back to 0 when the package info can't be read.
            return 0;
        }
    }
}
