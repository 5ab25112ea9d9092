/*
 * Fetches the people of the signed-in agency from the server and lists each one's full name and
 * contract; tapping a row opens the details screen for that person. onCreate colours the toolbar
 * and status bar with Jalsano.customColor, sets the title from the "title" extra, then hands the
 * list view to getUsers. getUsers queues a Volley request on the shared Jalsano.requestQueue. Its
 * response listener builds the rows, sets the adapter and sets the click listener. A network error
 * is only printed, so the list stays empty.
 */
package com.jalsano.jalsano;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AgencyUsersActivity.java : lists the people of the signed-in agency
 * A person opens AgencyUserDetailsActivity (contract, qualifications, photo)
 */
public class AgencyUsersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_users);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The toolbar and the status bar below share one colour, so both follow
            // Jalsano.customColor.
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation (up) icon behaves like the system back button.
                    onBackPressed();
                }
            });
        }

        // setStatusBarColor exists only from API 21. The FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag is
        // needed for the colour to show. Older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the custom toolbar_title view shows it instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The title arrives without its "[EQUIPE]" tag, but may keep a leading space
        TextView titleView = findViewById(R.id.toolbar_title);
        String title = getIntent().getStringExtra("title");
        if (titleView != null && title != null) {
            // trim drops the leftover space, so " Sales" shows as "Sales".
            titleView.setText(title.trim());
        }

        // The load is asynchronous, so the list is empty until the server answers.
        getUsers(findViewById(R.id.agencyUsersList));
    }

    private void getUsers(final ListView usersList) {
        String url;
        try {
            // A null agencyID sends an empty "agency_id=" instead of the text "null". Encoding
            // turns characters such as spaces or '&' into URL-safe forms.
            url = Config.serverURL + "mobile_app/agency_users?agency_id="
                    + URLEncoder.encode(Jalsano.agencyID != null ? Jalsano.agencyID : "", "utf-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset, so this branch is not expected to run; if it did, no
            // request would be sent.
            e.printStackTrace();
            return;
        }

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray users) {
                // One row is added per array element, in the same order, so a list position is
                // both a row index and a JSON index. The listener below relies on that.
                final List<Map<String, String>> rows = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    Map<String, String> row = new HashMap<>();
                    // optString gives "" for a missing key: "Ana" and "Diaz" give "Ana Diaz", and
                    // a missing last name leaves "Ana " with a trailing space.
                    row.put("name", user.optString("first_name") + " " + user.optString("last_name"));
                    // A JSON null contract shows as an empty line
                    row.put("contrat", user.isNull("contrat") ? "" : user.optString("contrat"));
                    rows.add(row);
                }

                // The two-line platform layout puts the name in text1 and the contract in text2.
                usersList.setAdapter(new SimpleAdapter(AgencyUsersActivity.this, rows, android.R.layout.simple_list_item_2,
                        new String[]{"name", "contrat"}, new int[]{android.R.id.text1, android.R.id.text2}));

                // The details screen reads the person's JSON itself; the photo only when there is one
                usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        JSONObject user = users.optJSONObject(position);
                        Intent details = new Intent(AgencyUsersActivity.this, AgencyUserDetailsActivity.class);
                        // The details screen's title is the same full name shown in the row.
                        details.putExtra("title", rows.get(position).get("name"));
                        details.putExtra("user_json", user.toString());
                        if (!user.isNull("photo")) {
                            details.putExtra("user_url", user.optString("photo"));
                        }
                        startActivity(details);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        // Volley runs the request off the main thread and delivers both callbacks on the main
        // thread, so the views can be touched there.
        Jalsano.requestQueue.add(request);
    }
}
