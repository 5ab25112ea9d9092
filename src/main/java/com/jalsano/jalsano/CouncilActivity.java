/*
 * Loads the council members for this app from the server and shows each one's photo, name and
 * position in a list. onCreate styles the bars, sets a fixed title and wires the bottom contact
 * button to ContactCouncilActivity. It then passes the list to getCouncil. getCouncil queues a
 * Volley request on Jalsano.requestQueue. The response builds the rows, adds a view binder that
 * loads photos through Jalsano.imageLoader, and makes each row open CouncilMemberActivity with
 * that member's JSON. Errors are only printed.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CouncilActivity.java : lists the council members (photo, name, position)
 * A member opens CouncilMemberActivity, the bottom button writes to the whole council
 */
public class CouncilActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_council);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The toolbar colour matches the status bar set below.
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Status bar colouring needs API 21 and the system-bar-backgrounds flag; older devices
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because toolbar_title carries the text.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(R.string.title_activity_council);
        }

        // An empty "email" (or none) makes ContactCouncilActivity pick the general send
        Button contact = findViewById(R.id.councilContact);
        // The button uses the same app colour as the bars.
        contact.setBackgroundColor(Jalsano.customColor);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mail = new Intent(CouncilActivity.this, ContactCouncilActivity.class);
                mail.putExtra("email", "");
                startActivity(mail);
            }
        });

        // The list fills only when the asynchronous request answers.
        getCouncil(findViewById(R.id.councilList));
    }

    private void getCouncil(final ListView councilList) {
        // The id comes from a string resource and is appended without URL encoding.
        String url = Config.serverURL + "mobile_app/council?id=" + getString(Config.appID);

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray members) {
                // Rows keep the server's order, so a list position also indexes the members array.
                List<Map<String, String>> rows = new ArrayList<>();
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.optJSONObject(i);
                    Map<String, String> row = new HashMap<>();
                    // With org.json, a JSON null read by optString comes back as the text "null".
                    // The binder below filters that out.
                    row.put("img", member.optString("img"));
                    row.put("name", member.optString("name"));
                    row.put("position", member.optString("position"));
                    rows.add(row);
                }

                // Each key is drawn into the view at the same array index: img goes to councilImg,
                // name to councilName, and position to councilPosition.
                SimpleAdapter adapter = new SimpleAdapter(CouncilActivity.this, rows, R.layout.council_list_item,
                        new String[]{"img", "name", "position"},
                        new int[]{R.id.councilImg, R.id.councilName, R.id.councilPosition});
                // Photos go through the shared image loader; a missing one ("null") is skipped
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String text) {
                        if (!(view instanceof NetworkImageView)) {
                            // Returning false lets SimpleAdapter bind the name and position text
                            // as usual.
                            return false;
                        }
                        if (!text.isEmpty() && !text.equals("null")) {
                            ((NetworkImageView) view).setImageUrl(text, Jalsano.imageLoader);
                        }
                        // Returning true marks the image view as handled. SimpleAdapter's own
                        // image binding, which reads the text as a resource id or URI, is then
                        // skipped. This also holds when the photo is empty or "null".
                        return true;
                    }
                });
                councilList.setAdapter(adapter);

                // The member page reads img, name, position, bio and email from the member's JSON
                councilList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            Intent member = new Intent(CouncilActivity.this, CouncilMemberActivity.class);
                            // getJSONObject throws if the element is not an object; the exception
                            // is printed and no screen opens.
                            member.putExtra("council", members.getJSONObject(position).toString());
                            startActivity(member);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list simply stays empty.
                error.printStackTrace();
            }
        });

        Jalsano.requestQueue.add(request);
    }
}
