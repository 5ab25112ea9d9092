/*
 * Signs a user in by sending email and password to the server and, on success, stores the session.
 * The submit button checks that both fields are filled, then calls login. login queues a Volley
 * request on Jalsano.requestQueue. A successful answer fills Jalsano's static session fields,
 * saves them to shared preferences and reopens HomeActivity before closing this screen. A refusal
 * shows the server's message through showDialog. A network error is only printed.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * LoginActivity.java : sign in with email and password
 * On success the session is set and saved (what DrawerAdapter's sign-out clears), then home reopens
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The fields are kept so that the click listener can read them after onCreate.
     */
    private EditText loginEmail;
    private EditText loginPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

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
            titleView.setText(R.string.title_activity_login);
        }

        loginEmail = findViewById(R.id.loginEmail);
        loginPassword = findViewById(R.id.loginPassword);
        Button loginSubmit = findViewById(R.id.loginSubmit);
        loginSubmit.setBackgroundColor(Jalsano.customColor);
        loginSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is not, so spaces in a password count.
                String email = loginEmail.getText().toString().trim();
                String password = loginPassword.getText().toString();
                // Both fields are required
                if (email.isEmpty() || password.isEmpty()) {
                    showDialog(getString(R.string.loginErrorTitle), getString(R.string.loginErrorDesc));
                } else {
                    login(email, password);
                }
            }
        });
    }

    private void login(String email, String password) {
        String url;
        try {
            // Both values are URL encoded, so characters such as '&' or '+' in a password do not
            // break the query.
            url = String.format(Config.serverURL + "mobile_app/login?id=%s&email=%s&password=%s", getString(Config.appID),
                    URLEncoder.encode(email, "utf-8"), URLEncoder.encode(password, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing "success" key reads as false, so it is handled as a refusal.
                if (!response.optBoolean("success")) {
                    showDialog(getString(R.string.loginErrorTitle), response.optString("message"));
                    return;
                }

                // These static fields are the in-memory session that other screens read.
                Jalsano.isAuthenticate = true;
                Jalsano.agencyID = response.optString("agency_id");
                Jalsano.agencyName = response.optString("agency_name");
                Jalsano.userInfos = response.optString("user_infos");

                // Same keys as Jalsano reads at start and HomeActivity reads for the connected home
                SharedPreferences.Editor editor = getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE).edit();
                editor.putBoolean(Jalsano.IS_AUTHENTICATE, true);
                editor.putString(Jalsano.AGENCY_ID, Jalsano.agencyID);
                editor.putString(Jalsano.AGENCY_NAME, Jalsano.agencyName);
                editor.putString(Jalsano.USER_INFOS, Jalsano.userInfos);
                // apply writes in the background, and the static fields are already set for the
                // screens opened right after.
                editor.apply();

                Intent home = new Intent(LoginActivity.this, HomeActivity.class);
                // If HomeActivity is already on the back stack, CLEAR_TOP removes the activities
                // above it. finish then removes this screen, so back does not return to the login
                // form.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure no dialog appears and the form stays as it was.
                error.printStackTrace();
            }
        });

        Jalsano.requestQueue.add(request);
    }

    private void showDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // The dialog cannot be dismissed by back or an outside tap; only the OK button closes it.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.loginOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create().show();
    }
}
