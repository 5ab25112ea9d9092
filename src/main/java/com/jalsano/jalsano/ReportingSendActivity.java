/*
 * Collects the address and identity details for a report and sends it. The Report arrives
 * serialized in the launching intent; submit validates the fields, remembers the email in shared
 * preferences, fills the report and passes it to ReportService, whose outcome returns through
 * reportingTaskHandler. The address can come from one device location fix or from a point picked
 * in ReportingMapActivity: both go through updateUI, which moves the preview marker and starts
 * FetchAddressIntentService, whose reply arrives in AddressResultReceiver. The progress dialog
 * opened when locating, picking or submitting starts is closed when the matching answer arrives.
 */
package com.jalsano.jalsano;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsano.jalsano.interfaces.ReportingTaskCompletionHandler;
import com.jalsano.jalsano.models.commons.Report;
import com.jalsano.jalsano.models.commons.User;
import com.jalsano.jalsano.models.services.FetchAddressIntentService;
import com.jalsano.jalsano.models.services.ReportService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashSet;
import java.util.Set;

public class ReportingSendActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnFocusChangeListener, OnMapReadyCallback, ReportingTaskCompletionHandler {

    // Constants
    public static final String EMAIL_SET = "emails";

    /**
     * Request code for the map picker; onActivityResult acts only on this code combined with
     * RESULT_OK.
     */
    public static final int REQUEST_CODE_REPORTING_MAP_ACTIVITY = 0;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; other codes show a
     * generic error.
     */
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 123;

    /**
     * Views looked up in setupUIComponents; onClick tells the two buttons apart by identity, since
     * both use this activity as listener.
     */
    private Button reportingGeoloc = null;

    private EditText reportingStreet = null;

    private EditText reportingZipCode = null;

    private EditText reportingCity = null;

    private EditText reportingFirstname = null;

    private EditText reportingLastname = null;

    private Button reportingSubmit = null;

    private AutoCompleteTextView reportingEmail = null;

    /**
     * Built in initializeVariables: one high-accuracy request and a callback that removes itself
     * after its first result.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Set in onMapReady; updateMap dereferences it, so it assumes onMapReady has already run.
     */
    private GoogleMap googleMap;
    /**
     * The one marker for the report's point; null until the first located point, then moved.
     * openMapActivity passes its position to the picker.
     */
    private Marker marker;
    private ScrollView scrollView;
    /**
     * Created in initializeVariables and called with this activity as completion handler.
     */
    private ReportService reportService;
    private AddressResultReceiver addressResultReceiver;
    /**
     * The dialog shown last; closeProgressDialog cancels whichever instance is stored here.
     */
    private ProgressDialog progressDialog;


    // Lifecycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_send);

