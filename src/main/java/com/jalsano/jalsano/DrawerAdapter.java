/*
 * Backs the navigation drawer list with two fixed rows: settings, and a login or logout entry
 * chosen by Jalsano.isAuthenticate. The constructor keeps the categories as given for signed-in
 * users, or copies only those whose is_private is false. It then installs its own item-click
 * listener on the ListView, so creating the adapter also wires the clicks. Logging out clears the
 * Jalsano session fields and their SharedPreferences copies before opening HomeActivity.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawerAdapter extends BaseAdapter implements ListAdapter {

    private Context context;
    private ListView listView;
    /**
     * Starts as an empty array so the signed-out branch of the constructor can append the public
     * categories to it.
     */
    private JSONArray categories = new JSONArray();
    private DrawerLayout drawerLayout;

    public DrawerAdapter(JSONArray categories, Context context, ListView listView, DrawerLayout drawerLayout) {

        if (Jalsano.isAuthenticate) {
            this.categories = categories;
        } else {
            // An entry that is not an object or lacks is_private throws JSONException; it is
            // logged and left out, and the loop goes on.
            for (int x = 0; x < categories.length(); x++) {
                try {
                    JSONObject category = categories.getJSONObject(x);
                    if (!category.getBoolean("is_private")) {
                        this.categories.put(category);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.context = context;
        this.listView = listView;
        this.drawerLayout = drawerLayout;
        // Called last, after context, listView and drawerLayout are set, because the click
        // listener uses all three.
        setOnClickListener();
    }

    @Override
    public int getCount() {
        if (categories != null) {
            // The row count is 2 whenever the array exists, whatever the number of categories;
            // positions 0 and 1 are the only ones getView and the click listener handle.
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int pos) {
        try {
            // Returns null when the entry at pos can't be read as a JSON object.
            return categories.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int location, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The background colour is set only on a fresh inflate; recycled rows already carry
            // it.
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
            convertView.setBackgroundColor(Jalsano.customColor);
        }
        TextView title = convertView.findViewById(R.id.categoryTitle);
        NetworkImageView img = convertView.findViewById(R.id.categoryImg);
        if (location == 0) {
            // Clearing the URL on a possibly recycled row makes the default drawable set below
            // show instead of an earlier network image.
            img.setImageUrl(null, null);
            title.setText("Réglages");
            img.setDefaultImageResId(R.drawable.reglages_ico);
        } else if (location == 1) {
            if (!Jalsano.isAuthenticate) {
                img.setImageUrl(null, null);
                title.setText("S'identifier");
                img.setDefaultImageResId(R.drawable.user_auth);
            } else {
                img.setImageUrl(null, null);
                title.setText("Se déconnecter");
                img.setDefaultImageResId(R.drawable.logout);
            }
        }
        return convertView;
    }


    private void setOnClickListener() {
        // The listener is attached to the ListView, so pos matches the location values used in
        // getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    Intent i = new Intent(context, UserPushCategoriesActivity.class);
                    context.startActivity(i);
                } else if (pos == 1) {
                    if (!Jalsano.isAuthenticate) {
                        Intent i = new Intent(context, LoginActivity.class);
                        context.startActivity(i);
                    } else {
                        // The in-memory session is cleared before the stored copy, so code reading
                        // Jalsano fields sees the logout at once.
                        Jalsano.isAuthenticate = false;
                        Jalsano.agencyID = null;
                        Jalsano.agencyName = null;
                        Jalsano.userInfos = null;
                        SharedPreferences sharedPreferences = context.getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(Jalsano.IS_AUTHENTICATE, false);
                        // Putting null in a SharedPreferences editor removes the key, so these
                        // entries are deleted.
                        editor.putString(Jalsano.AGENCY_ID, null);
                        editor.putString(Jalsano.AGENCY_NAME, null);
                        editor.putString(Jalsano.USER_INFOS, null);
                        editor.remove(Jalsano.SHARED_LINKS_MAP);
                        // apply writes the preferences in the background, without blocking the
                        // click handler.
                        editor.apply();

                        drawerLayout.closeDrawers();
                        Toast.makeText(context, "Vous êtes maintenant déconnecté", Toast.LENGTH_LONG).show();

                        Intent i = new Intent(context, HomeActivity.class);
                        context.startActivity(i);
                    }
                }
            }
        });
    }
}
