/*
 * Shows the articles of one category. The title and a JSON string of blocks arrive as Intent
 * extras; the title goes into the toolbar and the blocks go to a CategoryAdapter on the ListView.
 * The toolbar, back button and status bar get the same customColor styling as the other screens.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * CategoryActivity
 * Activité qui affiche la liste d'articles d'une catégorie
 */

public class CategoryActivity extends AppCompatActivity {
    /**
     * Construction de l'activité
     * @param savedInstanceState Etat de l'instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout de l'activité
        setContentView(R.layout.activity_category);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Construction de la barre d'outils
            setSupportActionBar(toolbar);
            // Couleur de la barre d'outils
            toolbar.setBackgroundColor(Jalsano.customColor);
            // Bouton "Retour" dans la barre d'outils
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Personnalisation de la barre de statut si Android >= 5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Nouvelle couleur pour la barre de statut
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
                // Bouton retour par défaut
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // On cache le titre par défaut
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Données passées dans l'activité
        Bundle bundle = getIntent().getExtras();
        // Both stay null when there are no extras, and blocks also stays null if the "blocks" text
        // does not parse as a JSON array. Either way, both are passed to CategoryAdapter
        // unchanged.
        JSONArray blocks = null; // Blocs de la catégories
        String title = null; // Titre de la catégorie
        if (bundle != null) {
            // The analytics event name carries the raw title, brackets included.
            if (bundle.getString("title") != null) {
                // On envoie une requête à Flurry pour indiquer qu'on est dans la categorie
                FlurryAgent.logEvent("Catégorie : " + bundle.getString("title"));
            }
            // Titre de la catégorie
            title = bundle.getString("title");
            try {
                // Blocs de la catégories
                blocks = new JSONArray(bundle.getString("blocks"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        TextView titleTxt = findViewById(R.id.toolbar_title);
        if (titleTxt != null) {
            // The literal text "null" is treated like a missing title and shows the default label.
            // For a title starting with "[", the lazy regex removes every bracketed segment, not
            // only the first, and then the leading spaces, so "[Sport] Piscine" becomes "Piscine".
            // With no closing bracket the title is left unchanged.
            if (title != null && !title.equals("null")) {
                // Texte de la catégorie
                if (title.startsWith("[")) {
                    // Enlever les crochets puis les espaces de début
                    titleTxt.setText(title.replaceAll("\\[(.*?)]", "").replaceFirst("^ *", ""));
                } else {
                    titleTxt.setText(title); // Changer le titre
                }
            } else {
                titleTxt.setText(R.string.title_activity_category);
            }
        }
        // Liste des articles de la catégorie
        ListView categoryList = findViewById(R.id.categoryList);
        if (categoryList != null) {
            // The adapter receives the raw title, not the stripped toolbar text, and
            // getMissingData is called only after the adapter is attached to the list.
            CategoryAdapter categoryAdapter = new CategoryAdapter(title, blocks, this, categoryList);
            // Assignation des blocs dans la liste
            categoryList.setAdapter(categoryAdapter);
            // Récupérer les données manquantes
            categoryAdapter.getMissingData();
        }
    }

}
