/*
 * Robolectric tests for the council, useful-numbers, agency-team, interactive-map and sign-in
 * screens, all run against the stub backend. The backend is reset to its seed before each test.
 * Most tests build a screen, wait for its list to fill, tap a row and build the next screen from
 * the intent that tap started. Then they check the texts on that screen. Sending to the council
 * goes through contact(), which reads back what the backend stored. Session state lives in
 * Jalsano's static fields, so tests set it directly or check it after signing in and out.
 */
package com.jalsano.jalsano;

import static com.jalsano.jalsano.TestSupport.setText;
import static com.jalsano.jalsano.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.jalsano.stub.StubBackend;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Council, useful numbers, team, interactive map, sign in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs before each test, so the stored message count starts at zero and the session starts
     * signed out; contact() depends on that count.
     */
    @Before
    public void setUp() {
        // Restarts from the backend's seed and clears Jalsano's static session fields.
        TestSupport.freshBackend();
    }

    /** Waits for the list's rows, then taps one and returns the intent it started. */
    private static Intent tapRow(Activity activity, int listId, int rows, int row) {
        ListView list = activity.findViewById(listId);
        // The adapter only appears once the backend answers, so the main looper is idled for up to
        // ten seconds until the list holds exactly rows rows. A different count fails here, not on
        // a tap at the wrong row.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
        // The row index serves as both the position and the id; no row view is passed.
        list.performItemClick(null, row, row);
        // Gives null if the click started no activity, and later calls on that intent then fail.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Fills and sends ContactCouncilActivity, then waits for the backend to hold count messages. */
    private static Map<String, String> contact(Intent intent, int count) {
        // setup() takes the form through create, start and resume, so its views exist before they
        // are filled.
        ContactCouncilActivity form = Robolectric.buildActivity(ContactCouncilActivity.class, intent).setup().get();
        setText(form, R.id.msgEmail, "habitant@example.org");
        setText(form, R.id.msgTitle, "Éclairage & trottoirs");
        setText(form, R.id.msgBody, "Rue du Gros-Horloge, merci.");
        form.findViewById(R.id.sendMsg).performClick();
        // count is the running total for the test, not a per-call value: the first send waits for
        // 1 stored message, the second for 2.
        assertTrue(TestSupport.idleUntil(() -> StubBackend.stored("messages").size() == count));
        // With count 2, get(1) is the message just sent, since the earlier one stays stored.
        return StubBackend.stored("messages").get(count - 1);
    }

    @Test
    public void councilListsAndWritesToAMemberOrToTheCouncil() {
        CouncilActivity council = Robolectric.buildActivity(CouncilActivity.class).setup().get();
        // The seed has three council members; row 1 (the second) is Paul Girard.
        Intent memberIntent = tapRow(council, R.id.councilList, 3, 1);
        CouncilMemberActivity member = Robolectric.buildActivity(CouncilMemberActivity.class, memberIntent).setup().get();
        assertEquals("Paul Girard", text(member, R.id.councilMemberName));
        assertEquals("Premier adjoint, chargé des travaux", text(member, R.id.councilMemberRole));

        member.findViewById(R.id.councilMemberSend).performClick();
        // The member screen starts the contact form itself, so the recipient comes from that
        // screen, not from the test.
        Map<String, String> toMember = contact(shadowOf(member).getNextStartedActivity(), 1);
        assertEquals("paul.girard@mairie.example", toMember.get("to"));
        assertEquals("Éclairage & trottoirs", toMember.get("title"));

        council.findViewById(R.id.councilContact).performClick();
        // The council-wide button sends "council" as the recipient; it is the second message of
        // this test, hence 2.
        assertEquals("council", contact(shadowOf(council).getNextStartedActivity(), 2).get("to"));
    }

    @Test
    public void aUsefulNumberIsDialled() {
        PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        // Row 1 of the four seeded numbers.
        Intent dial = tapRow(book, R.id.phoneBookList, 4, 1);
        // The number is only opened in the dialer, not called.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0235000017", dial.getDataString());
    }

    @Test
    public void theAgencyTeamListsAndShowsAPersonsDetails() {
        // The team screen reads the agency from these statics, so the test signs in by setting
        // them directly.
        Jalsano.isAuthenticate = true;
        Jalsano.agencyID = "ag-rouen";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgencyUsersActivity.class).putExtra("title", " Équipe Rouen");
        AgencyUsersActivity team = Robolectric.buildActivity(AgencyUsersActivity.class, intent).setup().get();
        assertEquals("Équipe Rouen", text(team, R.id.toolbar_title));

        Intent detailsIntent = tapRow(team, R.id.agencyUsersList, 3, 0);
        // The first member has a picture link, which is passed on to the details screen.
        assertEquals("https://www.city-portal.example/img/bleu.png", detailsIntent.getStringExtra("user_url"));
        AgencyUserDetailsActivity details = Robolectric.buildActivity(AgencyUserDetailsActivity.class, detailsIntent).setup().get();
        assertEquals("Jean Dupont", text(details, R.id.toolbar_title));
        assertEquals("CDI - Chef de chantier", text(details, R.id.userDetailsOther));
        // Several habilitations share one text view, so only one entry is checked with contains.
        assertTrue(text(details, R.id.habilitationNamesList).contains("CACES R482"));
        assertTrue(text(details, R.id.habilitationDatesList).contains("31/12/2027"));

        ((ListView) team.findViewById(R.id.agencyUsersList)).performItemClick(null, 1, 1);
        // The second member has no picture, so the extra is left out entirely rather than sent
        // empty.
        assertFalse(shadowOf(team).getNextStartedActivity().hasExtra("user_url"));
    }

    @Test
    public void aMapShowsItsPoints() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InteractiveMapActivity.class).putExtra("map_title", "Chantiers en cours");
        InteractiveMapActivity activity = Robolectric.buildActivity(InteractiveMapActivity.class, intent).setup().get();
        // A one-element array lets the anonymous callback hand the map back to the test.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.interactiveMap)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map arrives through a callback and its markers come later from the backend, so the
        // test waits for both.
        assertTrue(TestSupport.idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 3));
        assertEquals("Quai de Paris - Réseaux d'eau", map[0].getMarkers().get(1).getTitle());
        // The camera target is compared within 1e-6, allowing for rounding in the double.
        assertEquals(49.4431, map[0].getCameraPosition().target.latitude, 1e-6);
    }

    /** Fills the sign-in form, submits it and returns the activity. */
    private static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.loginEmail, email);
        setText(login, R.id.loginPassword, password);
        login.findViewById(R.id.loginSubmit).performClick();
        return login;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest one has been dismissed; a showing
        // dialog's message is read from the platform's message view.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signInChecksTheFieldsAndThePasswordAndSignOutClearsIt() {
        // With the password empty, the form is refused before any request, so the dialog is
        // checked at once, without waiting.
        signIn("jean.dupont@agence.example", "");
        assertEquals("Veuillez saisir votre email et votre mot de passe", dialogMessage());

        signIn("jean.dupont@agence.example", "mauvais");
        // A wrong password needs the backend's answer, so the test waits for the dialog.
        assertTrue(TestSupport.idleUntil(() -> "Email ou mot de passe incorrect".equals(dialogMessage())));
        assertFalse(Jalsano.isAuthenticate);

        LoginActivity login = signIn("jean.dupont@agence.example", "chantier76");
        assertTrue(TestSupport.idleUntil(() -> Jalsano.isAuthenticate));
        assertEquals("ag-rouen", Jalsano.agencyID);
        assertEquals("Agence Rouen-Normandie", Jalsano.agencyName);
        assertEquals("Jean Dupont - Chef de chantier", Jalsano.userInfos);
        // The session is also saved in shared preferences, so it outlasts the static fields.
        assertEquals("ag-rouen", login.getSharedPreferences(Jalsano.JALSANO_PREFS, 0).getString(Jalsano.AGENCY_ID, null));
        assertTrue(login.getSharedPreferences(Jalsano.JALSANO_PREFS, 0).getBoolean(Jalsano.IS_AUTHENTICATE, false));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is opened with CLEAR_TOP, and the sign-in screen finishes itself.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(login.isFinishing());
        HomeActivity connected = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Jean Dupont - Chef de chantier", text(connected, R.id.userInfos));

        // The drawer's second item now signs out: the session is cleared and home opens again
        ListView drawer = connected.findViewById(R.id.drawerList);
        // The drawer's items load asynchronously; more than two items means the signed-in menu is
        // shown.
        assertTrue(TestSupport.idleUntil(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 2));
        drawer.performItemClick(null, 1, 1);
        assertFalse(Jalsano.isAuthenticate);
        assertEquals(null, Jalsano.agencyID);
        // The default of true makes this check fail if the key was removed rather than set to
        // false.
        assertFalse(connected.getSharedPreferences(Jalsano.JALSANO_PREFS, 0).getBoolean(Jalsano.IS_AUTHENTICATE, true));
        assertEquals(HomeActivity.class.getName(), shadowOf(connected).getNextStartedActivity().getComponent().getClassName());
    }
}
