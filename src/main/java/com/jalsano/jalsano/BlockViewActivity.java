/*
 * Shows a web page for a block, passed as a JSON string in the "block" extra and titled by the
 * "title" extra. Each launch logs a Flurry event. The page address comes from the block's "link"
 * field, or else its "url" field, and loads in a WebView with JavaScript enabled. The cache mode
 * is picked from the current connectivity. One progress bar is shared by onCreate, the chrome
 * client and the inner WebViewClient. That inner client sends mail, PDF and phone links to other
 * activities and loads every other link in the same view.
 */
package com.jalsano.jalsano;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockViewActivity extends AppCompatActivity {

    ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.web_progress_bar);
        // The bar runs from 0 to 100, which matches the progress range that WebChromeClient
        // reports.
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        JSONObject jsonObject = null;
        Bundle extra = getIntent().getExtras();
        String linkTitle = null;
        if (extra != null) {
            // The event is logged before the title is checked, so a block without a title is
            // logged as "Block : null".
            FlurryAgent.logEvent("Block : " + extra.getString("title"));
            linkTitle = extra.getString("title");
            try {
                // If parsing fails, jsonObject stays null. Only the toolbar is then set up and no
                // page loads.
                jsonObject = new JSONObject(extra.getString("block"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            // The text "null" is treated like a missing title and gets the default string.
            if (linkTitle == null || linkTitle.equals("null")) {
                title.setText(R.string.title_activity_block_view);
            } else {
                title.setText(linkTitle);
            }
            // This is the length of the text already set: above 50 characters gives 10sp, 31 to 50
            // gives 14sp.
            if (title.length() > 50) {
                title.setTextSize(10f);
            } else if (title.length() > 30) {
                title.setTextSize(14f);
            }
        }

        String link = null;
        if (jsonObject != null) {
            try {
                // "link" wins when both fields exist. If neither exists, getString throws, the
                // catch leaves link null, and nothing loads.
                if (jsonObject.has("link")) {
                    link = jsonObject.getString("link");
                } else {
                    link = jsonObject.getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (link != null) {
            WebView blockView = findViewById(R.id.blockView);
            if (blockView != null) {
                blockView.setWebViewClient(new BlockWebViewClient());
                blockView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView pView, int pProgress) {
                        super.onProgressChanged(pView, pProgress);
                        progressBar.setProgress(pProgress);
                    }
                });
                blockView.getSettings().setJavaScriptEnabled(true);
                blockView.getSettings().setLoadsImagesAutomatically(true);
                blockView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo wifiNetwork =
                            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileNetwork =
                            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // When both networks are absent or not connected, cached pages are served
                    // first so the page can still open offline. If no ConnectivityManager is
                    // returned, the WebView keeps its default cache mode.
                    if ((wifiNetwork == null || !wifiNetwork.isConnected())
                            && (mobileNetwork == null || !mobileNetwork.isConnected())) {
                        blockView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    } else {
                        blockView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    }
                }
                blockView.loadUrl(link);
            }
        }
    }

    /**
     * Returning true from shouldOverrideUrlLoading for every URL means this client handles each
     * navigation itself rather than leaving it to the WebView.
     */
    private class BlockWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("mailto:")) {
                // Only the "mailto:" prefix is removed; anything after the address, such as a
                // query, stays in the recipient string.
                String mailTo = url.replaceFirst("mailto:", "");
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the handlers to email apps. When none is
                // installed, ActivityNotFoundException is caught and a toast is shown.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(BlockViewActivity.this, "Il n'y a aucun client email installé sur votre téléphone", Toast.LENGTH_SHORT).show();
                }
            } else if (url.endsWith(".pdf")) {
                Intent pdfViewerIntent = new Intent(BlockViewActivity.this, PDFActivity.class);
                pdfViewerIntent.putExtra("url", url);
                startActivity(pdfViewerIntent);
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else {
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page resets the bar to 0 and shows it again after a previous page finished
            // and hid it.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }

}
