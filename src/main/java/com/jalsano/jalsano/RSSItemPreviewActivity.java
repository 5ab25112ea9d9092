/*
 * Shows a single feed item built only from intent extras, with no request of its own apart from
 * the image load. onCreate styles the toolbar and status bar with Jalsano.customColor and shows a
 * fixed screen title. It fills the title and the date, and converts the HTML description with
 * ShowNewsActivity.fromHtml, which also drops trailing blank lines. The image is loaded through
 * Jalsano.imageLoader or removed from the layout. The button opens the link through an ACTION_VIEW
 * intent, or is hidden when there is no link.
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
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Shows one RSS item from the extras img, title, date and description (HTML); the button opens
 * its link in the browser.
 */
public class RSSItemPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_item_preview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A missing toolbar only skips its colour and back handling.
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

        // The status bar colour needs API 21 and the system-bar-background flag.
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
            // The toolbar shows a fixed string resource, not the item's own title, which goes to
            // rssItemTitle instead.
            titleView.setText(R.string.title_activity_rss_item_preview);
        }

        NetworkImageView img = findViewById(R.id.rssItemImg);
        TextView title = findViewById(R.id.rssItemTitle);
        TextView date = findViewById(R.id.rssItemDate);
        TextView desc = findViewById(R.id.rssItemDesc);
        Button open = findViewById(R.id.rssItemLink);

        Intent intent = getIntent();
        // A missing title or date extra gives null, which shows as empty text.
        title.setText(intent.getStringExtra("title"));
        date.setText(intent.getStringExtra("date"));
        String description = intent.getStringExtra("description");
        // Without a description the view keeps the text set in its layout.
        if (description != null) {
            desc.setText(ShowNewsActivity.fromHtml(description));
        }

        String image = intent.getStringExtra("img");
        // Without an image the view is set to GONE, so it takes no room instead of leaving a blank
        // frame.
        if (image != null) {
            img.setImageUrl(image, Jalsano.imageLoader);
        } else {
            img.setVisibility(View.GONE);
        }

        // The full article opens in the browser
        final String link = intent.getStringExtra("link");
        // The link is declared final so that the click listener can capture it.
        if (link != null) {
            // The button is coloured only when it is shown.
            open.setBackgroundColor(Jalsano.customColor);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            });
        } else {
            // Without a link there is nothing to open, so the button is hidden rather than left
            // inert.
            open.setVisibility(View.GONE);
        }
    }
}
