/*
 * Lists the notifications already sent to this app, or to the user's agency when Jalsano.agencyID
 * is set. onCreate styles the toolbar and status bar with the app color and queues one Volley
 * request. Its listener turns each JSON entry into a SerializableNotification with a formatted day
 * and hour, then hands the list to the inner adapter. Tapping a "web" entry opens the browser for
 * a result, and onActivityResult hides the progress bar afterwards. Tapping an "apptab" entry
 * fetches the home page categories and opens the matching CategoryActivity, or HomeActivity if
 * none matches. Every failure goes to manageError, whose dialog closes the activity.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    /**
     * Filled only by the request listener. The adapter and the click listener both index into this
     * same list, so their positions line up.
     */
    List<SerializableNotification> notifsList;
    ProgressBar progressBarNotifs;
    ListView notifsView;

    /**
     * Request code for the browser launch. onActivityResult matches it to hide the progress bar
     * once the user comes back.
     */
    private static final int WEB_BROWSER = 10012;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Set the progress bar to the center and display too long processes
        progressBarNotifs = this.findViewById(R.id.progressBarNotifs);
        // Keeps the progress bar drawn above the list while the request or a tapped link is
        // loading.
        progressBarNotifs.bringToFront();

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Set the color of the primary color toolbar, or the text and symbols, could not be read
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationsActivity.this.onBackPressed();
                }
            });
        }

        // Set the color of primary color status bar for Lollipop SDK, or the icons on the bar, could not be read
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // List of the notifications
        notifsList = new ArrayList<>();

        // Use the title that was sent by the intent that launched this activity
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String title = extras.getString("title");
            TextView tv_title = findViewById(R.id.toolbar_title);
            if(tv_title != null) {
                // A missing title, or the literal text "null", falls back to the app name.
                if(title != null && !title.equals("null")) {
                    tv_title.setText(title);
                } else {
                    tv_title.setText(R.string.app_name);
                }
            }
        }


        // This runs after the extras block and sets the same view, so this fixed heading is the
        // one that ends up displayed.
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        if(toolbar_title != null) {
            toolbar_title.setText("Dernières notifications reçues");
        }


        notifsView = findViewById(R.id.notifsList);

        String notifURL = "http://www.news-portal.example/business_pages/" + getString(R.string.app_id) + "/get_past_notifs";

        // When an agency ID is known, the agency's endpoint replaces the app-wide one.
        if(Jalsano.agencyID != null) {
            notifURL = "http://www.news-portal.example/business_pages/" + Jalsano.agencyID + "/get_eurovia_agence_past_notifs";
        }

        JsonArrayRequest notifsRequest = new JsonArrayRequest(notifURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Analyse the past notifications
                        for(int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject notif = response.getJSONObject(i);

                                // getString throws if any of these fields is missing. The
                                // JSONException is caught per entry, so that notification is
                                // skipped and the others are kept.
                                String title = notif.getString("title");
                                String message = notif.getString("message");
                                String link_type = notif.getString("link_type");

                                // The web link is used when it is non-empty; otherwise the tab
                                // link is stored. For example, http_link "" with tab_link "abcdeX"
                                // gives httpLink "abcdeX".
                                String httpLink = (!notif.getString("http_link").equals("")) ? notif.getString("http_link") : notif.getString("tab_link");

                                String sendAt = notif.getString("send_at");
                                String date;
                                String hour;

                                // Parses timestamps that carry milliseconds and a zone offset. XXX
                                // accepts forms such as "+01:00" or "Z". applyPattern then reuses
                                // the same formatter to print the day and a short month name in
                                // the default locale.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                                Date d = format.parse(sendAt);

                                format.applyPattern("dd MMM");
                                date = format.format(d);

                                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                                d = format.parse(sendAt);
                                // The hour uses the 24-hour clock, so a send time at 2:05 PM gives
                                // "14:05".
                                format.applyPattern("HH:mm");
                                hour = format.format(d);

                                notifsList.add(new SerializableNotification(title, message, date, hour, httpLink, link_type));

                            } catch (JSONException | ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // The adapter is set even when every entry was skipped. The empty view
                        // chosen below is then shown instead of rows.
                        notifsView.setAdapter(new NotificationArrayAdapter(NotificationsActivity.this, notifsList));

                        // Give the right warning screen and display it if needed
                        if(Jalsano.agencyID == null) {
                            notifsView.setEmptyView(findViewById(R.id.not_connected));
                        } else {
                            notifsView.setEmptyView(findViewById(R.id.empty_list));
                        }

                        // This is the success path. On failure, manageError hides the bar instead.
                        progressBarNotifs.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                manageError(error);
            }
        });

        // Queue the request to Volley
        Jalsano.requestQueue.add(notifsRequest);
    }

    // This part handles only web-based links
    // Tab links do not use this part
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked. The result code and data are ignored.
        if(requestCode == WEB_BROWSER) {
            progressBarNotifs.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an error dialog that cannot be dismissed without finishing the activity.
     */
    private void manageError(Exception e) {
        progressBarNotifs.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "";
        if(e.getMessage() != null) {
            // Greedy ".*" removes everything up to the last colon on the first line, plus the
            // spaces after it. For example, "a.b.Error: x: Host down" becomes "Host down".
            message = e.getMessage().replaceFirst(".*:\\s*","");
        }

        if(e instanceof VolleyError) {
            // When the server answered, its response body, decoded as UTF-8, replaces the
            // exception text entirely.
            if(((VolleyError) e).networkResponse != null) {
                message = new String(((VolleyError) e).networkResponse.data, StandardCharsets.UTF_8);
            }
        }

        // Because the dialog is not cancelable, back or an outside tap cannot close it; only the
        // button does, and it finishes the activity.
        builder.setTitle("Une erreur est survenue")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        NotificationsActivity.this.finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Adapter displaying the past notifications and handling clicks on them
     */
    private class NotificationArrayAdapter extends BaseAdapter implements ListAdapter {
        /**
         * The same list object that the activity fills; it is not copied.
         */
        List<SerializableNotification> listNotifs;
        Context ctx;

        NotificationArrayAdapter(@NonNull Context context,@NonNull List objects) {
            this.ctx = context;
            this.listNotifs = objects;
            // The listener goes on the activity's notifsView, so this adapter must be the one set
            // on that view.
            setOnClickListener();
        }

        @Override
        public int getCount() {
            return listNotifs.size();
        }

        @Override
        public Object getItem(int position) {
            return listNotifs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            // Row views are looked up once per inflated row and kept in the tag. Recycled rows
            // reuse the holder instead of calling findViewById again.
            if(rowView == null) {
                // Region for cell creation
                LayoutInflater inflater = LayoutInflater.from(ctx);
                rowView = inflater.inflate(R.layout.notif_item_layout, parent, false);

                holder = new ViewHolder();
                // Assign the UI elements we will use
                holder.notifTitle = rowView.findViewById(R.id.notifTitle);
                holder.notifMessage = rowView.findViewById(R.id.notifContent);
                holder.notifDate = rowView.findViewById(R.id.notifDate);
                holder.notifHour = rowView.findViewById(R.id.notifHour);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            SerializableNotification currentNotif = listNotifs.get(position);

            // Assign the values to the different UI elements
            holder.notifTitle.setText(currentNotif.getTitle());
            holder.notifMessage.setText(currentNotif.getContent());
            holder.notifDate.setText(currentNotif.getDate());
            holder.notifHour.setText(currentNotif.getHour());

            return rowView;
        }

        /**
         * Link a listener to every item
         *
         */
        private void setOnClickListener() {
            /// Create a listener to open the link of the selected notification
            notifsView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        AlphaAnimation animation;
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // When a item is clicked, this button animates for a few milliseconds to let the user know something is going on, especially when loading the app takes time
                            animation = new AlphaAnimation(0.5f, 1.2f);
                            animation.setDuration(500);
                            view.startAnimation(animation);
                            progressBarNotifs.setVisibility(View.VISIBLE);

                            SerializableNotification notif = notifsList.get(position);
                            // Only "web" and "apptab" lead anywhere. Other types show just the
                            // animation and the progress bar.
                            if(notif.type.equals("web")) {
                                // Handle only web urls, when loaded, it will let the user return to the app
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notif.url));
                                // Started for a result so that returning from the browser reaches
                                // onActivityResult.
                                startActivityForResult(viewIntent, WEB_BROWSER);
                            } else if (notif.type.equals("apptab")) {
                                // Handle only the tab categories and display the corresponding activities
                                SharedPreferences prefs = getSharedPreferences(Jalsano.JALSANO_PREFS, MODE_PRIVATE);

                                // The agency ID saved in preferences takes precedence, and the
                                // in-memory Jalsano.agencyID is the fallback.
                                String agencyID = prefs.getString(Jalsano.AGENCY_ID, null);

                                if(agencyID == null) {
                                    agencyID = Jalsano.agencyID;
                                }

                                // The home page depends on whether the user is connected to an agency
                                String serverURL;

                                if(agencyID == null) {
                                    serverURL = "http://www.news-portal.example//v2/mobile_app/eurovia_home_not_connected";
                                } else {
                                    serverURL = "http://www.news-portal.example//v2/mobile_app/eurovia_home_connected?agency_id="+ agencyID;
                                }

                                // Everything after the first five characters is compared with each
                                // category's title below.
                                final String newTitle = notif.url.substring(5); // Skip the prefix of the tab link

                                // Create a json request to load the home page
                                final JsonObjectRequest getTab = new JsonObjectRequest(serverURL,
                                        null,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                Intent intentCategoryDisplay = null;
                                                try {
                                                    JSONArray categories = response.getJSONArray("categories");
                                                    // Find the title of the button that was selected from the tab and the matching category and start that activity with this category (title and...)
                                                    boolean foundTab = false;
                                                    intentCategoryDisplay = new Intent(NotificationsActivity.this, CategoryActivity.class);

                                                    // The loop does not stop at the first match. If
                                                    // several titles match, putExtra overwrites, so the
                                                    // last match's blocks are sent.
                                                    for(int i = 0; i < categories.length(); i++) {
                                                        JSONObject category = categories.getJSONObject(i);
                                                        String title = category.getString("title");
                                                        if(title.equals(newTitle)) {
                                                            title = newTitle;
                                                            intentCategoryDisplay.putExtra("title",title);

                                                            // Send the blocks from the category to the next activity
                                                            JSONArray blocks = category.getJSONArray("blocks");
                                                            intentCategoryDisplay.putExtra("blocks",blocks.toString());
                                                            // If a CategoryActivity is already in the task, the
                                                            // activities above it are cleared and it receives
                                                            // this intent.
                                                            intentCategoryDisplay.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                            foundTab = true;
                                                        }
                                                    }
                                                    // If the category cannot be found on this app, goes back to home
                                                    if(!foundTab) {
                                                        intentCategoryDisplay = new Intent(NotificationsActivity.this, HomeActivity.class);
                                                    }
                                                } catch (JSONException e) {
                                                    Log.e("PUSH", e.getMessage());
                                                    manageError(e);
                                                    return;
                                                }

                                                // Switch to the given activity
                                                if (intentCategoryDisplay != null) {
                                                    NotificationsActivity.this.startActivity(intentCategoryDisplay);
                                                    // Finishing removes the notifications screen, so
                                                    // back from the opened screen does not return here.
                                                    NotificationsActivity.this.finish();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // String.valueOf turns a null message into the text
                                                // "null" before it is logged.
                                                Log.e("PUSH", String.valueOf(error.getMessage()));
                                                manageError(error);
                                            }
                                        });

                                // Queue the request to Volley
                                Jalsano.requestQueue.add(getTab);
                            }
                        }
                    });
        }


    }

    // This class is used to increase speed access, store the different notification elements once
    static class ViewHolder {
        TextView notifTitle;
        TextView notifMessage;
        TextView notifDate;
        TextView notifHour;
    }
}
