/*
 * Fetches one project from the backend by its id and fills a detail screen with its fields and two
 * pictures. onCreate applies Jalsano.customColor to the toolbar and status bar and shows the
 * "title" extra. It then passes the id to getProject, which queues a Volley request. On success,
 * showProject fills the views through setText and setPicture, and the progress bar is hidden. On
 * error, manageError hides the bar and shows a dialog whose only button closes the screen.
 * progressBar is shared by both callbacks, so it must be found before getProject runs.
 */
package com.jalsano.jalsano;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONObject;

/**
 * Shows one project, loaded by its id (extra ProjectsActivity.PROJECT_ID): the fields that
 * ProjectAddActivity sends and its two pictures.
 */
public class ProjectDetailsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the request is queued; both the success path and the error path
     * hide it.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout may lack a toolbar, so all styling of it is skipped when none is found.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            // The toolbar's navigation icon behaves like the system back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // setStatusBarColor only exists from API 21, and the colour is only drawn once the window
        // is told to draw system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the toolbar_title TextView below shows the text
            // instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            // A missing "title" extra gives null, which leaves the title empty.
            titleView.setText(getIntent().getStringExtra("title"));
        }

        progressBar = findViewById(R.id.progressBarProject);
        // The id is appended to the URL as it is; a missing extra would be concatenated as the
        // text "null".
        getProject(getIntent().getStringExtra(ProjectsActivity.PROJECT_ID));
    }

    /**
     * Volley sends a GET when the JSON body is null and calls both listeners on the main thread,
     * so they can touch views directly.
     */
    private void getProject(String id) {
        String url = "http://www.app-backend.example//projets/" + id;

        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject project) {
                        // The fields are filled before the progress bar is hidden, so the content
                        // is never shown half-empty behind a visible spinner.
                        showProject(project);
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The stack trace is only logged; the user sees the dialog from manageError.
                manageError();
            }
        });

        // Add the request to the queue
        Jalsano.requestQueue.add(request);
    }

    /**
     * optString returns "" for a missing key, so an absent field still shows its label followed by
     * " : " and nothing after it.
     */
    private void showProject(JSONObject project) {
        // The name and the description carry no label, so setText shows their values alone.
        setText(R.id.projectName, null, project.optString("name"));
        setText(R.id.projectContact, "Contact", project.optString("contact"));
        setText(R.id.projectClient, "Client", project.optString("client"));
        setText(R.id.projectBudget, "Budget", project.optString("budget"));
        setText(R.id.projectCity, "Ville", project.optString("city"));
        setText(R.id.projectLocalisation, "Localisation", project.optString("localisation"));
        setText(R.id.projectProductType, "Produit", project.optString("product_type"));
        setText(R.id.projectConstructionType, "Chantier", project.optString("construction_type"));
        setText(R.id.projectRealizationDate, "Date de réalisation", project.optString("realization_date"));
        setText(R.id.projectDesc, null, project.optString("desc"));
        // optJSONObject returns null when the key is missing or is not an object; setPicture
        // handles that null.
        setPicture(R.id.projectPicture1, project.optJSONObject("picture1"));
        setPicture(R.id.projectPicture2, project.optJSONObject("picture2"));
    }

    /**
     * With a label the text reads "label : value", e.g. "Budget" and "1200" give "Budget : 1200".
     * The view id must exist in the layout, because the found view is used without a null check.
     */
    private void setText(int viewId, String label, String value) {
        TextView view = findViewById(viewId);
        view.setText(label != null ? label + " : " + value : value);
    }

    /**
     * The "url" of the picture object decides between loading over the network and showing the
     * default drawable.
     */
    private void setPicture(int viewId, JSONObject picture) {
        NetworkImageView view = findViewById(viewId);
        // A missing picture or a JSON null URL keeps the default photo
        String url = picture != null ? picture.optString("url", "null") : "null";
        // For example, {"url": null} makes optString return the text "null", so that case also
        // ends up with the default photo.
        if (!url.equals("null")) {
            // Loading is asynchronous through the shared Jalsano.imageLoader.
            view.setImageUrl(url, Jalsano.imageLoader);
        } else {
            view.setDefaultImageResId(R.drawable.photo);
        }
    }

    /**
     * The dialog cannot be cancelled, so the "Fermer" button is the only way out, and it closes
     * the screen rather than leaving it empty.
     */
    private void manageError() {
        progressBar.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setTitle("Une erreur est survenue")
                .setMessage("Le projet n'a pas pu être chargé")
                .setCancelable(false)
                .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ProjectDetailsActivity.this.finish();
                    }
                })
                .show();
    }
}
