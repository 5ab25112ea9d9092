/*
 * Builds a settings screen where the device picks which push-notification categories it receives,
 * enters a name and email, and reaches support or the store page. onCreate builds four endpoint
 * URLs from the city id, the device type and the stored FCM registration id, then wires each
 * section of the screen. get_notifications fetches the categories and adds one switch per
 * category. Each switch's view id is its index into existing_categories, and change_notification
 * uses that index to find the category id it sends. The master switch posts one global value, then
 * clears the category switches and rebuilds them from a fresh fetch. Name and email are saved
 * locally only after the server reports success.
 */
package com.jalsano.jalsano;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPushCategoriesActivity extends AppCompatActivity {
    protected Jalsano app;
    protected SharedPreferences settings;
    protected String device_type;
    protected String registration_id;
    /**
     * Each URL already carries city_id, device_type and reg_id, so callers append further
     * parameters starting with '&'.
     */
    protected String urlGetNotifications, urlPostNotification, urlPostInformations, urlPostAllNotifications;
    /**
     * Replaced by every successful fetch. change_notification indexes it by switch id, so it must
     * match the switches currently shown.
     */
    protected JSONArray existing_categories;
    protected JSONArray selected_categories;
    protected LinearLayout notifCatlayout;
    protected EditText userEmail;
    protected EditText userLastName;
    protected EditText userFirstName;
    protected Switch notificationsAll;
    protected Button btnSubmit;
    protected Button btnSupport;
    protected Button btnVote;
    /**
     * Anonymous listeners use this as the Toast context, since their own 'this' is the listener.
     */
    protected Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_push_categories);

        // Logs an analytics event each time this screen is created, under the same label used as
        // the toolbar title.
        FlurryAgent.logEvent("Réglages");

        Toolbar toolbar = findViewById(R.id.toolbar);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            // The toolbar's navigation icon behaves exactly like the system back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText("Réglages");
        app = ((Jalsano) getApplication());
        device_type = "android";
        // The registration id comes from the "Prefs" file, where FirebaseAppMessagingService stores
        // it. If it was never stored, every URL carries an empty reg_id.
        settings = getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        registration_id = getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE).getString(FirebaseAppMessagingService.PROPERTY_FCM_REG_ID, "");

        urlGetNotifications = "https://www.city-service.example/mobile_app/get_user_notification_categories?" + "city_id=" + getString(R.string.app_id) + "&device_type=" + device_type + "&reg_id=" + registration_id;
        urlPostNotification = "https://www.city-service.example/mobile_app/post_user_notification_categories?" + "city_id=" + getString(R.string.app_id) + "&device_type=" + device_type + "&reg_id=" + registration_id;
        urlPostInformations = "https://www.city-service.example/mobile_app/post_user_notification_informations?" + "city_id=" + getString(R.string.app_id) + "&device_type=" + device_type + "&reg_id=" + registration_id;
        urlPostAllNotifications = "https://www.city-service.example/mobile_app/post_user_all_notification_categories?" + "city_id=" + getString(R.string.app_id) + "&device_type=" + device_type + "&reg_id=" + registration_id;

        notifCatlayout = findViewById(R.id.notifCatlayout);
        btnSubmit = findViewById(R.id.btnSubmit); //get submit informations button
        userFirstName = findViewById(R.id.userFirstName);
        userLastName = findViewById(R.id.userLastName);
        userEmail = findViewById(R.id.userEmail);
        notificationsAll = findViewById(R.id.notificationsAll);
        btnSupport = findViewById(R.id.btnContact);
        btnVote = findViewById(R.id.btnVote);

        // The fields are filled from stored values before any listener is attached. The fetch in
        // get_notifications finishes asynchronously, after onCreate returns.
        activity = this;

        // display_value runs first, so the text fields show the saved values before the user can
        // submit.
        display_value();
        get_notifications();
        submit_informations();
        activate_all_notification();
        button_contact();
        button_vote();
    }

    private void get_notifications() {

        JsonObjectRequest jsonObjectRequest;

        jsonObjectRequest = new JsonObjectRequest(
                urlGetNotifications, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Both arrays are read before any switch is built. A missing key
                            // throws and leaves the layout unchanged.
                            existing_categories = response.getJSONArray("existing_categories");
                            selected_categories = response.getJSONArray("selected_categories");
                            clear_switchs();

                            for (int i = 0; i < existing_categories.length(); i++) {
                                JSONObject categorie = existing_categories.getJSONObject(i);

                                // Switches are created with the application context and added to
                                // notifCatlayout in server order.
                                Switch s = new Switch(app);
                                s.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                s.setText(categorie.getString("name"));
                                s.setTextColor(Color.BLACK);

                                // The view id is the loop index. For example, the third category
                                // gets id 2, and change_notification reads
                                // existing_categories.getJSONObject(2) to get its id.
                                s.setId(i);

                                // A category counts as selected when its quoted name occurs in the
                                // serialized text of selected_categories, so a name contained in
                                // a longer selected name does not count.
                                if (selected_categories.toString().contains(JSONObject.quote(categorie.getString("name")))) {
                                    s.setChecked(true);
                                } else {
                                    s.setChecked(false);
                                }

                                // The listener is attached after setChecked, so the initial state
                                // set here never triggers a post.
                                s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        change_notification(buttonView, isChecked);
                                    }
                                });

                                notifCatlayout.addView(s);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });

        // The request goes on the shared app-wide queue. Volley delivers the response on the main
        // thread, so the callback can touch views directly.
        Jalsano.requestQueue.add(jsonObjectRequest);

    }

    private void change_notification(CompoundButton buttonView, Boolean isChecked) {
        JsonObjectRequest jsonObjectRequest;
        String categoryId = null;
        try {
            // If the lookup fails, categoryId stays null and the URL carries the text "id=null".
            categoryId = existing_categories.getJSONObject(buttonView.getId()).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, unchecking the category with id 7 appends "&value=false&id=7".
        String urlPostNotificationFull = urlPostNotification + "&value=" + isChecked + "&id=" + categoryId;

        jsonObjectRequest = new JsonObjectRequest(
                urlPostNotificationFull, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Only success shows feedback. A false result or a network error
                            // leaves the switch in its new position with no message.
                            if (response.getBoolean("success")) {
                                Toast.makeText(activity, "Vos informations ont été mises à jour", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });

        Jalsano.requestQueue.add(jsonObjectRequest);
    }

    private void submit_informations() {
        (btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a query from the three text fields and posts it. Saving happens only in
                // the success callback.
                if (v != null) {
                    JsonObjectRequest jsonObjectRequest;
                    String first_name = null;
                    String last_name = null;
                    String email = null;
                    try {
                        // Each field is URL-encoded so spaces or '&' in user input stay inside one
                        // parameter. For example, "Jean Paul" becomes "Jean+Paul".
                        first_name = URLEncoder.encode(userFirstName.getText().toString(), "utf-8");
                        last_name = URLEncoder.encode(userLastName.getText().toString(), "utf-8");
                        email = URLEncoder.encode(userEmail.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // If encoding threw, the affected values are still null and appear as the text
                    // "null" in the query.
                    String urlPostInformationsFull = urlPostInformations + "&first_name=" + first_name + "&last_name=" + last_name + "&email=" + email;
                    final String[] sent = {userFirstName.getText().toString(), userLastName.getText().toString(), userEmail.getText().toString()};

                    jsonObjectRequest = new JsonObjectRequest(
                            urlPostInformationsFull, null,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    try {

                                        if (response.getBoolean("success")) {
                                            Toast.makeText(activity, "Vos informations ont été mises à jour", Toast.LENGTH_LONG).show();
                                            // Values are persisted only once the server accepts
                                            // them, as they were sent at click time.
                                            save_infos_shared_preferences(sent[0], sent[1], sent[2]);
                                            display_value();

                                        } else if (!response.getBoolean("success")) {
                                            Toast.makeText(activity, "Une ou plusieurs informations sont incorrectes", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                }
                            });

                    Jalsano.requestQueue.add(jsonObjectRequest);
                }
            }
        });
    }

    /**
     * Stores the given values; a null one is not stored.
     */
    private void save_infos_shared_preferences(String first_name, String last_name, String email) {
        SharedPreferences.Editor editor = settings.edit();

        if (first_name != null) {
            editor.putString("first_name", first_name);
        }
        if (last_name != null) {
            editor.putString("last_name", last_name);
        }
        if (email != null) {
            editor.putString("email", email);
        }
        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences object already see the new values.
        editor.apply();
    }

    /**
     * Restores saved name and email into the form. An empty or absent stored value leaves that
     * field as it is, so the user's text is never overwritten with blanks.
     */
    private void display_value() {
        String first_name = settings.getString("first_name", "");
        String last_name = settings.getString("last_name", "");
        String email = settings.getString("email", "");


        if (first_name.length() > 0) {
            userFirstName.setText(first_name);
        }
        if (last_name.length() > 0) {
            userLastName.setText(last_name);
        }
        if (email.length() > 0) {
            userEmail.setText(email);
        }
    }

    private void activate_all_notification() {
        // Every change of the master switch, whether by the user or by code, posts the new value.
        notificationsAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                change_all_notifications(isChecked);
            }
        });
    }

    private void clear_switchs() {
        // Runs before switches are added from a fetch, so a second fetch does not duplicate them.
        if (notifCatlayout.getChildCount() > 0) {
            notifCatlayout.removeAllViews();
        }
    }

    /**
     * Sends one value for all categories. On success it rebuilds the category switches from the
     * server, so their checked states reflect the global change.
     */
    private void change_all_notifications(Boolean enabled) {
        JsonObjectRequest jsonObjectRequest;

        // For example, turning the master switch on appends "&value=true".
        String URLPostAllNotificationsFull = urlPostAllNotifications + "&value=" + enabled;

        jsonObjectRequest = new JsonObjectRequest(
                URLPostAllNotificationsFull, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response.getBoolean("success")) {
                                Toast.makeText(activity, "Vos informations ont été mises à jour", Toast.LENGTH_LONG).show();
                                // The old switches are removed, and the fetch clears again before
                                // adding its own, so the layout never holds two sets.
                                clear_switchs();
                                get_notifications();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });

        Jalsano.requestQueue.add(jsonObjectRequest);
    }

    private void button_contact() {
        btnSupport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v != null) {
                    // Opens an email composer with the support address and subject prefilled.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@contact-desk.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "[Contact-ICC]");
                    try {
                        startActivity(i);//start the mail intent
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, "Il n'y a aucun client email installé sur votre téléphone", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    private void button_vote() {
        btnVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    try {
                        // Tries the store app's market scheme first. If no activity handles it,
                        // the same package id opens as a web page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }
        });
    }

}
