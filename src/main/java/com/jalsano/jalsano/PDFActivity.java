/*
 * Downloads the PDF named by the "url" extra into the app's cache folder and opens it in whichever
 * installed app views PDFs. onCreate styles the bars, sets the title from the "title" extra or a
 * default string, then starts PDFDownloadTask. The task downloads in the background through
 * FileDownloader, then on the main thread either opens the file or shows an error toast. In every
 * case the task then finishes the activity. openPDF shares the file through FileProvider and
 * grants the viewer read access.
 */
package com.jalsano.jalsano;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Downloads the PDF of the "url" extra into the cache, then hands it to a PDF viewer through the
 * FileProvider. The screen only shows progress and closes once the viewer is started.
 */
public class PDFActivity extends AppCompatActivity {

    /**
     * FileProvider.getUriForFile only accepts the authority a FileProvider is declared with.
     */
    private static final String AUTHORITY = "com.jalsano.jalsano.fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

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

        // BlockViewActivity sends no title
        TextView titleView = findViewById(R.id.toolbar_title);
        String title = getIntent().getStringExtra("title");
        if (titleView != null) {
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText(R.string.title_activity_pdf);
            }
        }

        // The url extra is passed straight to the task, which handles a null value.
        new PDFDownloadTask().execute(getIntent().getStringExtra("url"));
    }

    private void openPDF(File file) {
        Intent viewer = new Intent(Intent.ACTION_VIEW);
        // The content URI lets another app read the private cache file without a file path.
        viewer.setDataAndType(FileProvider.getUriForFile(this, AUTHORITY, file), "application/pdf");
        viewer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(viewer);
        } catch (ActivityNotFoundException e) {
            // Without any app able to show PDFs, only a toast appears.
            Toast.makeText(this, R.string.pdfNoViewer, Toast.LENGTH_LONG).show();
        }
    }

    /*---------------------------------------Download---------------------------------------*/

    private class PDFDownloadTask extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... urls) {
            String url = urls[0];
            // The name is the last path segment, so ".../files/guide.pdf" gives "guide.pdf". A
            // segment not ending in ".pdf", or a null url, falls back to "document.pdf".
            String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
            if (name == null || !name.endsWith(".pdf")) {
                name = "document.pdf";
            }
            // The cache folder is the one file_paths.xml shares
            File file = new File(getCacheDir(), name);
            // Deleting first stops an earlier download with the same name from passing the size
            // check after a failed download.
            file.delete();
            FileDownloader.downloadFile(url, file);
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            // FileDownloader swallows its errors: a missing or empty file means it failed
            if (file.length() > 0) {
                openPDF(file);
            } else {
                Toast.makeText(PDFActivity.this, R.string.pdfDownloadError, Toast.LENGTH_LONG).show();
            }
            // The activity closes in both branches; the progress screen has no other use.
            finish();
        }
    }
}
