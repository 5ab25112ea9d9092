/*
 * Robolectric tests for sending a new project and for listing past notifications, run against the
 * stub backend. setUp resets the backend and installs HostGallery as the media content provider,
 * so picked pictures resolve to a real PNG file. sendProject() fills the project form and answers
 * both picture pickers through pickPicture(). It then submits the form and returns the message of
 * the dialog that appears. The project test reads back the stored multipart fields, opens the
 * project list and details, and checks two refused sends. The notification test fixes the default
 * time zone while it runs, so the hours it checks come out the same on any machine.
 */
package com.jalsano.jalsano;

import static com.jalsano.jalsano.TestSupport.open;
import static com.jalsano.jalsano.TestSupport.setText;
import static com.jalsano.jalsano.TestSupport.started;
import static com.jalsano.jalsano.TestSupport.text;
import static com.jalsano.jalsano.TestSupport.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsano.stub.HostGallery;
import com.jalsano.stub.StubBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Projects sent as multipart, past notifications listed (reports: ReportingTest). */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    /**
     * Path relative to the working directory. Both pictures use this one file, so its byte size
     * appears twice in the expected row.
     */
    private static final String PNG = "stubs/backend/data/static/img/bleu.png";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBackend();
        // install() clears the gallery's paths, so document ids restart at image:1 in each test.
        HostGallery.install();
        // The storage read permission is granted to the whole application before any screen is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void newProjectIsSentListedAndShownAndADuplicateIsRefused() throws Exception {
        // A null second link means both pictures come from the gallery.
        assertEquals("Projet créé avec succès", sendProject("Giratoire de la Vatine", null));
        List<Map<String, String>> sent = StubBackend.stored("projects");
        assertEquals(1, sent.size());
        Map<String, String> row = sent.get(0);
        // The expected picture fields are this file's byte count, which is the value the backend
        // stored for each uploaded picture.
        String size = String.valueOf(Files.size(Paths.get(PNG)));
        // The fields are joined with "|" so that one assert shows every mismatch at once;
        // 2027-03-15 comes from updateDate(2027, 2, 15).
        assertEquals("Giratoire de la Vatine|Claire Martin|Ville de Mont-Saint-Aignan|80 000 €|Mont-Saint-Aignan|Mont-Saint-Aignan|"
                        + "Réfection du giratoire et de ses accès.|Profilovia|Aménagement VRD|2027-03-15|" + size + "|" + size,
                String.join("|", row.get("project[name]"), row.get("project[contact]"), row.get("project[client]"), row.get("project[budget]"),
                        row.get("project[city]"), row.get("project[localisation]"), row.get("project[desc]"), row.get("project[product_type]"),
                        row.get("project[construction_type]"), row.get("project[realization_date]"), row.get("project[picture1]"),
                        row.get("project[picture2]")));

        // The new project is listed and its details load from the backend
        Activity projects = Robolectric.buildActivity(ProjectsActivity.class, new Intent().putExtra("catTitle", "Projets")).setup().get();
        ListView list = projects.findViewById(R.id.projectsList);
        // The list order is not fixed, so the row is found by its "name" key.
        int pos = waitForRow(list, "name", "Giratoire de la Vatine");
        list.performItemClick(null, pos, pos);
        Activity details = open(ProjectDetailsActivity.class, started(projects));
        // The details come from a second request, so the test waits until the name is filled.
        assertTrue(TestSupport.idleUntil(() -> text(details, R.id.projectName).equals("Giratoire de la Vatine")));
        // The toolbar shows the catTitle extra, "Projets", given to the list screen.
        assertEquals("Projets", text(details, R.id.toolbar_title));
        assertEquals("Budget : 80 000 €", text(details, R.id.projectBudget));
        assertEquals("Client : Ville de Mont-Saint-Aignan", text(details, R.id.projectClient));
        assertEquals("Réfection du giratoire et de ses accès.", text(details, R.id.projectDesc));

        // A project of an existing name is refused: error dialog, nothing stored
        assertEquals("le signalement n'a pas pu être envoyé", sendProject("Requalification du quai de Boisguilbert", null));
        // So is a picture given as a media link, not a document one, instead of a crash
        assertEquals("le signalement n'a pas pu être envoyé", sendProject("Parking du stade",
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        // Neither refused send stored anything, so only the first project remains.
        assertEquals(1, StubBackend.stored("projects").size());
    }

    @Test
    public void pastNotificationsAreListedWithDateAndHour() {
        // Kept so the finally block can restore it and later tests are unaffected.
        TimeZone zone = TimeZone.getDefault();
        // Hours are formatted in the default time zone, so fixing it keeps "09:30" and "17:45"
        // stable.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            Activity notifs = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
            ListView list = notifs.findViewById(R.id.notifsList);
            // The seed holds three notifications.
            assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("Travaux rue Jeanne d'Arc", ((TextView) first.findViewById(R.id.notifTitle)).getText().toString());
            assertEquals("Circulation alternée à partir de lundi", ((TextView) first.findViewById(R.id.notifContent)).getText().toString());
            // Only the day is checked; the rest of the date is left unchecked.
            assertTrue(((TextView) first.findViewById(R.id.notifDate)).getText().toString().startsWith("17 "));
            assertEquals("09:30", ((TextView) first.findViewById(R.id.notifHour)).getText().toString());
            // An afternoon hour keeps its 24-hour form
            View second = list.getAdapter().getView(1, null, list);
            assertEquals("17:45", ((TextView) second.findViewById(R.id.notifHour)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Fills ProjectAddActivity, picks two gallery pictures (or that link as the second), sends; returns the dialog's message. */
    private static String sendProject(String name, Uri second) throws IOException {
        // The title extra gives the form its toolbar title.
        ProjectAddActivity add = Robolectric.buildActivity(ProjectAddActivity.class,
                new Intent().putExtra("title", "Projets")).setup().get();
        setText(add, R.id.project_name, name);
        setText(add, R.id.project_contact, "Claire Martin");
        setText(add, R.id.project_client, "Ville de Mont-Saint-Aignan");
        setText(add, R.id.project_budget, "80 000 €");
        setText(add, R.id.project_localization, "Mont-Saint-Aignan");
        setText(add, R.id.project_desc, "Réfection du giratoire et de ses accès.");
        ((DatePicker) add.findViewById(R.id.realisation_date)).updateDate(2027, 2, 15);
        pickPicture(add, R.id.project_pict_1, null);
        pickPicture(add, R.id.project_pict_2, second);

        // The previous dialog is kept so the wait ends only on a new one. A dialog from an earlier
        // send in the same test would otherwise satisfy it at once.
        Dialog before = ShadowDialog.getLatestDialog();
        // Sending is a menu action, not a button.
        shadowOf(add).clickMenuItem(R.id.create_project);
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the picture, and the gallery answers with a picture of its own (or the picker with that link). */
    private static void pickPicture(Activity add, int viewId, Uri link) {
        add.findViewById(viewId).performClick();
        // The picture tap must have started an activity for a result; otherwise pick is null and
        // the next line fails.
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // add() stores the path and returns a document link image:N, where N counts from 1 since
        // install().
        Uri doc = link != null ? link : HostGallery.add(add, PNG);
        // The activity gets RESULT_OK with the chosen link, as it would from the picker.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
    }

}
