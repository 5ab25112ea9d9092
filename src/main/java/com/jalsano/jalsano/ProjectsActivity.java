/*
 * Lists construction projects fetched as JSON from a backend, filters them by product type and
 * construction type with two spinners, and opens a detail or creation screen. getProjects runs on
 * create and on every resume. Its Volley response fills the list through ProjectsAdapter, collects
 * the distinct types into the spinner lists, and wires both spinners to sortProjects. sortProjects
 * swaps in a new adapter holding the full or filtered JSONArray, and setOnClickListener is called
 * with that same array each time so that a tapped position indexes the rows on screen. Request and
 * parsing failures go to manageError, whose dialog closes the screen.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsActivity extends AppCompatActivity {

    public static final String PROJECT_ID = "project_id";
    /**
     * Last full project array from the server; sortProjects always filters from this, never from a
     * previously filtered list.
     */
    private JSONArray projets;
    private String catTitle;

    /**
     * Spinner entries: index 0 is the "all" label added in onCreate, and later entries are the
     * distinct types seen across loads, since the lists are not cleared between reloads.
     */
    private ArrayList<String> productTypes;
    private ArrayList<String> constructionTypes;

    /**
     * Whole last response; only its "projets" array is read.
     */
    JSONObject projetsJSON;

    Toolbar toolbar;
    ListView projectsList;
    ProgressBar progressBar;
    RelativeLayout searchLayout;
    Spinner projectProductTypes;
    Spinner projectConstructionTypes;
    Button newProjectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);

        // The status bar calls exist only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColorSecondary);
        }

        toolbar =  findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Jalsano.customColor);
            setSupportActionBar(toolbar);
            // The toolbar's navigation icon acts as the back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            // The launching intent must carry a "catTitle" extra; the value is also passed on to
            // the add and detail screens as "title".
            catTitle = getIntent().getExtras().get("catTitle").toString();
            titleView.setText(catTitle);
            // Long titles shrink to fit the toolbar: 40 characters gives size 14, 60 gives 10, and
            // 30 or fewer keep the layout's size.
            if (catTitle.length() > 50) {
                titleView.setTextSize(10);
            }
            else if (catTitle.length() > 30) {
                titleView.setTextSize(14);
            }
        }

        projectsList =  findViewById(R.id.projectsList);
        // The ListView shows this view whenever its adapter has no rows, such as when a filter has
        // no match.
        projectsList.setEmptyView(findViewById(android.R.id.empty));
        progressBar = findViewById(R.id.progressBarProjets);
        // Keeps the progress bar drawn above the list while loading.
        progressBar.bringToFront();
        searchLayout = findViewById(R.id.searchLayout);
        searchLayout.setBackgroundColor(Jalsano.customColor);

        projectProductTypes = findViewById(R.id.projectsProductTypes);
        projectConstructionTypes = findViewById(R.id.projectsConstructionTypes);

        productTypes = new ArrayList<>();
        constructionTypes =  new ArrayList<>();

        // These exact labels are the "no filter" values that sortProjects compares against, so a
        // change here must be made there too.
        productTypes.add("Tout produit");
        constructionTypes.add("Tout chantier");

        newProjectBtn = findViewById(R.id.newProjectBtn);
        newProjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addProjectIntent = new Intent(ProjectsActivity.this, ProjectAddActivity.class);
                addProjectIntent.putExtra("title",  catTitle);
                startActivity(addProjectIntent);
            }
        });

        getProjects();
    }

    /**
     * Binds taps to the array currently shown; it must receive the same JSONArray given to the
     * adapter, or a position would open the wrong project.
     */
    private void setOnClickListener(final JSONArray sortedProjectsList) {
        projectsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                try {
                    JSONObject projetJSON = sortedProjectsList.getJSONObject(pos);

                    Intent projetDetailIntent = new Intent(ProjectsActivity.this,ProjectDetailsActivity.class);
                    String projectId = "";
                    // the id is either an object holding "$oid" or a plain string
                    try {
                        // If "_id" is a plain string, getJSONObject throws and the catch reads it
                        // as a string instead; a missing "_id" makes the catch throw too, and the
                        // tap is then ignored by the outer catch.
                        if (projetJSON.getJSONObject("_id") != null) {
                            projectId = projetJSON.getJSONObject("_id").getString("$oid");
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        projectId = projetJSON.getString("_id");
                    }

                    projetDetailIntent.putExtra(PROJECT_ID, projectId);
                    projetDetailIntent.putExtra("title",  catTitle);
                    startActivity(projetDetailIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the progress bar again because the list is refetched each time the screen returns
        // to the foreground.
        progressBar.setVisibility(View.VISIBLE);

        getProjects();
    }


    /**
     * Requests all projects through the shared Volley queue; the listeners run later on the main
     * thread.
     */
    private void getProjects() {
        String url = "http://www.app-backend.example//projets";

        JsonObjectRequest projectsRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        projetsJSON = response;

                        try {
                            // A response without a "projets" array throws here and ends in
                            // manageError.
                            projets = projetsJSON.getJSONArray("projets");

                            if (projectsList != null) {
                                ProjectsAdapter adp = new ProjectsAdapter(projets, ProjectsActivity.this);
                                projectsList.setAdapter(adp);
                                setOnClickListener(projets);
                            }
                            String productType;
                            String constructionType;
                            // Collects each distinct type once: for example, projects typed A, B,
                            // A and null give the entries [all label, A, B].
                            for (int i=0; i<projets.length(); i++) {
                                productType = projets.getJSONObject(i).getString("product_type");
                                constructionType = projets.getJSONObject(i).getString("construction_type");
                                // A JSON null reads back as the text "null" and is left out of the
                                // choices.
                                if (!productType.equals("null") && !productTypes.contains(productType)) {
                                    productTypes.add(productType);
                                }
                                if (!constructionType.equals("null") && !constructionTypes.contains(constructionType)) {
                                    constructionTypes.add(constructionType);
                                }
                            }

                            ArrayAdapter<String> productTypesDataAdapter = new ArrayAdapter<>(ProjectsActivity.this,
                                    R.layout.categories_list, productTypes);
                            productTypesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            projectProductTypes.setAdapter(productTypesDataAdapter);
                            // Both listeners read both spinners, so changing either one applies
                            // the two filters together.
                            projectProductTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    String productType = projectProductTypes.getSelectedItem().toString();
                                    String constructionType = projectConstructionTypes.getSelectedItem().toString();
                                    sortProjects(productType, constructionType);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    //do nothing
                                }
                            });

                            ArrayAdapter<String> constructionTypesDataAdapter = new ArrayAdapter<>(ProjectsActivity.this,
                                    R.layout.categories_list, constructionTypes);
                            constructionTypesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            projectConstructionTypes.setAdapter(constructionTypesDataAdapter);
                            projectConstructionTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    String productType = projectProductTypes.getSelectedItem().toString();
                                    String constructionType = projectConstructionTypes.getSelectedItem().toString();
                                    sortProjects(productType, constructionType);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    //do nothing
                                }
                            });

                            // The progress bar is hidden only after the list and both spinners are
                            // set.
                            progressBar.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            manageError(e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors share the same dialog as JSON errors.
                manageError(error);
            }
        });

        // Add the request to the queue
        Jalsano.requestQueue.add(projectsRequest);
    }

    /**
     * Rebuilds the list from the full projets array for the chosen pair of spinner labels. The
     * "all" pair restores every project. Otherwise a project stays when each side either matches
     * or is the "all" label; for example, ("Tout produit", X) keeps every project whose
     * construction_type is X.
     */
    private void sortProjects(String productType, String constructionType) {
        if (productType.equals("Tout produit") && constructionType.equals("Tout chantier")) {
            if (projectsList != null) {
                ProjectsAdapter adp = new ProjectsAdapter(projets, ProjectsActivity.this);
                projectsList.setAdapter(adp);
                setOnClickListener(projets);
            }
        }
        else {
            // This local list shadows the ListView field, hence this.projectsList below.
            List<JSONObject> projectsList = jsonArrayToList(projets);
            String pt;
            String ct;
            JSONArray projectsSortedList = new JSONArray();
            try {
                for (JSONObject project : projectsList) {
                    // A project without either key throws, which ends the loop before any adapter
                    // is set, so the previously shown list stays.
                    pt = project.getString("product_type");
                    ct = project.getString("construction_type");
                    if (pt != null && ct != null) {
                        if (productType.equals("Tout produit") && ct.equals(constructionType)) {
                            projectsSortedList.put(project); // optimisable
                        } else if (pt.equals(productType) && ct.equals(constructionType)) {
                            projectsSortedList.put(project); // optimisable
                        } else if (constructionType.equals("Tout chantier") && pt.equals(productType)) {
                            projectsSortedList.put(project); // optimisable
                        }
                    }
                }

                if (this.projectsList != null) {
                    ProjectsAdapter adp = new ProjectsAdapter(projectsSortedList, ProjectsActivity.this);
                    this.projectsList.setAdapter(adp);
                    setOnClickListener(projectsSortedList);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the JSONObject entries into a list, sized to the array, dropping any entry that is
     * not an object because optJSONObject gives null for those.
     */
    private List<JSONObject> jsonArrayToList(JSONArray array){
        JSONObject json;
        List<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            json = array.optJSONObject(i);
            if (json != null)
                list.add(json);
        }
        return list;
    }

    /**
     * Hides the progress bar and shows a dialog that cannot be cancelled with back; its only
     * button, "Fermer", finishes this screen.
     */
    private void manageError(Exception error){
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // The greedy pattern strips everything up to the last colon and its spaces, e.g.
        // "org.json.JSONException: No value for projets" becomes "No value for projets".
        String errorMessage = error.getMessage() != null ? error.getMessage().replaceFirst(".*:\\s*", "") : "";

        // The stripped text is kept only for a VolleyError with no network response: a server
        // reply replaces it with the body decoded as UTF-8, and any other exception shows its full
        // message.
        if (error instanceof VolleyError) {
            VolleyError  fError = (VolleyError) error;
            if (fError.networkResponse != null) {
                errorMessage = new String(fError.networkResponse.data, StandardCharsets.UTF_8);
            }
        }
        else {
            errorMessage = error.getMessage();
        }

        // set dialog message
        alertDialogBuilder
                .setTitle("Une erreur est survenue")
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton("Fermer",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        ProjectsActivity.this.finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Adapter over a JSONArray of projects; each row shows the project's "name" and its "picture1"
     * image.
     */
    class ProjectsAdapter extends BaseAdapter implements ListAdapter {

        private JSONArray projets;
        private Context context;

        ProjectsAdapter(JSONArray projets, Context c){
            this.projets = projets;
            this.context = c;
        }

        @Override
        public int getCount() {
            // A null array shows as an empty list.
            return projets != null ? projets.length() : 0;
        }

        @Override
        public Object getItem(int i) {
            try {
                // Returns null when the index holds no object.
                return projets.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, matching how the click listener indexes the same array.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ProjectViewHolder holder;

            // Inflates a row only when the ListView has none to recycle; a recycled row brings its
            // holder from the tag, which saves the findViewById calls.
            if (view == null) {

                holder = new ProjectViewHolder();
                LayoutInflater mInflater = LayoutInflater.from(context);
                view = mInflater.inflate(R.layout.project_row_layout, viewGroup, false);

                holder.projetImg = view.findViewById(R.id.projetImg);
                holder.projetTitle = view.findViewById(R.id.projetTitle);

                view.setTag(holder);
            } else {
                holder = (ProjectViewHolder) view.getTag();
            }

            JSONObject curProjet = (JSONObject) getItem(i);
            String img =  null;

            try {
                // The name is set first, so a missing "picture1" cannot leave a recycled row with
                // the previous title.
                holder.projetTitle.setText(curProjet.getString("name"));
                img = curProjet.getJSONObject("picture1").getString("url");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A missing picture, or one whose url reads as "null", shows the placeholder.
            if(img != null && !img.equals("null")){
                holder.projetImg.setImageUrl(img, Jalsano.imageLoader);
            }
            else{
                holder.projetImg.setDefaultImageResId(R.drawable.photo);
                // A null url clears any image a recycled row was showing and displays the default
                // set just above.
                holder.projetImg.setImageUrl(null, Jalsano.imageLoader);
            }

            return view;
        }
    }

    /**
     * Holds one row's subviews and is stored as that row's tag.
     */
    class ProjectViewHolder {
        NetworkImageView projetImg;
        TextView projetTitle;
    }
}
