/*
 * Robolectric tests for the reporting flow, from a report screen through ReportingSendActivity to
 * the backend. Report screens take a description and a gallery picture, then start the send screen
 * with a `Report` extra. The send screen fills its address from a map point or the device location
 * by starting FetchAddressIntentService. These tests run that service by hand against the
 * HostGeocoder shadow, whose next answer `answer` sets. Submitting posts the report, and
 * `StubBackend.stored("reports")` shows which fields arrived.
 */
package com.jalsano.jalsano;

import static android.os.Looper.getMainLooper;
import static com.jalsano.jalsano.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsano.jalsano.models.commons.Report;
import com.jalsano.jalsano.models.services.FetchAddressIntentService;
import com.jalsano.stub.HostGeocoder;
import com.jalsano.stub.StubBackend;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The three report screens, then ReportingSendActivity to the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class ReportingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] picture;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBackend();
        // The file is read relative to the working directory; its byte count is later compared
        // with the stored `report[picture]` value.
        picture = Files.readAllBytes(Paths.get("stubs/backend/data/static/img/bleu.png"));
        // Default geocoder answer for every test until a test replaces it.
        answer("12 Rue Jeanne d'Arc, 76000 Rouen", "76000", "Rouen");
    }

    private static void answer(String line, String zip, String city) {
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, line);
        address.setPostalCode(zip);
        address.setLocality(city);
        HostGeocoder.answer(Collections.singletonList(address));
    }

    /** street, zip, city, first name, last name, email */
    private static void fill(Activity send, String... values) {
        // `values` must follow this order and hold six entries; fewer throws on `values[i]`.
        int[] ids = {R.id.reportingStreet, R.id.reportingZipCode, R.id.reportingCity, R.id.reportingFirstname, R.id.reportingLastname, R.id.reportingEmail};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) send.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static ReportingSendActivity open(Intent intent) {
        ReportingSendActivity send = Robolectric.buildActivity(ReportingSendActivity.class, intent).setup().get();
        // Lets work posted during activity setup run before the test touches the screen.
        shadowOf(getMainLooper()).idle();
        return send;
    }

    private Intent sendIntent(String category) {
        Report report = new Report();
        report.setCategory(category);
        report.setDescription("Nid de poule");
        report.setType("report");
        return new Intent(app, ReportingSendActivity.class).putExtra("report", report);
    }

    /** Runs FetchAddressIntentService on the intent the send screen started; returns that intent. */
    private Intent runAddressService() throws Exception {
        // The service intent the send screen started; it carries the latitude that the tests
        // compare.
        Intent intent = shadowOf(app).getNextStartedService();
        FetchAddressIntentService service = Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().get();
        // `onHandleIntent` is protected, so it is called by reflection on the test thread. Idling
        // afterwards delivers the service's result to the screen.
        Method handle = FetchAddressIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(getMainLooper()).idle();
        return intent;
    }

    /** A finger on the view's point (x, y) for holdMs: a tap when short, a long press when long. */
    private static void touch(View view, float x, float y, long holdMs) {
        // Both events share one down time. Advancing the clock by `holdMs` decides tap versus long
        // press (10 ms against 1000 ms in these tests). The trailing 500 ms lets delayed tap
        // callbacks run.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void eachKindOfReportReachesTheBackendWithItsPicture() {
        // Each row holds the screen class, the extra key carrying the category, the category text
        // and the expected `reportType`. Leading spaces are trimmed before the toolbar and
        // `report[reportCat]` are compared.
        Object[][] kinds = {
                {ReportingActivity.class, "reportCat", "Voirie", "report"},
                {CooptationReportActivity.class, "title", " Parrainage", "cooptation"},
                {OpportunityReportActivity.class, "title", " Opportunité commerciale", "opportunity"}};
        for (int i = 0; i < kinds.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends ReportingActivity> kind = (Class<? extends ReportingActivity>) kinds[i][0];
            String category = (String) kinds[i][2];
            ReportingActivity report = Robolectric.buildActivity(kind, new Intent(app, kind).putExtra((String) kinds[i][1], category)).setup().get();
            assertEquals(category.trim(), text(report, R.id.toolbar_title));

            // description, then a picture from the gallery
            ((EditText) report.findViewById(R.id.reportingDescription)).setText("Description " + i);
            report.findViewById(R.id.reportingPictureBtn).performClick();
            Intent pick = shadowOf(report).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            // A distinct URI per loop, registered so that the content resolver returns the picture
            // bytes when the screen reads it.
            Uri chosen = Uri.parse("content://media/external/images/media/" + i);
            shadowOf(app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(picture));
            shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
            report.findViewById(R.id.reportingNext).performClick();

            Intent sendIntent = shadowOf(report).getNextStartedActivity();
            ReportingSendActivity send = open(sendIntent);
            fill(send, "12 Rue Jeanne d'Arc", "76000", "Rouen", "Jean", "Dupont", "jean.dupont@agence.example");
            send.findViewById(R.id.reportingSubmit).performClick();
            // Sending finishes asynchronously, so the test polls until the send screen closes
            // itself.
            assertTrue(TestSupport.idleUntil(send::isFinishing));
            assertEquals(app.getString(R.string.reportingSendOK), ShadowToast.getTextOfLatestToast());

            Map<String, String> expected = Map.of("report[addr]", "12 Rue Jeanne d'Arc", "report[zip]", "76000", "report[city]", "Rouen",
                    "report[sender_firstname]", "Jean", "report[sender_lastname]", "Dupont", "report[sender_email]", "jean.dupont@agence.example",
                    "report[reportCat]", category.trim(), "report[desc]", "Description " + i, "reportType", (String) kinds[i][3],
                    "report[picture]", String.valueOf(picture.length));
            // Reports accumulate across loop turns, so the one sent in turn i is at index i.
            Map<String, String> stored = StubBackend.stored("reports").get(i);
            for (Map.Entry<String, String> field : expected.entrySet()) {
                assertEquals(field.getKey(), field.getValue(), stored.get(field.getKey()));
            }

            // the sent report closes the report screen
            shadowOf(report).receiveResult(sendIntent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
            assertTrue(report.isFinishing());
        }
    }

    @Test
    public void theAddressComesFromAPointOnTheMapOrFromTheLocation() throws Exception {
        ReportingSendActivity send = open(sendIntent("Voirie"));

        // a tap on the preview opens the map screen, where a long press places the point
        touch(send.getFragmentManager().findFragmentById(R.id.activity_reporting_map).getView(), 100, 60, 10);
        Intent mapIntent = shadowOf(send).getNextStartedActivity();
        ReportingMapActivity mapScreen = Robolectric.buildActivity(ReportingMapActivity.class, mapIntent).setup().get();
        shadowOf(getMainLooper()).idle();
        // A one-second press places the point, and back returns it with `RESULT_OK`.
        touch(mapScreen.getFragmentManager().findFragmentById(R.id.activity_reporting_map).getView(), 80, 80, 1000);
        mapScreen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(mapScreen).getResultCode());
        Intent point = shadowOf(mapScreen).getResultIntent();
        shadowOf(send).receiveResult(mapIntent, Activity.RESULT_OK, point);
        Intent asked = runAddressService();
        // The defaults 0 and 1 differ, so a missing latitude extra on either side fails the check.
        assertEquals(point.getDoubleExtra("latitude", 0), asked.getDoubleExtra("latitude", 1), 1e-9);
        assertEquals("12 Rue Jeanne d'Arc", text(send, R.id.reportingStreet));
        assertEquals("76000", text(send, R.id.reportingZipCode));
        assertEquals("Rouen", text(send, R.id.reportingCity));

        // the geolocation button uses the device's location
        answer("3 Quai de Paris, 76000 Rouen", "76100", "Rouen");
        // Permission and a current GPS fix are both set before the click so the screen can read a
        // location at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(49.4375);
        here.setLongitude(1.0960);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        send.findViewById(R.id.reportingGeoloc).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(49.4375, runAddressService().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("3 Quai de Paris", text(send, R.id.reportingStreet));
        assertEquals("76100", text(send, R.id.reportingZipCode));
    }

    @Test
    public void aRefusedPermissionOrAPointWithoutAddressEndsTheWait() throws Exception {
        ReportingSendActivity send = open(sendIntent("Voirie"));
        // No permission is granted here; the click shows the wait dialog, and the denial below is
        // delivered directly.
        send.findViewById(R.id.reportingGeoloc).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        send.onRequestPermissionsResult(ReportingSendActivity.REQUEST_CODE_LOCATION_PERMISSION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertFalse(wait.isShowing());

        // the geocoder knows no address at the point picked on the map: the typed address stays
        HostGeocoder.answer(Collections.emptyList());
        // Email is left empty to fill all six fields; only the street is checked afterwards.
        fill(send, "12 Rue Jeanne d'Arc", "76000", "Rouen", "Jean", "Dupont", "");
        touch(send.getFragmentManager().findFragmentById(R.id.activity_reporting_map).getView(), 100, 60, 10);
        Intent mapIntent = shadowOf(send).getNextStartedActivity();
        // The map result is given straight to the send screen, skipping the map screen.
        shadowOf(send).receiveResult(mapIntent, Activity.RESULT_OK, new Intent().putExtra("latitude", 49.44).putExtra("longitude", 1.09));
        // Fetched again because the map result opens a new wait dialog.
        wait = ShadowDialog.getLatestDialog();
        runAddressService();
        assertFalse(wait.isShowing());
        assertEquals(app.getString(R.string.reportingErrorGeoloc), ShadowToast.getTextOfLatestToast());
        assertEquals("12 Rue Jeanne d'Arc", text(send, R.id.reportingStreet));
    }

    @Test
    public void missingFieldsABadEmailAndARefusedSendAreShown() {
        // An unknown category passes local checks but is refused by the backend at the last
        // submit.
        ReportingSendActivity send = open(sendIntent("Catégorie inconnue"));
        // An empty city triggers the missing-information dialog, while the empty email here does
        // not block the later submit.
        fill(send, "12 Rue Jeanne d'Arc", "76000", "", "Jean", "Dupont", "");
        send.findViewById(R.id.reportingSubmit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reportingErrorInfosDesc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        fill(send, "12 Rue Jeanne d'Arc", "76000", "Rouen", "Jean", "Dupont", "jean.dupont@");
        send.findViewById(R.id.reportingSubmit).performClick();
        // `String.valueOf` keeps the check from failing on a null error, and the message must
        // match exactly.
        assertEquals("Email invalide", String.valueOf(((EditText) send.findViewById(R.id.reportingEmail)).getError()));

        // the backend refuses a category that is not a report item
        fill(send, "12 Rue Jeanne d'Arc", "76000", "Rouen", "Jean", "Dupont", "");
        send.findViewById(R.id.reportingSubmit).performClick();
        assertTrue(TestSupport.idleUntil(() -> app.getString(R.string.reportingSendKo).equals(ShadowToast.getTextOfLatestToast())));
        // A refused send stores nothing.
        assertTrue(StubBackend.stored("reports").isEmpty());
    }
}
