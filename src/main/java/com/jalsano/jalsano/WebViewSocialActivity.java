/*
 * Shows a web page passed in by the launching intent, under a toolbar titled from that intent. The
 * "title" and "link" extras are both optional, and the literal text "null" counts as absent. A
 * missing title falls back to a string resource. A missing link leaves the WebView blank.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewSocialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_social);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Jalsano.customColor);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // setStatusBarColor is only available from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        String link = null;
        String title = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            link = bundle.getString("link");
        }
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            // Callers may pass the word "null" instead of leaving the extra out, so both cases
            // select the default title.
            if (title != null && !title.equals("null")) {
                titleView.setText(title);
            } else {
                titleView.setText(R.string.title_activity_web_view_social);
            }
        }
        WebView webView = findViewById(R.id.webView);
        if (webView != null) {
            if (link != null && !link.equals("null")) {
                // Settings are applied only when a link will load. The plain WebViewClient keeps
                // followed links inside this WebView rather than handing them to a browser.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(link);
            }
        }
    }
}
