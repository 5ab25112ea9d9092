/*
 * Feeds a JSONArray of event objects to a ListView, one row per object showing category, start and
 * end dates, title and a remote image. Tapping a row opens ShowCalendarActivity with that event's
 * JSON. The constructor also installs the row click listener on the given ListView, so each new
 * adapter replaces the previous handler and taps always resolve against the array of the adapter
 * built last.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CalendarAdapter
 */

public class CalendarAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Kept by reference: the adapter reads the caller's array directly.
     */
    private JSONArray events; // Tableau d'événements
    private Context context; // Contexte de l'activité actuelle
    private ListView listView; // ListView contenant les événements

    /**
     * Construction de l'adaptateur
     * @param events événements à construire
     * @param context contexte actuel
     * @param listView listview où afficher les événements
     */
    public CalendarAdapter(JSONArray events, Context context, ListView listView) {
        this.events = events;
        this.context = context;
        this.listView = listView;
        this.setOnClickListener();
    }

    @Override
    public int getCount() {
        // A null array gives an empty list, which happens when a list is built before the events
        // response arrives.
        if (events != null)
            return events.length();
        else
            return 0;
    }

    @Override
    public Object getItem(int pos) {
        try {
            // Returns null instead of throwing when the position is out of range or the entry is
            // not an object.
            return events.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, since the array has no stable ids.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Vue de l'item de la liste
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.event_list_item, parent, false);
        }

        // Image de l'événement
        NetworkImageView eventsImg = view.findViewById(R.id.eventsImg);

        // Catégorie de l'événement
        TextView eventsCategory = view.findViewById(R.id.eventsCategory);
        // Date de l'événement
        TextView eventsDate = view.findViewById(R.id.eventsDate);
        // Titre de l'événement
        TextView eventsTitle = view.findViewById(R.id.eventsTitle);

        JSONObject jsonObject = (JSONObject) getItem(position);

        String imgURL = null; // Image de l'événement (URL)

        // A missing text key shows an empty text, and a missing "img" leaves imgURL null.
        try {
            // Catégorie de l'événement
            eventsCategory.setText(jsonObject.optString("cat")); // Catégorie de l'événement
            eventsCategory.setTextColor(Jalsano.customColor); // Couleur du texte de catégorie suivant la ville
            // Date de l'événement
            eventsDate.setText(String.format("%s - %s", jsonObject.optString("date"), jsonObject.optString("ends"))); // Date de l'événement
            // Titre de l'événement
            eventsTitle.setText(jsonObject.optString("title")); // Titre de l'événement
            // Photo de l'événement
            imgURL = jsonObject.getString("img"); // Image de l'événement (URL)
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Evénement en JSON présent
        if (imgURL != null && !imgURL.equals("null")) {
            // Charger l'image
            eventsImg.setImageUrl(imgURL, Jalsano.imageLoader);
        } else {
            // Sans image, on efface celle d'un événement affiché avant dans cette ligne
            eventsImg.setImageUrl(null, Jalsano.imageLoader);
        }

        return view; // Retourne la vue avec le bon événement dans la liste
    }

    /**
     * Méthode qui ajoute les listener sur les clics sur un événement
     */
    private void setOnClickListener() {
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> a, View v, int position, long id) {
          // position indexes this adapter's array, and the event travels to the next screen as
          // serialized JSON text under the "event" extra.
          JSONObject obj = (JSONObject) getItem(position); // Bon événement sélectionné
          if (obj != null) {
              // Création de l'intention de l'activité de détails d'un événement
              Intent it = new Intent(context, ShowCalendarActivity.class);
              // Transmettre l'événement en JSON
              it.putExtra("event", obj.toString());
              // Démarrer l'activité
              context.startActivity(it);
          }
      }
      });
    }
}
