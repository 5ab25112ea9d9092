/*
 * Covers the list screens: news, the agenda calendar, air quality markers, the council contact
 * form and the RSS feed. The activities are built with Robolectric against the stub backend, and
 * each test waits with TestSupport.idleUntil until the adapters hold the expected rows, compared
 * by their "_id" values. Private state the views do not expose is read by reflection through
 * TestSupport.field. This includes the calendar's click listener, a flag of the agenda activity
 * and NetworkImageView's mUrl. One test points the stub at a temporary copy of its seed to vary
 * air-quality values, then restores the default data.
 */
package com.jalsano.jalsano;

import static com.jalsano.jalsano.TestSupport.field;
import static com.jalsano.jalsano.TestSupport.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.jalsano.stub.StubBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** News, agenda, air quality, contact the council, RSS feed. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void setUp() {
        // Every test starts from TestSupport.freshBackend(), so stored messages begin empty.
        TestSupport.freshBackend();
    }

    /** The "_id" of each row. */
    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // The adapter is checked on every pass, so before it is set the result is an empty list
        // and not an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(((JSONObject) list.getAdapter().getItem(i)).optString("_id"));
        }
        return ids;
    }

    private static void waitForIds(ListView list, String... expected) {
        // Waits until the row ids equal the expected ones in order. With no expected ids, it waits
        // for an empty list.
        assertTrue(ids(list) + " instead of " + Arrays.toString(expected),
                TestSupport.idleUntil(() -> ids(list).equals(Arrays.asList(expected))));
    }

    /** Picks the spinner entry with that label once the categories are in. */
    private static void choose(Spinner spinner, String label) {
        // Waits for all five entries before searching, since the categories load asynchronously.
        assertTrue(TestSupport.idleUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 5));
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(spinner.getAdapter().getItem(i))) {
                // Selection is not idled here; the caller's following waitForIds idles until the
                // filter applies.
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no category " + label);
    }

    /** Midnight of today plus the given days, as the calendar hands a clicked day. */
    private static Date day(int offset) {
        // The day starts at midnight in the system zone, which matches the Date a clicked calendar
        // day carries.
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void newsListAndItsCategoryFilter() {
        Activity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = news.findViewById(R.id.newsList);
        waitForIds(list, "n1", "n2", "n3", "n4");
        assertEquals("Vie locale", rowText(list.getAdapter(), list, 0, R.id.newsCategory));
        // Row 0's date is yesterday in dd/MM/yyyy, so the seeded news dates follow the current
        // day.
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), rowText(list.getAdapter(), list, 0, R.id.newsDate));
        assertEquals("Réouverture de la piscine Transat", rowText(list.getAdapter(), list, 0, R.id.newsTitle));

        Spinner spinner = news.findViewById(R.id.allCategories);
        choose(spinner, "Travaux");
        // "Travaux" keeps n2 and n4. Position 1 is therefore n4, and its JSON in the "news" extra
        // proves the tap reads the filtered rows.
        waitForIds(list, "n2", "n4");
        // a tap on the filtered list opens that row's item
        list.performItemClick(null, 1, 1);
        assertTrue(TestSupport.started(news).getStringExtra("news").contains("\"_id\":\"n4\""));
        choose(spinner, "Culture");
        // "Culture" matches no news, so the list must empty.
        waitForIds(list);
        choose(spinner, "Toutes les catégories");
        waitForIds(list, "n1", "n2", "n3", "n4");
    }

    /** The agenda once today's events are in and the spinner's first selection (which it skips) is past. */
    private static CalendarActivity agenda() {
        CalendarActivity agenda = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        waitForIds(agenda.findViewById(R.id.eventsList), "e1", "e2");
        // Reads the private "firstSelected" flag by reflection; tests choose a category only after
        // it turns true.
        assertTrue(TestSupport.idleUntil(() -> Boolean.TRUE.equals(field(agenda, CalendarActivity.class, "firstSelected"))));
        return agenda;
    }

    @Test
    public void agendaDotsClickedDayCategoryFilterAndListSwitch() {
        CalendarActivity agenda = agenda();
        ListView list = agenda.findViewById(R.id.eventsList);
        CompactCalendarView calendar = agenda.findViewById(R.id.calendarView);
        // One dot each on the start days 0, -2, 2, 5 and -4, and none on day 1.
        for (int start : new int[]{0, -2, 2, 5, -4}) {
            assertEquals("day " + start, 1, calendar.getEvents(day(start)).size());
        }
        assertEquals(0, calendar.getEvents(day(1)).size());

        // Clicking two days ahead lists e2 and e3, and "Sport" narrows that day to e3.
        clickDay(agenda, day(2));
        waitForIds(list, "e2", "e3");
        Spinner spinner = agenda.findViewById(R.id.allCategories);
        choose(spinner, "Sport");
        waitForIds(list, "e3");

        View switchMode = agenda.findViewById(R.id.btnSwitchMode);
        // List mode hides the calendar, lists all five events and resets the spinner to its first
        // entry.
        switchMode.performClick();
        assertEquals(View.GONE, calendar.getVisibility());
        waitForIds(list, "e1", "e2", "e3", "e4", "e5");
        assertEquals(0, spinner.getSelectedItemPosition());
        choose(spinner, "Culture");
        // In list mode, "Culture" keeps e1 and e4.
        waitForIds(list, "e1", "e4");

        // back to the calendar: the clicked day again
        switchMode.performClick();
        assertEquals(View.VISIBLE, calendar.getVisibility());
        waitForIds(list, "e2", "e3");
    }

    /** The calendar view offers no click: its controller holds the listener. */
    private static void clickDay(CalendarActivity agenda, Date date) {
        // Two reflective reads: the view's private controller, then that controller's "listener",
        // whose onDayClick stands in for a tap.
        Object controller = field(agenda.findViewById(R.id.calendarView), CompactCalendarView.class, "compactCalendarController");
        ((CompactCalendarView.CompactCalendarViewListener) field(controller, controller.getClass(), "listener")).onDayClick(date);
    }

    @Test
    public void agendaTakesADayClickWhenItsEventsFailedToLoad() {
        // With the backend stopped, events never load. A day click must still leave an empty
        // adapter, and finally restarts the stub for other tests.
        StubBackend.stop();
        try {
            CalendarActivity agenda = Robolectric.buildActivity(CalendarActivity.class).setup().get();
            clickDay(agenda, day(0));
            assertEquals(0, ((ListView) agenda.findViewById(R.id.eventsList)).getAdapter().getCount());
        } finally {
            StubBackend.start();
        }
    }

    @Test
    public void aRecycledRowWithoutPictureDropsThePreviousOne() throws Exception {
        // A bare Activity only supplies a context for the ListView and the adapters.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(host);
        String item = "{\"cat\":\"Culture\",\"date\":\"18/12/26\",\"ends\":\"18/12/26\",\"title\":\"Concert\",\"img\":";
        // Two identical items, except that the first has a picture URL and the second a JSON null
        // "img".
        JSONArray items = new JSONArray("[" + item + "\"https://www.city-portal.example/img/rouge.png\"}," + item + "null}]");
        for (int img : new int[]{R.id.newsImg, R.id.eventsImg}) {
            // The same check runs against NewsAdapter and CalendarAdapter, each with its own image
            // view id.
            list.setAdapter(img == R.id.newsImg ? new NewsAdapter(items, host, list) : new CalendarAdapter(items, host, list));
            View row = list.getAdapter().getView(0, null, list);
            // Row 0's view is reused for item 1. Its NetworkImageView must end with a null mUrl,
            // not the first item's picture.
            list.getAdapter().getView(1, row, list);
            assertNull(field(row.findViewById(img), NetworkImageView.class, "mUrl"));
        }
    }

    @Test
    public void aCategoryChosenBeforeAnyDayClickFiltersTodaysEvents() {
        CalendarActivity agenda = agenda();
        ListView list = agenda.findViewById(R.id.eventsList);
        choose(agenda.findViewById(R.id.allCategories), "Culture");
        // today's list showed e1 (Culture, today only): filtering today by Culture keeps it
        waitForIds(list, "e1");
    }

    /** The resource each ATMO scale image shows (0 for none), very good to very bad. */
    private static List<Integer> markers(Activity air) {
        List<Integer> shown = new ArrayList<>();
        for (int id : new int[]{R.id.imgVeryGood, R.id.imgGood, R.id.imgAverage, R.id.imgMediocre, R.id.imgBad, R.id.imgVeryBad}) {
            ImageView img = air.findViewById(id);
            // 0 when the image has no drawable, otherwise the resource id the drawable was created
            // from.
            shown.add(img.getDrawable() == null ? 0 : shadowOf(img.getDrawable()).getCreatedFromResId());
        }
        return shown;
    }

    private static void assertMarkers(String atmo, Integer... expected) {
        Activity air = Robolectric.buildActivity(AirQualityActivity.class).setup().get();
        // The wait's result is ignored; the assertEquals below then fails with the ATMO values as
        // its message.
        TestSupport.idleUntil(() -> markers(air).equals(Arrays.asList(expected)));
        assertEquals(atmo, Arrays.asList(expected), markers(air));
    }

    @Test
    public void airQualityMarksTodayAndTomorrowOrBothOnASharedIndex() throws Exception {
        // The seed "3;5" marks today on the second image (good) and tomorrow on the third
        // (average).
        assertMarkers("seed: 3;5", 0, R.drawable.circle_today, R.drawable.circle_tomorrow, 0, 0, 0);

        // the backend reads its seed from the stub.data directory: a copy with other ATMO values for evreux
        Path dir = Files.createTempDirectory("atmo");
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/seed.json")), StandardCharsets.UTF_8));
        // Each case pairs evreux's [today, tomorrow] values with the expected markers. [4, 4]
        // gives one shared marker on "good". [7, null] marks only today, on "mediocre". [10, 2]
        // puts today on the sixth image and tomorrow on the first.
        Object[][] cases = {{"[4, 4]", new Integer[]{0, R.drawable.circle_today_tomorrow, 0, 0, 0, 0}},
                {"[7, null]", new Integer[]{0, 0, 0, R.drawable.circle_today, 0, 0}},
                {"[10, 2]", new Integer[]{R.drawable.circle_tomorrow, 0, 0, 0, 0, R.drawable.circle_today}}};
        try {
            // While the property is set, StubBackend.reset() reloads from the temporary copy. The
            // finally block clears it and resets so later tests see the default seed.
            System.setProperty("stub.data", dir.toString());
            for (Object[] c : cases) {
                // Only evreux's entry is replaced; the rest of the seed stays as read.
                seed.getJSONObject("atmo").put("evreux", new JSONArray((String) c[0]));
                Files.write(dir.resolve("seed.json"), seed.toString().getBytes(StandardCharsets.UTF_8));
                StubBackend.reset();
                assertMarkers((String) c[0], (Integer[]) c[1]);
            }
        } finally {
            System.clearProperty("stub.data");
            StubBackend.reset();
        }
    }

    @Test
    public void contactFormNeedsEveryFieldThenConfirmsAndClears() {
        // opened as CouncilActivity opens it: an empty member email writes to the whole council
        Activity form = Robolectric.buildActivity(ContactCouncilActivity.class, new Intent().putExtra("email", "")).setup().get();
        int[] fields = {R.id.msgEmail, R.id.msgTitle, R.id.msgBody};
        String[] values = {"habitant@example.org", "Bruit la nuit", "Place du Vieux-Marché, merci."};
        // Only the email and title are filled, so the empty body makes the send show the
        // councilErrorDesc dialog.
        for (int i = 0; i < 2; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.sendMsg).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.councilErrorDesc), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The error dialog is dismissed and kept as a reference, so the wait below can tell a new
        // dialog from it.
        error.dismiss();

        ((EditText) form.findViewById(R.id.msgBody)).setText(values[2]);
        form.findViewById(R.id.sendMsg).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(form.getString(R.string.councilOkDesc),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Map<String, String> sent = StubBackend.stored("messages").get(0);
        // The stored message names its recipient in "to" and its body in "msg".
        assertEquals("council " + values[2], sent.get("to") + " " + sent.get("msg"));
        // After success, all three fields are cleared.
        for (int id : fields) {
            assertEquals("", ((EditText) form.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void contactFormOpenedWithoutExtrasWritesToTheCouncil() {
        // Here the intent carries no extras at all, and the recipient must still be the whole
        // council.
        Activity form = Robolectric.buildActivity(ContactCouncilActivity.class, new Intent()).setup().get();
        TestSupport.setText(form, R.id.msgEmail, "habitant@example.org");
        TestSupport.setText(form, R.id.msgTitle, "Bruit la nuit");
        TestSupport.setText(form, R.id.msgBody, "Merci.");
        form.findViewById(R.id.sendMsg).performClick();
        assertTrue(TestSupport.idleUntil(() -> !StubBackend.stored("messages").isEmpty()));
        assertEquals("council", StubBackend.stored("messages").get(0).get("to"));
    }

    @Test
    public void rssFeedThatFailsStopsItsSpinnersAndAnUndatedItemComesFirst() {
        String feeds = "https://www.city-portal.example/feeds/";
        // The absent feed fails to load. The progress bar must go, the rssLoadError toast must
        // show, and a pull afterwards must not throw.
        RSSActivity rss = Robolectric.buildActivity(RSSActivity.class, new Intent().putExtra("url", feeds + "absent.xml")).setup().get();
        assertTrue(TestSupport.idleUntil(() -> rss.findViewById(R.id.rss_progress_bar).getVisibility() == View.GONE));
        assertEquals(rss.getString(R.string.rssLoadError), ShadowToast.getTextOfLatestToast());
        TestSupport.pull(rss.findViewById(R.id.swipe_container_rss));

        RSSActivity undated = Robolectric.buildActivity(RSSActivity.class, new Intent().putExtra("url", feeds + "sans-date.xml")).setup().get();
        ListView list = undated.findViewById(R.id.rsslist);
        // The item without a date comes first and shows "DATE" in place of one.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2));
        assertEquals("DATE: Comptes rendus", rowText(list.getAdapter(), list, 0, R.id.rss_item_title_date_tv));
        assertEquals("10/12/2026: Séance du conseil", rowText(list.getAdapter(), list, 1, R.id.rss_item_title_date_tv));
    }

    @Test
    public void rssFeedSortedByDateWithItsPicturesAndReadAgainOnPull() {
        Intent intent = new Intent().putExtra("title", "Fil d'actualités").putExtra("url", "https://www.city-portal.example/feeds/actualites.xml");
        RSSActivity rss = Robolectric.buildActivity(RSSActivity.class, intent).setup().get();
        ListView list = rss.findViewById(R.id.rsslist);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 4));
        // The expected rows are oldest first. The second value is the picture's file name, or null
        // where the row keeps no URL and shows the default_actus placeholder.
        String[][] rows = {{"03/12/2026: Collecte des sapins", null}, {"10/12/2026: Marché de Noël place du Vieux-Marché", "rouge.png"},
                {"12/12/2026: Travaux rue Jeanne d'Arc", null}, {"16/12/2026: Nouvelle ligne de bus TEOR", "bleu.png"}};
        // The same rows are checked before and after one pull to refresh.
        for (int pull = 0; pull < 2; pull++) {
            for (int i = 0; i < rows.length; i++) {
                View row = list.getAdapter().getView(i, null, list);
                assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.rss_item_title_date_tv)).getText().toString());
                NetworkImageView img = row.findViewById(R.id.rss_item_img_tv);
                if (rows[i][1] == null) {
                    assertNull(field(img, NetworkImageView.class, "mUrl"));
                    assertEquals(R.drawable.default_actus, shadowOf(img.getDrawable()).getCreatedFromResId());
                } else {
                    assertEquals("https://www.city-portal.example/img/" + rows[i][1], field(img, NetworkImageView.class, "mUrl"));
                }
            }
            List<?> shown = rss.adt.data;
            if (pull == 0) {
                TestSupport.pull(rss.findViewById(R.id.swipe_container_rss));
                // After the pull the adapter holds a different list object, so the feed was read
                // again rather than the old rows kept.
                assertNotSame(shown, rss.adt.data);
            }
        }
    }
}