        setupUIComponents();
        // Logs one analytics event each time the screen is created.
        FlurryAgent.logEvent("Signalement");
        initializeVariables();
    }

    // OnClickListener Interface Override
    @Override
    public void onClick(View view) {
        if (view == reportingSubmit) {
            if (reportingEmail != null && reportingCity != null
                    && reportingZipCode != null && reportingStreet != null) {

                if (reportingEmail.getText().toString().length() > 0 && !(isEmailValid(reportingEmail.getText().toString().trim()))) {
                    reportingEmail.setError("Email invalide");
                } else if (reportingStreet.getText().toString().isEmpty() || reportingZipCode.getText().toString().isEmpty()
                        || reportingCity.getText().toString().isEmpty() || reportingLastname.getText().toString().isEmpty()
                        || reportingFirstname.getText().toString().isEmpty()) {
                    // All five text fields must be non-empty; otherwise a non-cancelable alert
                    // explains what is missing and submit stays active.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.reportingErrorInfos));
                    alertDialog.setMessage(getString(R.string.reportingErrorInfosDesc));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(getString(R.string.reportingOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = alertDialog.create();
                    alert.show();

                } else {
                    // Detaching the listener blocks repeat taps while sending;
                    // reportingTaskHandler restores it on any non-success result.
                    this.reportingSubmit.setOnClickListener(null);

                    // Copy the stored set: the instance returned by getStringSet must not be modified
                    Set<String> emails = new HashSet<String>(getSharedPreferences(Jalsano.JALSANO_PREFS,Context.MODE_PRIVATE).getStringSet(EMAIL_SET, new HashSet<String>()));
                    // Adds the typed address to the autocomplete history read in
                    // setupUIComponents; the set ignores duplicates.
                    emails.add(this.reportingEmail.getText().toString());
                    SharedPreferences.Editor editor = getSharedPreferences(Jalsano.JALSANO_PREFS,Context.MODE_PRIVATE).edit();
                    editor.putStringSet(EMAIL_SET, emails);
                    // apply writes in the background without blocking the click.
                    editor.apply();

                    // Get intent which contains the report
                    Intent intent = getIntent();
                    // The report is Serializable and comes from the "report" extra of the
                    // launching intent; the setters below fill it before sending.
                    Report report = (Report) intent.getSerializableExtra("report");


                    report.setAddress(this.reportingStreet.getText().toString());
                    report.setCity(this.reportingCity.getText().toString());
                    report.setZipCode(this.reportingZipCode.getText().toString());
                    report.setEmail(this.reportingEmail.getText().toString());
                    report.setFirstname(this.reportingFirstname.getText().toString());
                    report.setLastname(this.reportingLastname.getText().toString());


                    // Disabled as well as detached while the request runs; both are undone
                    // together in reportingTaskHandler.
                    this.reportingSubmit.setEnabled(false);
                    showProgressDialog();
                    // The outcome comes back through reportingTaskHandler, which also closes the
                    // dialog.
                    this.reportService.sendReport(report,ReportingSendActivity.this);
                }
            }
        } else if (view == this.reportingGeoloc) {
            // The dialog stays until an address answer arrives or permission is refused.
            showProgressDialog();
            startLocationUpdates();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focusing the email field scrolls the form down to the submit button.
        if (hasFocus && view == reportingEmail) {
            scrollTo(this.reportingSubmit);
        }
    }

    // OnRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSION: {
                // Only the first entry decides, which is ACCESS_FINE_LOCATION in the order
                // requested; when granted, the request is retried and now passes the permission
                // check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    // No location will come: the dialog opened by the geolocate tap is closed.
                    closeProgressDialog();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReportingSendActivity.this);
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Autorisation requise pour géolocaliser !");
                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
                break;
            }
            // Any other request code is unexpected here and only shows a generic permission error.
            default:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReportingSendActivity.this);
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Erreur de permission !");
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();

        }
    }

    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or unrelated results are ignored, such as the picker closed without a chosen
        // point.
        if (requestCode == REQUEST_CODE_REPORTING_MAP_ACTIVITY
                && resultCode == RESULT_OK) {

            // 0 is only a fallback; the picker puts both extras whenever it returns RESULT_OK.
            Double latitude = data.getDoubleExtra("latitude", 0);
            Double longitude = data.getDoubleExtra("longitude", 0);

            // updateUI starts geocoding, and the address receiver closes this dialog.
            showProgressDialog();

            updateUI(new LatLng(latitude, longitude));
        }
    }

    // OnMapReady Interface Override
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Gestures are disabled below, so the preview only reacts to taps: a tap on the map or its
        // marker opens the full picker.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                openMapActivity();
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                openMapActivity();
                return true;
            }
        });
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        // A fixed default view at zoom 4, animated over 1000 ms, shown until a point is located.
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(new LatLng(48.864716,2.349014))
                .zoom(4)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
    }

    @Override
    public void reportingTaskHandler(Integer result) {
        closeProgressDialog();

        // SUCCESS: the email is saved, and the screen closes with RESULT_OK. FAILURE shows a
        // failure toast and then falls through to re-enable submit. Any other code re-enables
        // submit silently.
        switch (result) {
            case ReportingTask.SUCCESS:

                saveUserInfoIfNeeded();
                Toast.makeText(this, getString(R.string.reportingSendOK), Toast.LENGTH_LONG).show();
                // setResult must come before onBackPressed, which finishes the activity and
                // delivers this result to the caller.
                setResult(RESULT_OK,new Intent());
                onBackPressed();
                break;
            case ReportingTask.FAILURE:
                Toast.makeText(this, getString(R.string.reportingSendKo), Toast.LENGTH_LONG).show();
            default:
                this.reportingSubmit.setOnClickListener(this);
                this.reportingSubmit.setEnabled(true);
                break;
        }
    }

    // Method that check if email is valid or not
    public boolean isEmailValid(CharSequence emailAddress) {
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    // Private Methods - Init & Populate Activity UI Components
    private void setupUIComponents() {
        setupToolbar();

        this.reportingGeoloc = findViewById(R.id.reportingGeoloc);
        this.reportingStreet = findViewById(R.id.reportingStreet);
        this.reportingZipCode = findViewById(R.id.reportingZipCode);
        this.reportingCity = findViewById(R.id.reportingCity);
        this.reportingFirstname = findViewById(R.id.reportingFirstname);
        this.reportingLastname = findViewById(R.id.reportingLastname);
        this.reportingSubmit = findViewById(R.id.reportingSubmit);
        this.scrollView = findViewById(R.id.reporting_send_scroll_view);
        //retrieve saved emails from the preferences
        Set<String> emails = getSharedPreferences(Jalsano.JALSANO_PREFS,Context.MODE_PRIVATE).getStringSet(EMAIL_SET, new HashSet<String>());
        String[] emailAuto = emails.toArray(new String[emails.size()]);
        this.reportingEmail = findViewById(R.id.reportingEmail);
        //Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_dropdown_item_1line,emailAuto);
        this.reportingEmail.setAdapter(adapter);

        // Prefill order: this value from the HomeActivity preferences comes first, with an empty
        // default, then the User email below overrides it when non-empty.
        String email = this.getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("email", "");
        if (email != null) {
            reportingEmail.setText(email);
        }
        // The buttons are null-checked before their colour and listener are set.
        if (reportingSubmit != null) {
            reportingSubmit.setBackgroundColor(Jalsano.customColor);
            reportingSubmit.setOnClickListener(this);
        }
        if (reportingGeoloc != null) {
            reportingGeoloc.setBackgroundColor(Jalsano.customColor);
            reportingGeoloc.setOnClickListener(this);
        }

        this.reportingEmail.setOnFocusChangeListener(this);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_reporting_map);
        // onMapReady receives the map later; until then googleMap stays null.
        mapFragment.getMapAsync(this);

        if(!User.getInstance().getEmail(this).equals(""))
            reportingEmail.setText(User.getInstance().getEmail(this));
    }


    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            // Toolbar navigation goes through onBackPressed, like the system back key.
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

    // Private Methods - Initialize Variables
    private void initializeVariables() {
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        this.reportService = new ReportService(this);

        // Asks for high-accuracy fixes every 10 s, at most every 5 s; because the callback stops
        // updates after its first result, one fix per geolocate tap is used.
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setInterval(10000);
        this.locationRequest.setFastestInterval(5000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result carries no location, so the callback returns and updates keep
                // running.
                if (locationResult == null) {
                    return;
                }

                // getLastLocation is the newest fix in the delivered batch.
                LatLng latLng = new LatLng(locationResult.getLastLocation().getLatitude(),
                        locationResult.getLastLocation().getLongitude());

                updateUI(latLng);

                // Stopping here makes each geolocate tap produce a single point.
                stopLocationUpdates();
            }
        };

        // The handler of the main thread: onReceiveResult runs there, not on the service's thread.
        this.addressResultReceiver = new AddressResultReceiver(new Handler());
    }

    // Private Methods - Threads
    private void stopLocationUpdates() {
        this.fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    // Private Methods - Permissions Management
    private void startLocationUpdates() {

        // Permission is requested only when both fine and coarse are missing; either one granted
        // lets the request go ahead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_CODE_LOCATION_PERMISSION);
            // The answer arrives in onRequestPermissionsResult, which calls this method again when
            // permission is granted.
            return;
        }
        // A null Looper delivers callbacks on the calling thread's looper, which is the main
        // thread here.
        this.fusedLocationClient.requestLocationUpdates(this.locationRequest,
                this.locationCallback,
                null);
    }

    // Private Methods - Interface Update
    private void updateUI(LatLng latLng) {
        // Geocoding runs in the service while the marker and camera update at once.
        getAddress(latLng);
        updateMap(latLng);
    }

    private void updateTextViews(final String street, final String codePostal, final String city) {
        // runOnUiThread runs the block at once when already on the main thread, which is where the
        // receiver's handler delivers.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportingStreet.setText(street);
                reportingCity.setText(city);
                reportingZipCode.setText(codePostal);
            }
        });
    }

    private void updateMap(LatLng latLng) {

        // Unlike the picker's marker, this one is not draggable; the preview only shows the point.
        if (this.marker != null) {
            this.marker.setPosition(latLng);
        } else {
            this.marker = googleMap.addMarker(new MarkerOptions().position(latLng));
        }

        CameraPosition cameraPosition = CameraPosition.builder()
                .target(latLng)
                .zoom(18)
                .build();

        // Zoom 18, animated over 100 ms.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 100, null);
    }

    private void saveUserInfoIfNeeded() {
        // Only the first sent email is kept in User; later sends with another address leave it
        // unchanged.
        if(User.getInstance().getEmail(this).equals(""))
            User.getInstance().setEmail(this,reportingEmail.getText().toString());
    }

    private void openMapActivity() {
        Intent reportingMapIntent = new Intent(this, ReportingMapActivity.class);

        // With a marker, the picker opens zoomed on it with a draggable marker; without one it
        // starts on its own default view.
        if (this.marker != null) {
            reportingMapIntent.putExtra("latitude", this.marker.getPosition().latitude);
            reportingMapIntent.putExtra("longitude", this.marker.getPosition().longitude);
        }

        // The picked point comes back in onActivityResult under this request code.
        startActivityForResult(reportingMapIntent, REQUEST_CODE_REPORTING_MAP_ACTIVITY);
    }

    // Geocoding Helper Methods
    protected void getAddress(LatLng latLng) {
        // The service gets the receiver and the coordinates, and replies through the receiver;
        // handleResult reads the reply.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the addressResultReceiver object to the Intent to initiate the data transfer
        intent.putExtra("receiver", addressResultReceiver);

        //Pass the coordinates to FetchAddressIntentService to get the address
        intent.putExtra("latitude", latLng.latitude);
        intent.putExtra("longitude", latLng.longitude);

        startService(intent);
    }

    // OnFocus Helpers Methods
    private void scrollTo(final View view) {
        // Waits 500 ms, then scrolls so the view's bottom edge, measured in its parent, comes to
        // the top of the scroll view.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        }, 500);
    }

    private void showProgressDialog() {
        // Indeterminate and not cancelable, so the user cannot dismiss it; only
        // closeProgressDialog removes it.
        this.progressDialog = ProgressDialog.show(this, "Envoi en cours", "Veuillez patienter", true, false);
    }

    private void closeProgressDialog() {
        // Expects showProgressDialog to have stored a dialog before this is called.
        this.progressDialog.cancel();
    }


    /**
     * A non-static inner class, so it reads and updates this activity's views and dialog directly.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            // The given handler decides which thread onReceiveResult runs on.
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            handleResult(resultCode, resultData);
        }

        /**
         * Submit is re-enabled and the dialog closed whether or not geocoding succeeded. On
         * failure, the address fields are kept.
         */
        void handleResult(int resultCode, Bundle resultData) {
            reportingSubmit.setEnabled(true);
            closeProgressDialog();
            // RESULT_OK here is the Activity constant, inherited from the outer class.
            if (resultCode != RESULT_OK) {
                ReportingSendActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReportingSendActivity.this, getString(R.string.reportingErrorGeoloc), Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            // Expects the keys street, codePostal and city in the reply; Bundle.getString returns
            // null for a missing key.
            updateTextViews(resultData.getString("street"),
                    resultData.getString("codePostal"),
                    resultData.getString("city"));
        }
    }
}
