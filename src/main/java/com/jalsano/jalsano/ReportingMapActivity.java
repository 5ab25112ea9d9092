/*
 * Lets the user pick one point on a full-screen map and returns it to the caller as latitude and
 * longitude extras. An optional start point comes from the launching intent; assignVariables
 * stores it in latLng, and onMapReady uses it to choose the start view and marker. A long press
 * places or moves the single draggable marker, and a drag end updates latLng. The validate button,
 * the toolbar's navigation and the back key all go through onBackPressed, which sets the result
 * only when a point exists.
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
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ReportingMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    // Attributes
    private Marker marker;
    /**
     * Set only in onMapReady; updateMarker dereferences it, which holds because it is called only
     * from listeners registered there.
     */
    private GoogleMap googleMap;
    /**
     * The currently chosen point; null means nothing has been chosen yet.
     */
    private LatLng latLng;

    // Lifecycle & SuperClass Override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_map);
        setupUIComponents();
        assignVariables();
    }

    @Override
    public void onBackPressed() {
        // With no point chosen, no result is set, so the caller receives the default
        // RESULT_CANCELED and ignores it.
        if (latLng != null) {
            Intent intent = new Intent();
            intent.putExtra("latitude", latLng.latitude);
            intent.putExtra("longitude", latLng.longitude);

            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    // OnMapReadyCallback Interface Override
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Consume the click so the default marker behaviour is skipped
                return true;
            }
        });

        // The first long press creates the marker and later ones move it; either way latLng
        // follows.
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                updateMarker(latLng);
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {}

            @Override
            public void onMarkerDrag(Marker marker) {}

            @Override
            public void onMarkerDragEnd(Marker draggedMarker) {
                // The drag moves the marker itself; this copies the end position into latLng, so a
                // dragged point is what back returns.
                updateMarker(draggedMarker.getPosition());
            }
        });

        CameraPosition cameraPosition;
        // Example: opened with no extras, latLng is null, so the camera shows a fixed default
        // target at zoom 4 with no marker; opened with a point, it zooms to 18 on it and adds a
        // draggable marker.
        if (this.latLng == null) {
            cameraPosition = CameraPosition.builder()
                    .target(new LatLng(48.864716,2.349014))
                    .zoom(4)
                    .build();
        } else {
            cameraPosition = CameraPosition.builder()
                    .target(latLng)
                    .zoom(18)
                    .build();

            // Add marker
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(this.latLng)
                    .draggable(true));
        }
        // Animated over 100 ms; the null callback means nothing runs when the animation ends.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 100, null);
    }


    // Private Methods - UI Components
    private void setupUIComponents() {
        setupToolbar();

        // Map Initialization
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_reporting_map);
        mapFragment.getMapAsync(this);


        // Validate goes through onBackPressed, so it returns exactly what the back key would.
        Button buttonValidate = findViewById(R.id.button_reporting_map);
        buttonValidate.setBackgroundColor(Jalsano.customColor);
        buttonValidate.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
        );
    }

    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Status bar colouring uses API 21 window calls, so older versions keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = this.getWindow();

            // let the window draw the system bar background:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


            // update the status bar color
            window.setStatusBarColor(Jalsano.customColor);
        }

        if( getSupportActionBar() != null ){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView textViewToolbar = findViewById(R.id.toolbar_title);
        if(textViewToolbar != null ){
            textViewToolbar.setText("Je partage mon retour d'expérience chantier");
        }

    }

    // Private Methods - Init
    private void assignVariables() {
        Intent intent = getIntent();
        // NEGATIVE_INFINITY marks a missing extra, since a real coordinate is finite; if either
        // extra is missing, latLng stays null.
        Double latitude = intent.getDoubleExtra("latitude", Double.NEGATIVE_INFINITY);
        Double longitude = intent.getDoubleExtra("longitude", Double.NEGATIVE_INFINITY);

        if (latitude != Double.NEGATIVE_INFINITY
                && longitude != Double.NEGATIVE_INFINITY) {
            this.latLng =  new LatLng(latitude, longitude);
        }
    }

    // Private Methods - Map
    private void updateMarker(LatLng latLng) {

        // Stored apart from the marker so onBackPressed can return the point without reading the
        // marker.
        this.latLng = latLng;

        if (marker == null) {
            this.marker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .draggable(true));
        } else {
            this.marker.setPosition(latLng);
        }
    }
}
