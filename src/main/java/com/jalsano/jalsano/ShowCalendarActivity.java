package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one event, received as JSON in the "event" extra: title, category, "date - ends", picture
 * and the HTML text ("desc").
 */
public class ShowCalendarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(R.string.title_activity_calendar);
        }

        NetworkImageView img = findViewById(R.id.eventImg);
        TextView category = findViewById(R.id.eventCategory);
        TextView date = findViewById(R.id.eventDate);
        TextView title = findViewById(R.id.eventTitle);
        TextView desc = findViewById(R.id.eventDesc);
        category.setTextColor(Jalsano.customColor);

        try {
            JSONObject event = new JSONObject(getIntent().getStringExtra("event"));
            category.setText(event.optString("cat"));
            date.setText(event.optString("date") + " - " + event.optString("ends"));
            title.setText(event.optString("title"));
            desc.setText(ShowNewsActivity.fromHtml(event.optString("desc")));
            desc.setMovementMethod(LinkMovementMethod.getInstance());

            // A missing picture comes as the text "null"
            String image = event.optString("img", "null");
            if (!image.equals("null")) {
                img.setImageUrl(image, Jalsano.imageLoader);
            } else {
                img.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
