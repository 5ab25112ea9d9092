/*
 * Shows a server-provided list of names with phone numbers and opens the phone dialer on the
 * tapped number. onCreate styles the bars, sets a fixed title and passes the list to getNumbers.
 * getNumbers queues a Volley request on Jalsano.requestQueue. Its response builds one row per
 * entry, sets the two-line adapter and then attaches the click listener, which reads the same
 * rows. Network errors are only printed, leaving the list empty.
 */
package com.jalsano.jalsano;

import android.content.Intent;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PhoneBookActivity.java : lists the useful numbers, a tap opens the dialer on that number
 */
public class PhoneBookActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_book);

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

        // Status bar colouring needs API 21 and the system-bar-backgrounds flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because toolbar_title shows the text.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(R.string.title_activity_phone_book);
        }

        // The list fills only when the asynchronous request answers.
        getNumbers(findViewById(R.id.phoneBookList));
    }

    private void getNumbers(final ListView phoneBookList) {
        // The app id comes from a string resource and is appended as is.
        String url = Config.serverURL + "mobile_app/phone_book?id=" + getString(Config.appID);

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray numbers) {
                // Kept final because the click listener reads the rows by list position.
                final List<Map<String, String>> rows = new ArrayList<>();
                for (int i = 0; i < numbers.length(); i++) {
                    JSONObject number = numbers.optJSONObject(i);
                    Map<String, String> row = new HashMap<>();
                    row.put("name", number.optString("name"));
                    // A missing number reads as "", which later opens the dialer with an empty
                    // number.
                    row.put("number", number.optString("number"));
                    rows.add(row);
                }

                // The name goes in text1 and the number in text2 of the platform two-line layout.
                phoneBookList.setAdapter(new SimpleAdapter(PhoneBookActivity.this, rows, android.R.layout.simple_list_item_2,
                        new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}));

                // Dialing needs no permission: the dialer opens with the number filled in
                phoneBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // Spaces are stripped before building the tel: URI, so "01 23 45 67"
                        // becomes "tel:01234567".
                        intent.setData(Uri.parse("tel:" + rows.get(position).get("number").replace(" ", "")));
                        startActivity(intent);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list stays empty.
                error.printStackTrace();
            }
        });

        Jalsano.requestQueue.add(request);
    }
}
