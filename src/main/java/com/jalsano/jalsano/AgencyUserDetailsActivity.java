/*
 * Shows one user's details, which the launching intent passes in as extras: "title" names the
 * toolbar, the "user_json" string holds the name, contract and qualifications, and "user_url"
 * gives the photo. onCreate colours the bars from the shared Jalsano colours, binds the views,
 * then parses the JSON and fills each field in turn. The progress bar is hidden only at the end of
 * that block. A JSONException stops the filling part way, leaving the later fields unset and the
 * progress bar visible.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgencyUserDetailsActivity extends AppCompatActivity {

    TextView userDetails;
    TextView habilitationsNamesList;
    TextView habilitationsDatesList;
    TextView userName;
    JSONObject userJSON;
    ProgressBar progressBar;
    NetworkImageView userPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_user_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar takes the secondary colour while the toolbar below takes the primary
            // one.
            window.setStatusBarColor(Jalsano.customColorSecondary);
        }
        if (toolbar != null) {
            toolbar.setBackgroundColor(Jalsano.customColor);
            setSupportActionBar(toolbar);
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
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setVisibility(View.VISIBLE);
            // The intent must carry a "title" extra; any value is shown through its toString().
            String userName = getIntent().getExtras().get("title").toString();
            title.setText(userName);
            // Long names shrink to fit: 60 characters gives 10sp, 40 gives 14sp, and 30 or fewer
            // keep the layout size.
            if (userName.length() > 50) {
                title.setTextSize(10f);
            } else if (userName.length() > 30) {
                title.setTextSize(14f);
            }
        }

        userPhoto = findViewById(R.id.userPhoto);
        userName = findViewById(R.id.userDetailsName);
        userDetails = findViewById(R.id.userDetailsOther);
        habilitationsNamesList = findViewById(R.id.habilitationNamesList);
        habilitationsDatesList = findViewById(R.id.habilitationDatesList);
        progressBar = findViewById(R.id.progressBarDetailsUser);

        try {
            String habilitationNames = "";
            String habilitationDates = "";
            userJSON = new JSONObject(getIntent().getStringExtra("user_json"));
            userName.setText(userJSON.getString("first_name") + " " + userJSON.getString("last_name"));
            // With org.json, getString on a JSON null returns the text "null", so a null contract
            // and the literal string "null" both show the placeholder.
            if(userJSON.getString("contrat").equals("null")) userDetails.setText("Aucun contrat spécifié");
            else userDetails.setText(userJSON.getString("contrat"));

            // Each qualification is an object whose first key is the qualification name and whose
            // value is its end date; only that one key is read.
            for(JSONObject jsonObject : jsonArrayToList(userJSON.getJSONArray("qualifications"))){
                String habilitation = jsonObject.keys().next();
                // Every row is prefixed with a line separator, so the names and dates TextViews
                // get the same number of lines and their rows line up side by side.
                habilitationNames += System.getProperty("line.separator")+habilitation;
                habilitationDates += System.getProperty("line.separator")+jsonObject.getString(habilitation);
            }

            // An empty string here means the array held no objects.
            if(!habilitationNames.equals("")) {
                habilitationsNamesList.setText(habilitationNames);
                habilitationsDatesList.setText(habilitationDates);
            }
            else{
                habilitationsNamesList.setText("Aucune habilitation");
                habilitationsDatesList.setText("Aucune date de fin de validité");
            }

            String userPhotoURL = getIntent().getStringExtra("user_url");
            if(userPhotoURL == null) userPhotoURL = "https://img.icons8.com/ios/100/000000/gender-neutral-user-filled.png";

            userPhoto.setImageUrl(userPhotoURL, Jalsano.imageLoader);

            // The progress bar is hidden only here, after every field has been filled.
            progressBar.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the object elements of the array; strings, numbers or nulls give null from
     * optJSONObject and are skipped. An empty array gives an empty list.
     */
    private List<JSONObject> jsonArrayToList(JSONArray array){
        List<JSONObject> result = new ArrayList<JSONObject>(array.length());
        for(int i=0; i<array.length(); i++){
            JSONObject object = array.optJSONObject(i);
            if(object != null) result.add(object);
        }
        return result;
    }

}
