/*
 * Shows one named map's points as markers on a Google map. onCreate styles the bars, reads the
 * "map_title" extra into a field and shows it, then asks the map fragment for its map
 * asynchronously. onMapReady uses that field to request the points from the server through
 * Jalsano.requestQueue. Each point in the answer becomes a titled marker, and the camera moves to
 * the first one. Network errors are only printed.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * InteractiveMapActivity.java : shows the points of one map ("map_title" extra) as markers
 */
public class InteractiveMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set in onCreate and read later in onMapReady, which always runs after onCreate.
     */
    private String mapTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_map);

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
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // A missing extra leaves the toolbar title unset and sends an empty map_title to the
        // server.
        mapTitle = getIntent().getStringExtra("map_title");
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null && mapTitle != null) {
            titleView.setText(mapTitle);
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.interactiveMap);
        // The map calls onMapReady on this activity once it is ready.
        mapFragment.getMapAsync(this);
    }

    // The points are loaded once the map is ready, so the markers always have a map to go on
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        String url;
        try {
            // Both values are placed with %s, and only the title is URL encoded, so a title such
            // as "Old Town" travels as "Old+Town".
            url = String.format(Config.serverURL + "mobile_app/map_points?id=%s&map_title=%s",
                    getString(Config.appID), URLEncoder.encode(mapTitle != null ? mapTitle : "", "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray points) {
                // An empty array adds no markers and leaves the camera where it is.
                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = points.optJSONObject(i);
                    // Coordinates are read as decimal degrees from the latitude and longitude
                    // keys.
                    LatLng position = new LatLng(point.optDouble("latitude"), point.optDouble("longitude"));
                    googleMap.addMarker(new MarkerOptions().position(position).title(point.optString("title")));
                    // The camera goes to the first point, close enough to see its neighbours
                    if (i == 0) {
                        // The move animates over 100 ms at zoom 14; the callback is null because
                        // nothing follows the move.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 14), 100, null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the map stays without markers.
                error.printStackTrace();
            }
        });

        Jalsano.requestQueue.add(request);
    }
}
