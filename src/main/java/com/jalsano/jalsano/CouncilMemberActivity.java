/*
 * Shows one council member's details from a JSON string passed in the launching intent's "council"
 * extra, with a button that opens the contact screen for that member. onCreate colours the toolbar
 * and status bar with Jalsano.customColor. It then parses the JSON, fills the name, role and bio
 * views, and loads the photo through Jalsano.imageLoader. Each view is null-checked, so a layout
 * without one of them just skips that field.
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

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class CouncilMemberActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_council_member);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The back arrow in the toolbar behaves like the system back button.
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // setStatusBarColor only exists from Lollipop on, and it only takes effect when the window
        // draws its own system bar backgrounds, hence the flag first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the layout's toolbar_title TextView shows the
            // screen title instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(R.string.title_activity_council_member);
        }

        NetworkImageView photo = findViewById(R.id.councilMemberPhoto);
        TextView name = findViewById(R.id.councilMemberName);
        TextView role = findViewById(R.id.councilMemberRole);
        TextView bio = findViewById(R.id.councilMemberBio);
        Button send = findViewById(R.id.councilMemberSend);

        // With no extras at all, every field keeps its layout default and the button gets no
        // listener.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            // img is read first and declared outside the try. If "name", "position" or "bio" is
            // missing, the photo still loads, but the remaining fields and the button are skipped.
            String img = null;
            try {
                final JSONObject council = new JSONObject(b.getString("council"));
                img = council.getString("img");

                if (name != null)
                    name.setText(council.getString("name"));

                if (role != null)
                    role.setText(council.getString("position"));

                if (bio != null)
                    bio.setText(council.getString("bio"));

                if (send != null) {
                    send.setBackgroundColor(Jalsano.customColor);
                    send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The email is read when the button is tapped; if the key is missing,
                            // the contact screen starts without an "email" extra.
                            Intent mail = new Intent(CouncilMemberActivity.this, ContactCouncilActivity.class);
                            try {
                                mail.putExtra("email", council.getString("email"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(mail);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // getString returns a JSON null as the text "null", so that case is filtered out along
            // with a missing image.
            if (img != null && !img.equals("null") && photo != null) {
                photo.setImageUrl(img, Jalsano.imageLoader);
            }
        }
    }
}
