/*
 * Shows one JSON item from an intent extra, using the same layout for news and events. The
 * constructor fixes the extra's name and the toolbar title resource. The public no-argument
 * constructor gives the news values, and ShowCalendarActivity passes the event ones. onCreate
 * styles the toolbar and status bar, then parses the extra. It fills the category, the date (with
 * "ends" when the key exists), the title, and the HTML text with tappable links, and loads the
 * picture or hides it. The static fromHtml is also used by RSSItemPreviewActivity.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one news item, received as JSON in the "news" extra: title, category, date, picture and
 * the HTML text ("desc"). ShowCalendarActivity shows an event the same way.
 */
public class ShowNewsActivity extends AppCompatActivity {

    /**
     * Name of the intent extra whose value is the item as a JSON string.
     */
    private final String extra;
    /**
     * String resource id shown in toolbar_title.
     */
    private final int screenTitle;

    /**
     * Used when Android creates this activity for a news item.
     */
    public ShowNewsActivity() {
        this("news", R.string.title_activity_news);
    }

    protected ShowNewsActivity(String extra, int screenTitle) {
        this.extra = extra;
        this.screenTitle = screenTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_news);

        Toolbar toolbar = findViewById(R.id.toolbar);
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
            titleView.setText(screenTitle);
        }

        NetworkImageView img = findViewById(R.id.newsImg);
        TextView category = findViewById(R.id.newsCategory);
        TextView date = findViewById(R.id.newsDate);
        TextView title = findViewById(R.id.newsTitle);
        TextView desc = findViewById(R.id.newsDesc);
        // Only the category text takes the theme colour.
        category.setTextColor(Jalsano.customColor);

        try {
            // Invalid JSON throws here, before any view is set, so the catch below leaves the
            // layout's texts in place.
            JSONObject item = new JSONObject(getIntent().getStringExtra(extra));
            category.setText(item.optString("cat"));
            // An event also shows when it ends
            date.setText(item.has("ends") ? item.optString("date") + " - " + item.optString("ends") : item.optString("date"));
            title.setText(item.optString("title"));
            desc.setText(fromHtml(item.optString("desc")));
            // Without LinkMovementMethod, links in the converted HTML would be displayed but would
            // not respond to taps.
            desc.setMovementMethod(LinkMovementMethod.getInstance());

            // A missing picture comes as the text "null"
            String image = item.optString("img", "null");
            // The "null" fallback covers both a missing key and a JSON null, which optString also
            // turns into "null".
            if (!image.equals("null")) {
                img.setImageUrl(image, Jalsano.imageLoader);
            } else {
                img.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The HTML text, without the blank lines its last paragraph leaves. */
    @SuppressWarnings("deprecation")
    static CharSequence fromHtml(String html) {
        CharSequence text;
        // From API 24 the legacy mode keeps the spacing of the older one-argument call, which is
        // used below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }
        // Trailing whitespace is trimmed, e.g. "Texte\n\n" of length 7 ends at 5 and gives
        // "Texte"; all-blank or empty text gives an empty sequence.
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}
