/*
 * Drives the screens that hand off to other apps or to the web, and the settings, projects and
 * social screens, against the stub backend. Fake "other apps" are registered through Robolectric's
 * package manager so that intent resolution has something to find, or deliberately finds nothing.
 * Taps are simulated on real list, spinner and switch views. The tests then inspect the started
 * intents, the WebView's last loaded URL, toasts and dialogs, and the records the stub backend
 * stored. TestSupport.idleUntil is used throughout because loading and posting finish
 * asynchronously on the main looper.
 */
package com.jalsano.jalsano;

import static com.jalsano.jalsano.TestSupport.open;
import static com.jalsano.jalsano.TestSupport.started;
import static com.jalsano.jalsano.TestSupport.startedOf;
import static com.jalsano.jalsano.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalsano.stub.StubBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Another app, web block, projects, settings, social pages. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndSettingsTest {

    /**
     * Base of the stub site's pages; links built from it are what the WebView client must route.
     */
    private static final String SITE = "https://www.city-portal.example/";
    /**
     * Package name of a fake external app, installed in some tests and absent in others.
     */
    private static final String TRANSPORT = "com.example.transport";

    @Before
    public void setUp() {
        // Every test starts from TestSupport.freshBackend(), so the notification and information
        // records counted below begin empty.
        TestSupport.freshBackend();
    }

    /** Taps the only block of a category and returns the intent the tap started. */
    private static Intent tapBlock(JSONObject block) {
        // The category screen receives its blocks as a JSON array string in the "blocks" extra;
        // with one block, position 0 is that block.
        Intent cat = new Intent().putExtra("title", "Ma ville").putExtra("blocks", new JSONArray().put(block).toString());
        Activity category = Robolectric.buildActivity(CategoryActivity.class, cat).setup().get();
        ((ListView) category.findViewById(R.id.categoryList)).performItemClick(null, 0, 0);
        // Takes the next queued started intent; this is null if the tap started nothing.
        return shadowOf(category).getNextStartedActivity();
    }

    private static JSONObject deeplink() throws JSONException {
        // A "deeplink" block names another app's package in "android_deeplink".
        return new JSONObject().put("title", "Transports").put("type", "deeplink").put("android_deeplink", TRANSPORT);
    }

    /** Declares an activity of another package answering the filter. */
    private static void install(String cls, IntentFilter filter) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The package is everything before the last dot, so "com.example.transport.MainActivity"
        // registers under package "com.example.transport".
        ComponentName name = new ComponentName(cls.substring(0, cls.lastIndexOf('.')), cls);
        pm.addActivityIfNotPresent(name);
        // The intent filter is what lets resolution find this activity, for example a launcher
        // entry or an https viewer.
        pm.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void aDeeplinkOpensTheInstalledAppElseItsStorePage() throws Exception {
        // Nothing answers for TRANSPORT yet, so the tap falls back to a market: link for that
        // package.
        Intent store = tapBlock(deeplink());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + TRANSPORT, store.getDataString());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(TRANSPORT + ".MainActivity", launcher);
        // Once a MAIN/LAUNCHER activity exists in that package, the same tap targets that
        // component directly instead of the store.
        assertEquals(new ComponentName(TRANSPORT, TRANSPORT + ".MainActivity"), tapBlock(deeplink()).getComponent());
    }

    /** Without a store app (only a browser), both store links fall back to the store's web page. */
    @Test
    public void storeLinksFallBackToTheWebStoreWithoutAStoreApp() throws Exception {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        install("com.example.browser.Browser", browser);
        // With checkActivities(true), Robolectric throws when no installed activity resolves an
        // intent. A market: link then fails because only an https browser exists, which forces the
        // web-store fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Activity settings = Robolectric.buildActivity(UserPushCategoriesActivity.class).setup().get();
        settings.findViewById(R.id.btnVote).performClick();
        // The rate button points at this app's own package, and the deeplink block at the missing
        // app's package; both end on https store pages.
        assertEquals("https://play.google.com/store/apps/details?id=com.jalsano.jalsano", started(settings).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=" + TRANSPORT, tapBlock(deeplink()).getDataString());
    }

    @Test
    public void aWebBlockLoadsItsPageAndRoutesMailPhoneAndPdfLinks() throws Exception {
        JSONObject block = new JSONObject().put("title", "Infos pratiques").put("type", "page").put("link", SITE + "pages/infos.html");
        // A "page" block opens BlockViewActivity, which loads the block's link into its WebView.
        Activity web = open(BlockViewActivity.class, tapBlock(block));
        assertEquals("Infos pratiques", text(web, R.id.toolbar_title));
        WebView view = web.findViewById(R.id.blockView);
        assertEquals(SITE + "pages/infos.html", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A mailto: link is consumed (true) and becomes ACTION_SEND with the address in
        // EXTRA_EMAIL as a one-element array.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:accueil@mairie.example"));
        Intent mail = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"accueil@mairie.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        client.shouldOverrideUrlLoading(view, "tel:0235000000");
        Intent dial = shadowOf(web).getNextStartedActivity();
        // Action and data are joined so one assertion shows both values on failure.
        assertEquals(Intent.ACTION_DIAL + " tel:0235000000", dial.getAction() + " " + dial.getDataString());

        client.shouldOverrideUrlLoading(view, SITE + "docs/guide.pdf");
        Intent pdf = shadowOf(web).getNextStartedActivity();
        // A .pdf link leaves the WebView and starts PDFActivity with the link in the "url" extra.
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(SITE + "docs/guide.pdf", pdf.getStringExtra("url"));

        // Any other link stays in the same view
        assertTrue(client.shouldOverrideUrlLoading(view, SITE + "pages/travaux.html"));
        // Plain page links are still consumed, but nothing is started; the client loads them
        // itself, as the last loaded URL shows.
        assertNull(shadowOf(web).getNextStartedActivity());
        assertEquals(SITE + "pages/travaux.html", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * optString returns "" for a row without "name", so the list stays comparable instead of
     * failing on a missing key.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((JSONObject) list.getAdapter().getItem(i)).optString("name"));
        }
        return names;
    }

    private static void choose(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(value)) {
                // The second argument false disables the selection animation. Idling the main
                // looper afterwards lets the spinner's selection listener filter the list before
                // the caller checks it.
                spinner.setSelection(i, false);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing label fails the test here rather than leaving the filter unchanged.
        throw new AssertionError("no choice " + value);
    }

    @Test
    public void projectsAreFilteredByEachSpinnerAndBothAndATapOpensTheShownProject() {
        String quai = "Requalification du quai de Boisguilbert", plateforme = "Plateforme logistique de Val-de-Reuil";
        // onCreate and onResume both load the list: wait for both answers before choosing
        int[] loads = {0};
        // The listener counts finished Volley requests whose URL ends with "/projets". Every other
        // request adds 0, so loads[0] reaches 2 only after both list loads have answered.
        Jalsano.requestQueue.addRequestFinishedListener(r -> loads[0] += r.getUrl().endsWith("/projets") ? 1 : 0);
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, new Intent().putExtra("catTitle", "Projets")).setup().get();
        assertTrue(TestSupport.idleUntil(() -> loads[0] == 2));
        ListView list = projects.findViewById(R.id.projectsList);
        Spinner product = projects.findViewById(R.id.projectsProductTypes);
        Spinner construction = projects.findViewById(R.id.projectsConstructionTypes);
        // Unfiltered, both projects are listed, and the product spinner holds three entries.
        assertEquals(List.of(quai, plateforme), names(list));
        assertEquals(3, product.getAdapter().getCount());

        // Both spinners filter together. "Agrevia" alone keeps only the quay project. Adding the
        // construction type leaves nothing, and resetting product to "Tout produit" leaves only
        // the construction filter, which keeps the logistics platform.
        choose(product, "Agrevia");
        assertEquals(List.of(quai), names(list));
        choose(construction, "Terrasse et traitement de sol");
        assertEquals(List.of(), names(list));
        choose(product, "Tout produit");
        assertEquals(List.of(plateforme), names(list));

        // Row 0 of the filtered list is the platform, so the started details screen must carry
        // that project's id, not the id of the first unfiltered row.
        list.performItemClick(null, 0, 0);
        Intent details = started(projects);
        assertEquals(ProjectDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("5c1a2b3c4d5e6f7a8b9c0d12", details.getStringExtra(ProjectsActivity.PROJECT_ID));
        // The "catTitle" the list was opened with is passed on as the details screen's "title".
        assertEquals("Projets", details.getStringExtra("title"));

        // A project without picture shown in a recycled row gets its own name
        ProjectsActivity.ProjectsAdapter rows = projects.new ProjectsAdapter(new JSONArray(List.of(list.getAdapter().getItem(0),
                new JSONObject(Map.of("name", "Parking du stade")))), projects);
        // The view made for row 0 is passed back as the convertView for row 1, the way a ListView
        // recycles rows.
        View row = rows.getView(1, rows.getView(0, null, list), list);
        assertEquals("Parking du stade", ((TextView) row.findViewById(R.id.projetTitle)).getText().toString());

        // Without network the bar is hidden and an error dialog shown
        StubBackend.stop();
        ProjectsActivity offline = Robolectric.buildActivity(ProjectsActivity.class, new Intent().putExtra("catTitle", "Projets")).setup().get();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(View.GONE, offline.findViewById(R.id.progressBarProjets).getVisibility());
        StubBackend.start();
    }

    /** The switches as "name:checked", once the layout holds four that satisfy the wanted states. */
    private static String switches(Activity settings, String wanted) {
        LinearLayout layout = settings.findViewById(R.id.notifCatlayout);
        StringBuilder states = new StringBuilder();
        // The states are rebuilt from scratch on every poll. idleUntil's result is ignored, so if
        // the wanted text never appears the last seen states are returned and the caller's
        // assertEquals shows the difference.
        TestSupport.idleUntil(() -> {
            states.setLength(0);
            for (int i = 0; i < layout.getChildCount(); i++) {
                Switch s = (Switch) layout.getChildAt(i);
                // Each switch is written as its label, a colon and its checked state, separated by
                // single spaces, for example "Travaux:true Événements:false".
                states.append(i > 0 ? " " : "").append(s.getText()).append(':').append(s.isChecked());
            }
            return states.toString().equals(wanted);
        });
        return states.toString();
    }

    @Test
    public void settingsFromTheDrawerShowAndPostEachCategoryAndTheMasterSwitch() {
        // The registration token is stored before the home screen starts, because the settings
        // posts carry it as "reg_id". commit() writes synchronously, so it is in place in time.
        RuntimeEnvironment.getApplication().getSharedPreferences(Jalsano.JALSANO_PREFS, 0).edit()
                .putString(FirebaseAppMessagingService.PROPERTY_FCM_REG_ID, "fcm-demo-token").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.drawerList);
        assertTrue(TestSupport.idleUntil(() -> drawer.getAdapter() != null));
        // The first drawer row opens the notification settings screen.
        drawer.performItemClick(null, 0, 0);
        Activity settings = open(UserPushCategoriesActivity.class, startedOf(home, UserPushCategoriesActivity.class));
        // "Événements" is not chosen, though "Événements sportifs" is
        String seeded = "Travaux:true Événements:false Événements sportifs:true Vie municipale:false";
        assertEquals(seeded, switches(settings, seeded));

        ((Switch) ((LinearLayout) settings.findViewById(R.id.notifCatlayout)).getChildAt(1)).setChecked(true);
        assertTrue(TestSupport.idleUntil(() -> StubBackend.stored("notification_settings").size() == 1));
        // The record ties the city, device type, token, the category id "2" and its new value
        // together.
        assertEquals(Map.of("city_id", "58d2f1a0c9e77c0004a1b2c3", "device_type", "android", "reg_id", "fcm-demo-token", "id", "2",
                "value", "true"), StubBackend.stored("notification_settings").get(0));
        // A fresh screen reads the categories back from the backend, so seeing "Événements:true"
        // proves the change was stored, not just shown.
        Activity again = Robolectric.buildActivity(UserPushCategoriesActivity.class).setup().get();
        String changed = "Travaux:true Événements:true Événements sportifs:true Vie municipale:false";
        assertEquals(changed, switches(again, changed));

        // The master switch posts one value, then the switches are rebuilt (not added) from the backend
        ((Switch) again.findViewById(R.id.notificationsAll)).setChecked(true);
        String all = "Travaux:true Événements:true Événements sportifs:true Vie municipale:true";
        assertEquals(all, switches(again, all));
        // The second stored record is the master switch's, with id "all" and value "true".
        assertEquals("all|true", String.join("|", StubBackend.stored("notification_settings").get(1).get("id"),
                StubBackend.stored("notification_settings").get(1).get("value")));
    }

    private static Activity submit(String email) {
        // Fills first name, last name and email, then taps submit; the caller waits for the
        // backend's answer.
        Activity settings = Robolectric.buildActivity(UserPushCategoriesActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.userFirstName)).setText("Jean");
        ((EditText) settings.findViewById(R.id.userLastName)).setText("Dupont");
        ((EditText) settings.findViewById(R.id.userEmail)).setText(email);
        settings.findViewById(R.id.btnSubmit).performClick();
        return settings;
    }

    @Test
    public void nameAndEmailAreSavedOnlyOnceTheBackendAgreesAndSupportAndStoreOpen() {
        // The incomplete address is rejected by the backend with a toast. A new screen then shows
        // an empty email, so nothing was saved locally before the backend agreed.
        submit("jean.dupont@");
        assertTrue(TestSupport.idleUntil(() -> "Une ou plusieurs informations sont incorrectes".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", text(Robolectric.buildActivity(UserPushCategoriesActivity.class).setup().get(), R.id.userEmail));

        // A valid address is stored once and confirmed by toast, after which a reopened screen
        // shows all three values.
        submit("jean.dupont@agence.example");
        assertTrue(TestSupport.idleUntil(() -> StubBackend.stored("informations").size() == 1
                && "Vos informations ont été mises à jour".equals(ShadowToast.getTextOfLatestToast())));
        Activity reopened = Robolectric.buildActivity(UserPushCategoriesActivity.class).setup().get();
        assertEquals("Jean Dupont jean.dupont@agence.example", text(reopened, R.id.userFirstName) + " "
                + text(reopened, R.id.userLastName) + " " + text(reopened, R.id.userEmail));

        // The contact button mails the support address via ACTION_SEND.
        reopened.findViewById(R.id.btnContact).performClick();
        Intent mail = started(reopened);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@contact-desk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        reopened.findViewById(R.id.btnVote).performClick();
        // checkActivities is off here, so the market: link is started as is, with no web fallback.
        assertEquals("market://details?id=com.jalsano.jalsano", started(reopened).getDataString());
    }

    @Test
    public void eachSocialButtonOpensItsPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The social buttons are looked up only after they exist, since the home layout may fill
        // in after its data arrives.
        assertTrue(TestSupport.idleUntil(() -> home.findViewById(R.id.btnFacebook) != null));
        // Each row holds a button id, the expected toolbar title and the expected page URL.
        Object[][] pages = {{R.id.btnFacebook, "Facebook", "https://www.facebook.com/ExampleGroup/"},
                {R.id.btnTwitter, "Twitter", "https://twitter.com/example_group?lang=fr"},
                {R.id.btnInsta, "Instagram", "https://www.instagram.com/example_group/"}};
        for (Object[] page : pages) {
            home.findViewById((Integer) page[0]).performClick();
            // startedOf selects the WebViewSocialActivity intent among the ones home has started
            // so far, once per button.
            Activity social = open(WebViewSocialActivity.class, startedOf(home, WebViewSocialActivity.class));
            assertEquals(page[1], text(social, R.id.toolbar_title));
            assertEquals(page[2], shadowOf((WebView) social.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }
}
