/*
 * Collects the description and an optional picture, then passes a Report on for the next step.
 * Android creates activities through the public no-argument constructor. Subclasses reuse this
 * screen by calling the protected constructor with their own type and extra name. onCreate reads
 * the category from that extra. The picture button starts a content picker, and the chosen file is
 * copied into app storage, which sets imagePath. "Next" builds the Report from the current fields.
 * The request codes keep the two results apart in onActivityResult, where an OK from the send step
 * closes this screen.
 */
package com.jalsano.jalsano;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsano.jalsano.models.commons.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ReportingActivity.java : first step of a report (description, optional picture)
 * The report then goes to ReportingSendActivity for the address and contact; this screen closes when it is sent.
 * CooptationReportActivity and OpportunityReportActivity only change the type and the extra holding the title.
 */
public class ReportingActivity extends AppCompatActivity {

    /**
     * Request code of the image picker; its result is copied by copyPicture.
     */
    private static final int REQUEST_PICTURE = 1;
    /**
     * Request code of ReportingSendActivity; an OK result under it finishes this screen.
     */
    private static final int REQUEST_SEND = 2;

    /**
     * Fixed at construction: the report type, and the name of the extra that holds the category.
     */
    private final String type;
    private final String categoryExtra;
    /**
     * Null when the extra is missing; the toolbar then keeps its layout text and the report
     * carries a null category.
     */
    private String category;
    /**
     * Null until a picture has been copied; it keeps the path of the last copy that succeeded.
     */
    private String imagePath;
    private EditText description;
    private ImageView picture;

    /**
     * Defaults used when the plain report screen is opened.
     */
    public ReportingActivity() {
        this("report", "reportCat");
    }

    /**
     * Called by the subclasses' no-argument constructors.
     */
    protected ReportingActivity(String type, String categoryExtra) {
        this.type = type;
        this.categoryExtra = categoryExtra;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting);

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

        // The category is the item's title as received; the toolbar shows it without its [TAGS]
        category = getIntent().getStringExtra(categoryExtra);
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null && category != null) {
            // The pattern is non-greedy, so each bracket pair is removed on its own: "[A] Voirie
            // [B]" becomes " Voirie " and then "Voirie".
            titleView.setText(category.replaceAll("\\[(.*?)]", "").trim());
        }

        description = findViewById(R.id.reportingDescription);
        picture = findViewById(R.id.reportingPicture);

        Button pictureBtn = findViewById(R.id.reportingPictureBtn);
        pictureBtn.setBackgroundColor(Jalsano.customColor);
        pictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT lets any content provider return an image, so the result is a
                // content Uri rather than a file path.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICTURE);
            }
        });

        Button next = findViewById(R.id.reportingNext);
        next.setBackgroundColor(Jalsano.customColor);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Report is built at each tap from the current fields, so edits made after
                // coming back from the send step are included on the next tap.
                Report report = new Report();
                report.setCategory(category);
                report.setDescription(description.getText().toString());
                report.setType(type);
                report.setImagePath(imagePath);

                Intent send = new Intent(ReportingActivity.this, ReportingSendActivity.class);
                // Report is Serializable, which lets it travel as an intent extra.
                send.putExtra("report", report);
                startActivityForResult(send, REQUEST_SEND);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling either child screen changes nothing here, and the picture already chosen is
        // kept.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SEND) {
            // The report was sent
            finish();
        } else if (requestCode == REQUEST_PICTURE && data != null && data.getData() != null) {
            // Both the intent and its Uri are checked, since a picker may return OK without data.
            copyPicture(data.getData());
        }
    }

    // The chosen picture is copied into the app's files, so the upload reads a plain file path
    private void copyPicture(Uri uri) {
        // The fixed file name means each new pick overwrites the previous copy in place.
        File file = new File(getFilesDir(), "report_picture.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // imagePath is set only after the whole copy finished without an exception.
            imagePath = file.getAbsolutePath();
            // decodeFile returns null for data it cannot decode, which leaves the preview empty.
            picture.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } catch (IOException e) {
            // A failed copy is only logged; imagePath keeps its earlier value.
            e.printStackTrace();
        }
    }
}
