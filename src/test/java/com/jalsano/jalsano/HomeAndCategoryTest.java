/*
 * Robolectric tests of app start, the home screen and category screens, run against the backend
 * answers set up by TestSupport.freshBackend before each test. Screens load asynchronously, so the
 * tests wait with TestSupport.idleUntil and assert that it returned true. They cover colour
 * parsing and session restore in the application's onCreate, the public and signed-in home lists
 * and drawer, the error dialog, and the intents each category row starts. They also check video
 * blocks, whose titles and thumbnails are replaced once the provider answers. Some tests set
 * Jalsano's static session fields directly, so those values are shared state between the app code
 * and the test.
 */
package com.jalsano.jalsano;

import static com.jalsano.jalsano.TestSupport.field;
import static com.jalsano.jalsano.TestSupport.open;
import static com.jalsano.jalsano.TestSupport.pull;
import static com.jalsano.jalsano.TestSupport.rowText;
import static com.jalsano.jalsano.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.toolbox.NetworkImageView;
import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.flurry.android.FlurryAgent;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** App start, home, category. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndCategoryTest {

    /**
     * Base of every image URL the backend serves; the expected URLs append a file name to it.
     */
    private static final String IMG = "https://www.city-portal.example/img/";
    /** The seed's video links with their provider's title and thumbnail. */
    private static final String[][] VIDEOS = {{"https://www.youtube.com/watch?v=Jx7Kp2QmR4s", "Les travaux du pont Flaubert en images", "rouge.png"},
            {"https://vimeo.com/76979871", "Rouen vue du ciel", "bleu.png"},
            {"https://www.dailymotion.com/video/x8k2m4q", "Inauguration de la nouvelle médiathèque", "orange.png"}};

    /**
     * Runs before each test, so every test starts from the backend state freshBackend prepares.
     */
    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    /**
     * setBackgroundColor stores a ColorDrawable, so this cast works only for views coloured that
     * way.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * setup() drives the activity through create, start and resume; the helper then waits until
     * the list has an adapter with exactly the given number of rows.
     */
    private static HomeActivity home(int rows) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.homeList);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
        return home;
    }

    /**
     * The first onCreate runs with empty preferences and must give the default colours; the second
     * reads the saved ones.
     */
    @Test
    public void appStartSetsSavedOrDefaultColourRestoresSessionAndStartsFlurry() {
        Jalsano app = (Jalsano) RuntimeEnvironment.getApplication();
        app.onCreate();
        // The expected secondary colours equal each channel times 0.8, rounded: 59, 80, 161 gives
        // 47, 64, 129 here.
        assertEquals(Color.rgb(59, 80, 161), Jalsano.customColor);
        assertEquals(Color.rgb(47, 64, 129), Jalsano.customColorSecondary);
        assertFalse(Jalsano.isAuthenticate);

        // commit() writes synchronously, so the second onCreate already sees these values. The
        // spaces in " 12 , 34,56" check that the parsing tolerates them.
        app.getSharedPreferences("Prefs", 0).edit().putString("customColor", " 12 , 34,56").putBoolean("isAuthenticate", true)
                .putString("agency_id", "ag-rouen").putString("agency_name", "Agence Rouen-Normandie")
                .putString("user_infos", "Jean Dupont - Chef de chantier").commit();
        app.onCreate();
        assertEquals(Color.rgb(12, 34, 56), Jalsano.customColor);
        // For the same reason, 12, 34, 56 gives 9.6, 27.2 and 44.8, which round to 10, 27 and 45.
        assertEquals(Color.rgb(10, 27, 45), Jalsano.customColorSecondary);
        assertTrue(Jalsano.isAuthenticate);
        assertEquals("ag-rouen", Jalsano.agencyID);
        assertEquals("Agence Rouen-Normandie", Jalsano.agencyName);
        assertEquals("Jean Dupont - Chef de chantier", Jalsano.userInfos);

        // The backend's answer to the app's token request (kept in Volley's cache of this run), then Flurry started
        String url = "https://www.city-portal.example//v2/mobile_app/get_flurry_token?device_type=android&id=58d2f1a0c9e77c0004a1b2c3";
        // A one-element array lets the lambda store the cache entry it finds, since captured
        // locals must be effectively final.
        Cache.Entry[] answer = {null};
        // Waits until Volley's cache holds an entry for the token URL, then compares its body read
        // as UTF-8.
        assertTrue(TestSupport.idleUntil(() -> (answer[0] = Jalsano.requestQueue.getCache().get(url)) != null));
        assertEquals("JSN7Q4XK2P9RM3TB8WZC", new String(answer[0].data, StandardCharsets.UTF_8));
        // Flurry is expected to start its session only once the token has arrived.
        assertTrue(TestSupport.idleUntil(FlurryAgent::isSessionActive));
    }

    /**
     * The public home must show three rows and two drawer items, a three-slide gallery and the
     * backend's colour. A pull to refresh, and then a closed drawer, must each replace the list
     * adapter without adding slides again.
     */
    @Test
    public void publicHomeShowsPublicCategoriesGalleryAndPackerColourAndReloadsOnPullOrDrawerClosed() {
        HomeActivity home = home(3);
        ListView list = home.findViewById(R.id.homeList);
        String[] titles = {"Ma ville", "Signalements", "Projets"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(list.getAdapter(), list, i, R.id.categoryTitle));
        }
        ListView drawer = home.findViewById(R.id.drawerList);
        // The wrapped adapter holds the drawer items without the header and footer views.
        ListAdapter items = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Réglages", rowText(items, drawer, 0, R.id.categoryTitle));
        assertEquals("S'identifier", rowText(items, drawer, 1, R.id.categoryTitle));

        // The slider's adapter is read through its field mSliderAdapter so that the slide count
        // can be checked.
        SliderAdapter slides = (SliderAdapter) field(home.findViewById(R.id.sliderLayout), SliderLayout.class, "mSliderAdapter");
        assertEquals(3, slides.getCount());
        assertEquals(IMG + "vert.png", slides.getSliderView(1).getUrl());

        assertEquals(Color.rgb(0, 122, 94), color(home.findViewById(R.id.toolbar)));
        // The colour is saved in the "r, g, b" form that the application's onCreate parses at the
        // next start.
        assertEquals("0, 122, 94", home.getSharedPreferences("Prefs", 0).getString("customColor", null));

        // The old adapter is kept so the test can check that a reload installs a new adapter
        // rather than refilling the old one.
        ListAdapter before = list.getAdapter();
        pull(home.findViewById(R.id.swipeRefreshLayout));
        assertNotSame(before, list.getAdapter());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, slides.getCount()); // not added twice

        ListAdapter pulled = list.getAdapter();
        ((ActionBarDrawerToggle) field(home, HomeActivity.class, "drawerMenuToggle")).onDrawerClosed(drawer);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != pulled));
        assertEquals(3, slides.getCount());
    }

    @Test
    public void signedInHomeShowsPrivateAndAgencyCategoriesAndUserInDrawer() {
        // The session is set through the static fields rather than preferences; the home then
        // shows five rows, including the private and agency categories.
        Jalsano.isAuthenticate = true;
        Jalsano.agencyID = "ag-rouen";
        Jalsano.agencyName = "Agence Rouen-Normandie";
        Jalsano.userInfos = "Jean Dupont - Chef de chantier";
        HomeActivity home = home(5);
        ListView list = home.findViewById(R.id.homeList);
        assertEquals("Espace salariés", rowText(list.getAdapter(), list, 3, R.id.categoryTitle));
        assertEquals("Mon agence", rowText(list.getAdapter(), list, 4, R.id.categoryTitle));
        assertEquals(Color.rgb(200, 16, 46), color(home.findViewById(R.id.toolbar)));
        assertEquals("200, 16, 46", home.getSharedPreferences("Prefs", 0).getString("customColor", null));

        ListView drawer = home.findViewById(R.id.drawerList);
        HeaderViewListAdapter all = (HeaderViewListAdapter) drawer.getAdapter();
        assertEquals("Se déconnecter", rowText(all.getWrappedAdapter(), drawer, 1, R.id.categoryTitle));
        // Position 2 of the full drawer adapter is expected to be the footer holding the user
        // infos and the agency name.
        View footer = all.getView(2, null, drawer);
        assertEquals("Jean Dupont - Chef de chantier", ((TextView) footer.findViewById(R.id.userInfos)).getText().toString());
        assertEquals("Agence Rouen-Normandie", ((TextView) footer.findViewById(R.id.userAgency)).getText().toString());
    }

    /**
     * An agency id saved in preferences that the backend does not know must produce an error
     * dialog naming it, and its button must finish the home screen.
     */
    @Test
    public void anErrorAnswerShowsTheErrorDialog() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit().putString("agency_id", "ag-inconnue").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Agence inconnue : ag-inconnue", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(home::isFinishing));
    }

    /**
     * Each entry pairs a home row with the taps on its category: the position, the expected
     * class's simple name, then extra names and expected values in pairs.
     */
    @Test
    public void categoryFromHomeShowsUntaggedTitlesFillsVideosAndOpensEachScreen() throws Exception {
        HomeActivity home = home(3);
        ListView homeList = home.findViewById(R.id.homeList);
        Object[][] categories = {
                {0, "Ma ville", new String[][]{
                        {"0", "CalendarActivity"}, {"1", "NewsActivity"}, {"2", "AirQualityActivity"}, {"3", "CouncilActivity"},
                        {"4", "PhoneBookActivity"},
                        {"5", "PDFActivity", "url", "https://www.city-portal.example/docs/guide.pdf", "title", "Guide pratique"},
                        {"6", "InteractiveMapActivity", "map_title", "Chantiers en cours"},
                        {"7", "RSSActivity", "url", "https://www.city-portal.example/feeds/actualites.xml", "title", "Fil d'actualités"},
                        {"9", "CategoryActivity", "title", "Sports et loisirs"},
                        {"13", "AgencyUsersActivity", "title", " Mon équipe"},
                        {"14", "BlockViewActivity", "title", "Infos pratiques"}}},
                {1, "Signalements", new String[][]{
                        {"0", "CooptationReportActivity", "title", " Parrainage"},
                        {"1", "OpportunityReportActivity", "title", " Opportunité commerciale"},
                        {"2", "ReportingActivity", "reportCat", "Voirie"}}}};
        for (Object[] category : categories) {
            int row = (Integer) category[0];
            // performItemClick with a null view still reaches the list's item-click listener with
            // the given position and id.
            homeList.performItemClick(null, row, row);
            Activity screen = open(CategoryActivity.class, started(home));
            assertEquals(category[1], TestSupport.text(screen, R.id.toolbar_title));
            ListView list = screen.findViewById(R.id.categoryList);
            for (String[] tap : (String[][]) category[2]) {
                int pos = Integer.parseInt(tap[0]);
                list.performItemClick(null, pos, pos);
                Intent intent = started(screen);
                // The class name is the assertion message, so a failing tap says which entry
                // failed.
                assertEquals(tap[1], "com.jalsano.jalsano." + tap[1], intent.getComponent().getClassName());
                // k steps by two over name and value pairs, e.g. {"6", "InteractiveMapActivity",
                // "map_title", "Chantiers en cours"} checks the extra map_title.
                for (int k = 2; k < tap.length; k += 2) {
                    assertEquals(tap[1], tap[k + 1], intent.getStringExtra(tap[k]));
                }
                if (tap[1].equals("CategoryActivity")) {
                    // A sub-category receives its blocks as a JSON array string; this one holds
                    // two.
                    assertEquals(2, new JSONArray(intent.getStringExtra("blocks")).length());
                } else if (tap[1].equals("BlockViewActivity")) {
                    assertEquals("https://www.city-portal.example/pages/infos.html", new JSONObject(intent.getStringExtra("block")).getString("link"));
                }
            }
            // The extras keep a leading space, as in " Parrainage", while the row shows the
            // trimmed "Parrainage".
            if (row == 1) {
                assertEquals("Parrainage", rowText(list.getAdapter(), list, 0, R.id.categoryTitle));
                continue;
            }
            // The report category has no video blocks, which is why it moves on above; here the
            // three videos sit at positions 10 to 12.
            assertEquals("Mon équipe", rowText(list.getAdapter(), list, 13, R.id.categoryTitle));
            // the three video blocks get their provider's title and thumbnail
            for (int v = 0; v < VIDEOS.length; v++) {
                JSONObject block = (JSONObject) list.getAdapter().getItem(10 + v);
                // The adapter's own block object is polled; its title changes from the "Vidéo"
                // placeholder once the provider answers.
                assertTrue(VIDEOS[v][0], TestSupport.idleUntil(() -> !block.optString("title").equals("Vidéo")));
                assertEquals(VIDEOS[v][1], block.getString("title"));
                assertEquals(IMG + VIDEOS[v][2], block.getString("img"));
            }
        }
    }

    /** A video block without link, a block without image (on a recycled row) or without type. */
    @Test
    public void blocksAndCategoriesMissingAnImageATypeOrALinkShowAndOpen() throws Exception {
        // The first block is complete, the second is a video with no link or image, and the third
        // has a title only.
        JSONArray blocks = new JSONArray().put(new JSONObject().put("title", "Agenda").put("type", "page").put("img", IMG + "vert.png"))
                .put(new JSONObject().put("title", "Vidéo").put("type", "video")).put(new JSONObject().put("title", "Infos"));
        Intent intent = new Intent().putExtra("title", "Ma ville").putExtra("blocks", blocks.toString());
        Activity screen = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.categoryList);
        Jalsano.isAuthenticate = true;
        for (ListAdapter adapter : new ListAdapter[]{list.getAdapter(), new HomeAdapter(blocks, screen, new ListView(screen))}) {
            // The row of block 0, which has an image, is passed back as convertView for block 1,
            // so a recycled row must end up with no image URL.
            View row = adapter.getView(1, adapter.getView(0, null, list), list);
            assertEquals(null, field(row.findViewById(R.id.categoryImg), NetworkImageView.class, "mUrl"));
        }
        // The block with no type must still open BlockViewActivity.
        list.performItemClick(null, 2, 2);
        assertEquals(BlockViewActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void eachVideoRowShowsItsProvidersTitleAndThumbnail() throws Exception {
        // the row on screen, in a category holding only that video
        for (String[] video : VIDEOS) {
            JSONObject block = new JSONObject().put("title", "Vidéo").put("type", "video").put("img", IMG + "gris.png").put("link", video[0]);
            Intent intent = new Intent().putExtra("title", "Vidéos").putExtra("blocks", new JSONArray().put(block).toString());
            // Each video goes into its own category, so row 0 is always the one being checked.
            Activity screen = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
            ListView list = screen.findViewById(R.id.categoryList);
            JSONObject shown = (JSONObject) list.getAdapter().getItem(0);
            // The row text is read only after the block's placeholder title has been replaced.
            assertTrue(TestSupport.idleUntil(() -> !shown.optString("title").equals("Vidéo")));
            // One more second of main-looper time lets the row view be refreshed before its child
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View row = list.getChildAt(0);
            // The video link is the assertion message, so a failure names the provider link it
            // came from.
            assertEquals(video[0], video[1], ((TextView) row.findViewById(R.id.categoryTitle)).getText().toString());
            assertEquals(video[0], IMG + video[2], field(row.findViewById(R.id.categoryImg), NetworkImageView.class, "mUrl"));
        }
    }
}
