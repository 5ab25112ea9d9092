/*
 * Robolectric tests for push handling: FirebaseAppMessagingService is fed synthetic intents, and
 * the tests check what it stores, broadcasts and posts. The test class `setUp` registers a
 * launcher receiver for the badge action so the badge broadcast has somewhere to go. `deliver`
 * runs one intent through the service, and `push` waits until the posted notification's tap target
 * matches. `fromHome` starts HomeActivity with notification extras and drains the activities it
 * starts. A last test edits the package's install and update times to check that the instance id
 * is renewed only once after an update.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalsano.stub.StubBackend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Push token and push messages delivered through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action the fake launcher filters on; `lastBadge` looks for it among the application's sent
     * broadcasts.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String PAGE = "https://www.city-portal.example/pages/travaux.html";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBackend();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // A launcher taking badge counts, so that ShortcutBadger's broadcast is sent and seen
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        // The receiver is added first because the next line attaches its filter to this component.
        pm.addReceiverIfNotPresent(launcher);
        pm.addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
    }

    /**
     * Extras are flattened key/value pairs. For example, ("lnk","news//n1","type","news") gives
     * two string extras, and an odd count throws on `extras[i + 1]`.
     */
    private static void deliver(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The intent reaches the service through `onStartCommand` (flags 0, start id 1), so the
        // action chooses between token and message handling.
        Robolectric.buildService(FirebaseAppMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Broadcasts are scanned newest first, so after counts 3 then 4 this returns 4. It returns -1
     * when no badge broadcast was sent or it lacks the `badge_count` extra.
     */
    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    /** The screen class an intent opens, or its action when it names none. */
    private static String target(Intent intent) {
        // Implicit intents such as the web page's `ACTION_VIEW` have no component, so their action
        // string is compared instead of a class name.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void aNewTokenIsRegisteredForTheAgencyAndUsedBySettings() {
        // The agency must be set before delivery because the stored token row carries it as
        // `agency_id`.
        Jalsano.agencyID = "ag-rouen";
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, FirebaseMessagingService.EXTRA_TOKEN, "fcm-demo-token");
        // The preference is written asynchronously, so the test polls until it holds the new
        // token.
        assertTrue(TestSupport.idleUntil(() -> "fcm-demo-token".equals(app.getSharedPreferences(Jalsano.JALSANO_PREFS, 0)
                .getString(FirebaseAppMessagingService.PROPERTY_FCM_REG_ID, null))));
        // Exactly one backend row must exist, holding these three fields and no others.
        assertEquals(List.of(Map.of("agency_id", "ag-rouen", "device_type", "android", "fcm_reg_id", "fcm-demo-token")),
                StubBackend.stored("tokens"));

        // The settings screen loads that token's selection (Travaux chosen) and posts with it
        Activity settings = Robolectric.buildActivity(UserPushCategoriesActivity.class).setup().get();
        LinearLayout layout = settings.findViewById(R.id.notifCatlayout);
        // Four switches appear once the categories load; the first is on from that token's stored
        // selection.
        assertTrue(TestSupport.idleUntil(() -> layout.getChildCount() == 4));
        assertTrue(((Switch) layout.getChildAt(0)).isChecked());
        ((Switch) layout.getChildAt(3)).setChecked(true);
        // Turning on the fourth switch posts the selection; exactly one settings row must result.
        assertTrue(TestSupport.idleUntil(() -> StubBackend.stored("notification_settings").size() == 1));
        // The row's `reg_id` proves the screen read the token that the service saved in
        // preferences.
        assertEquals("fcm-demo-token", StubBackend.stored("notification_settings").get(0).get("reg_id"));
    }

    /** Delivers a data message; returns the notification it posts once its tap opens the expected target. */
    private Notification push(String lnk, String type, String badge, String expected) {
        // Clearing first makes `all.get(0)` this push's notification rather than one left by an
        // earlier push.
        notifications.cancelAll();
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "lnk", lnk, "type", type, "msg", "Message", "title", "Conseil ce soir",
                "badge", badge);
        // No idling happens between delivery and this check, so the badge broadcast must be sent
        // during the service call itself.
        assertEquals(Integer.parseInt(badge), lastBadge());
        // A one-element array lets the polling lambda hand its result out.
        Notification[] posted = {null};
        assertTrue(lnk, TestSupport.idleUntil(() -> {
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            posted[0] = all.isEmpty() ? null : all.get(0);
            // The list is re-read on each poll, so a notification whose target changes after its
            // item loads is still caught.
            return posted[0] != null && expected.equals(target(shadowOf(posted[0].contentIntent).getSavedIntent()));
        }));
        return posted[0];
    }

    private static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachPushPostsANotificationOpeningItsScreenWithTheBadgeSet() throws Exception {
        // Each call uses a higher badge (3 to 8), so `lastBadge` can only match the broadcast from
        // that call.
        Intent news = opened(push("news//n1", "news", "3", ShowNewsActivity.class.getName()));
        assertEquals("Réouverture de la piscine Transat", new JSONObject(news.getStringExtra("news")).getString("title"));
        Intent event = opened(push("news//e1", "news", "4", ShowCalendarActivity.class.getName()));
        assertEquals("e1", new JSONObject(event.getStringExtra("event")).getString("_id"));
        Intent category = opened(push("cat//Ma ville", "news", "5", CategoryActivity.class.getName()));
        assertEquals("Ma ville", category.getStringExtra("title"));
        assertEquals(15, new JSONArray(category.getStringExtra("blocks")).length());
        assertEquals(PAGE, opened(push(PAGE, "web", "6", Intent.ACTION_VIEW)).getDataString());
        Notification home = push("Accueil", "custom", "7", HomeActivity.class.getName());
        assertEquals("Conseil ce soir", home.extras.getString(Notification.EXTRA_TITLE));
        push("cat//Inconnue", "news", "8", HomeActivity.class.getName()); // no such category: home
    }

    /** A news link posts only its item's notification, not first one that opens home while the item loads. */
    @Test
    public void aNewsPushPostsNoHomeNotificationWhileItsItemLoads() {
        Jalsano.requestQueue.stop(); // the item's answer never comes
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "lnk", "news//n1", "type", "news", "msg", "Message", "badge", "1");
        // Runs every pending main-looper task once; the stopped queue means the item request never
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Passes when nothing was posted; otherwise the failure shows the target of the
        // notification that was posted.
        assertEquals("", posted.isEmpty() ? "" : target(opened(posted.get(0))));
    }

    /** Home started with a notification's extras opens the screen named by lnk (and resets the badge). */
    private static Intent fromHome(String lnk, String type, String expected) {
        // Every started activity is drained on each poll and only the expected target is kept,
        // since home may start others first.
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("lnk", lnk).putExtra("type", type)).setup().get();
        Intent[] next = {null};
        assertTrue(lnk, TestSupport.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(home).getNextStartedActivity()) != null) {
                if (expected.equals(target(i))) next[0] = i;
            }
            return next[0] != null;
        }));
        return next[0];
    }

    @Test
    public void homeOpenedFromANotificationOpensTheEventTheCategoryOrTheWebPage() throws Exception {
        Intent event = fromHome("news//e1", "news", ShowCalendarActivity.class.getName());
        assertEquals("e1", new JSONObject(event.getStringExtra("event")).getString("_id"));
        // Opening home from a notification must have broadcast a badge count of 0.
        assertEquals(0, lastBadge());
        Intent category = fromHome("cat//Ma ville", "news", CategoryActivity.class.getName());
        assertEquals("Ma ville", category.getStringExtra("title"));
        assertEquals(15, new JSONArray(category.getStringExtra("blocks")).length());
        assertEquals(PAGE, fromHome(PAGE, "web", Intent.ACTION_VIEW).getDataString());

        // no such category: home stays, opening nothing
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("lnk", "cat//Inconnue").putExtra("type", "news")).setup().get();
        // The private `categories` field is read by reflection; once it is set, home has had its
        // chance to route the link.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.field(home, HomeActivity.class, "categories") != null));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    /** After an update, the signed-in home deletes the instance id (its push token) once, not at each launch. */
    @Test
    public void theInstanceIdIsDeletedOnceAfterAnUpdate() throws Exception {
        // A last update time later than the first install time (2000 > 1000) is what marks the app
        // as updated.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 2000;
        Jalsano.isAuthenticate = true;
        Jalsano.agencyID = "ag-rouen";
        FirebaseInstanceId id = FirebaseInstanceId.getInstance();
        // Token before launch; the signed-in home must delete it, so a different token appears.
        String before = id.getToken();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> !before.equals(id.getToken())));
        String renewed = id.getToken();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits one real second for any background deletion before checking that the second launch
        // left the token unchanged.
        Thread.sleep(1000);
        assertEquals(renewed, id.getToken());
    }
}
