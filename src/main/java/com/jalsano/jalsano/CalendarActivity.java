/*
 * Shows the event feed either as a month calendar with the chosen day's events underneath or as
 * one full list, and both views render through CalendarAdapter into the same ListView. onCreate
 * sets up the toolbar, pull-to-refresh, calendar, category spinner and mode button, then sends two
 * Volley requests. The events response fills the shared events array, puts a dot on each start
 * date and calls switchMode. The categories response fills the spinner. Every later change of day,
 * category or mode rebuilds the list from events, filtered by day, by category or both, and
 * attaches a new adapter. The fields mode, dateSelected, dateSelec and events are the state every
 * handler reads, and events stays null until the first events response arrives.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.flurry.android.FlurryAgent;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CalendarActivity
 * Activité flux d'événements
 */

public class CalendarActivity extends AppCompatActivity {
    /**
     * The two values stored in mode: the mode button toggles between them, and switchMode and the
     * spinner handler branch on them.
     */
    private static final int modeList = 1; // Mode affichage liste
    private static final int modeCalendar = 2; // Mode affichage calendrier
    private SwipeRefreshLayout swipeRefreshLayout; // Pull to refresh
    /**
     * Lets the spinner handler skip its first selection callback so that callback does not rebuild
     * the list; every later selection refilters by category.
     */
    private Boolean firstSelected; // 1ère sélection dans le spinner
    private Boolean dateSelected; // Une date est sélectionnée
    /**
     * Read only while dateSelected is true; otherwise the handlers use the current time instead.
     */
    private Date dateSelec; // Date sélectionnée
    /**
     * The raw events response, whose objects are read for "date", "ends", "cat", "title" and
     * "img"; every day and category filter starts from this array.
     */
    private JSONArray events; // Tous les événements
    /**
     * Boxed Integer compared with the int constants, so the comparisons unbox it; it must never be
     * set to null.
     */
    private Integer mode; // Mode d'affichage (liste ou calendrier)
    private Spinner allCategories; // Spinner avec les catégories d'événements
    private CompactCalendarView calendarView; // Vue du calendrier
    private ListView eventsList; // Liste d'événements
    private TextView calendarMonth; // Mois en cours dans le calendrier

    /**
     * Construction de l'activité
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On envoie une requête à Flurry pour indiquer qu'on est dans l'activité calendrier
        FlurryAgent.logEvent("Agenda");
        // Layout de l'activité
        setContentView(R.layout.activity_calendar);
        // Couleur de la barre de recherche
        Toolbar toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.searchLayout).setBackgroundColor(Jalsano.customColor);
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
        // Titre de la toolbar
        if (getSupportActionBar() != null) {
            // Bouton retour par défaut
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // On cache le titre par défaut
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Personnalisation de la barre de statut si Android >= 5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Nouvelle couleur pour la barre de statut
            Window window = getWindow();
            // setStatusBarColor only takes effect with this flag, and both calls exist only from
            // API 21, which is why they sit behind the version check.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }
        // Mettre le bon titre pour la barre d'outils
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null)
            title.setText(R.string.title_activity_calendar);

        // With these defaults the screen opens in calendar mode, with no day clicked and the list
        // showing today's events once data arrives.
        firstSelected = false; // 1ère sélection dans le tri par catégorie
        dateSelected = false; // Une date est sélectionnée
        dateSelec = new Date(); // Date sélectionnée
        events = null; // Tous les événements
        mode = modeCalendar; // Mode d'affichage (liste ou calendrier)
        // Pull to refresh
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            // Nouvelles couleur de la petite flèche
            swipeRefreshLayout.setColorSchemeColors(Jalsano.customColor, Jalsano.customColor, Jalsano.customColor);
            // Listener sur le refresh
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Both requests are sent again; the events handlers stop the refresh
                    // indicator, on success after the list is rebuilt.
                    getEvents();
                    getCategories();
                }
            });
        }
        // Liste des événements
        eventsList = findViewById(R.id.eventsList);
        // Mois en cours
        calendarMonth = findViewById(R.id.calendarMonth);
        if (calendarMonth != null) {
            // Formattage de la date
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            String capitalizeDate = sdf.format(new Date());
            // Capitalisation de la première lettre de la date
            capitalizeDate = capitalizeDate.substring(0, 1).toUpperCase() + capitalizeDate.substring(1).toLowerCase();
            calendarMonth.setText(capitalizeDate); // Afficher le mois en cours dans le calendrier
        }
        // Vue du calendrier
        calendarView = findViewById(R.id.calendarView);
        if (calendarView != null) {
            // Langue
            calendarView.setLocale(TimeZone.getDefault(), Locale.getDefault());
            // Jour en cours
            calendarView.setCurrentDayBackgroundColor(Jalsano.customColor);
            // mode was set to modeCalendar a few lines above, so this listener is always installed
            // at creation.
            if (mode == modeCalendar) {
                // Listener sur le clic d'une case à jour
                calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                    @Override
                    public void onDayClick(Date dateClicked) {
                        // On sélectionne la date cliquée
                        Calendar day = Calendar.getInstance(Locale.getDefault());
                        // The clicked day is filtered first and then remembered, so a later
                        // category change or mode switch reapplies the same day.
                        day.setTime(dateClicked);
                        // On met à jour la liste des événements, dans la catégorie choisie
                        if (allCategories != null && allCategories.getSelectedItem() != null)
                            sortEventsCalendar(allCategories.getSelectedItem().toString(), day);
                        else
                            setData(day);
                        dateSelected = true; // On indique qu'une date a été cliquée
                        dateSelec = dateClicked; // La date cliquée
                    }

                    @Override
                    public void onMonthScroll(Date firstDayOfNewMonth) {
                        // Lorsqu'on dépasse ou qu'on revient en arrière d'un mois
                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                        // Only the header text follows the scrolled month; the event list keeps
                        // showing the last clicked day, or today.
                        String capitalizeDate = sdf.format(firstDayOfNewMonth.getTime());
                        // Mettre le nouveau mois dans le TextView
                        capitalizeDate = capitalizeDate.substring(0, 1).toUpperCase() + capitalizeDate.substring(1).toLowerCase();
                        if (calendarMonth != null)
                            calendarMonth.setText(capitalizeDate);
                    }
                });
            }
        }
        // Toutes les catégories
        allCategories = findViewById(R.id.allCategories);
        if (allCategories != null) {
            // Listener sur la sélection d'une catégorie
            allCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int i, long l) {
                    // The first callback is ignored. After that, list mode filters all events by
                    // category, and calendar mode filters the clicked day, or today from midnight
                    // (as switchMode takes it) when no day was clicked, and then applies the category.
                    if (firstSelected) {
                        if (mode == modeList) {
                            sortEventsList(allCategories.getSelectedItem().toString());
                        } else if (mode == modeCalendar) {
                            Calendar date = Calendar.getInstance(Locale.getDefault());
                            if (dateSelected) {
                                date.setTime(dateSelec);
                            } else {
                                date.set(Calendar.HOUR_OF_DAY, 0);
                                date.set(Calendar.MINUTE, 0);
                                date.set(Calendar.SECOND, 0);
                                date.set(Calendar.MILLISECOND, 0);
                            }
                            // The selected item's text is compared with the all-categories label
                            // inside the sort methods, so spinner item 0 means "no category
                            // filter".
                            sortEventsCalendar(allCategories.getSelectedItem().toString(), date);
                        }
                    }
                    firstSelected = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    // Rien n'a changé
                }

            });
        }
        // Bouton de changement de mode d'affichage
        ImageButton btnSwitchMode = findViewById(R.id.btnSwitchMode);
        if (btnSwitchMode != null ) {
            // Listener sur le clic du bouton
            btnSwitchMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the calendar and its header before switchMode leaves the ListView
                    // showing all events. Resetting the spinner to index 0, the all-categories
                    // entry, clears any filter; it fires onItemSelected only if the position
                    // actually changes.
                    if (mode == modeCalendar) {
                        // On passe au mode liste
                        calendarView.setVisibility(View.GONE);
                        calendarMonth.setVisibility(View.GONE);
                        mode = modeList;
                        switchMode();
                        // On remet la catégorie "Toutes les catégories"
                        if (allCategories != null)
                            allCategories.setSelection(0);
                        // Nouvelle couleur du bouton
                        btnSwitchMode.setBackgroundResource(R.drawable.mode_list);
                    } else if (mode == modeList) {
                        // On passe au mode calendrier
                        calendarView.setVisibility(View.VISIBLE);
                        // Back in calendar mode, switchMode reads dateSelected, so a day clicked
                        // earlier is shown again instead of today.
                        calendarMonth.setVisibility(View.VISIBLE);
                        mode = modeCalendar;
                        switchMode();
                        // On remet la catégorie "Toutes les catégories"
                        if (allCategories != null)
                            allCategories.setSelection(0);
                        // Nouvelle couleur du bouton
                        btnSwitchMode.setBackgroundResource(R.drawable.mode_calendar);
                    }
                }
            });
        }
        // Charge tous les événements
        getEvents();
        // Charge toutes les catégories
        getCategories();
    }

    /**
     * Méthode qui récupère tous les événements
     */
    private void getEvents() {
        // URL de la requête pour récupérer les événements
        String url = "https://www.civic-portal.example//v2/mobile_app/events?id=" + getString(R.string.app_id);
        // Définition de la requête pour avoir tous les événements
        JsonArrayRequest eventsRequest = new JsonArrayRequest(url,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // On enregistre les événements
                    events = response;
                    // Runs on the main thread with the parsed array. Each event's "date" is parsed
                    // as dd/MM/yy in the default locale and drawn as a dot, so an event that spans
                    // several days is marked only on its start day. After the loop, switchMode
                    // rebuilds the list from the new data. The dots of an earlier response are
                    // cleared first.
                    calendarView.removeAllEvents();
                    for (int i = 0; i < events.length(); i++) {
                        try {
                            Event event;
                            String dateText = events.getJSONObject(i).getString("date");
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
                            // If parsing fails, date keeps this current-time value and the dot
                            // lands on today.
                            Date date = new Date();
                            try {
                                date = dateFormat.parse(dateText);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Each dot uses the shared customColor and the event's start instant
                            // in milliseconds.
                            event = new Event(Jalsano.customColor, date.getTime());
                            calendarView.addEvent(event);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Mise à jour de la liste d'événements (en fonction du mode d'affichage)
                    switchMode();
                    // Fin du pull to refresh
                    swipeRefreshLayout.setRefreshing(false);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure events keeps its previous value; the pull to refresh ends.
                    error.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        ) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                // Replaces Volley's header-driven caching and runs on a worker thread. The cache
                // entry ignores the server's expiry headers and gets fixed lifetimes measured from
                // the moment of parsing.
                try {
                    // Mettre en cache la réponse
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    // 3 * 60 * 1000 = 180000 ms and 24 * 60 * 60 * 1000 = 86400000 ms, both within
                    // int range before widening to long. Within 3 minutes the cached copy alone is
                    // delivered. Between 3 minutes and 24 hours Volley delivers the cached copy
                    // and then refreshes it, so the listener can run twice. After 24 hours the
                    // request goes to the network.
                    final long cacheHitButRefreshed = 3 * 60 * 1000; // En millisecondes (3 minutes)
                    final long cacheExpired = 24 * 60 * 60 * 1000; // En millisecondes (24 heures)
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    // Each header is converted to epoch milliseconds only when it is present; a
                    // missing header leaves that field at the entry's default.
                    String headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;

                    // Renvoyer la réponse
                    final String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // The body is decoded with the charset named in the response headers. An
                    // unsupported charset or malformed JSON becomes a ParseError, which goes to
                    // the error listener instead of onResponse.
                    return Response.success(new JSONArray(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        }; // Fin de la réponse en JSON
        // Ajout de la requête dans la file
        Jalsano.requestQueue.add(eventsRequest);
    }

    /**
     * Méthode qui récupère toutes les catégories d'événements
     */
    private void getCategories() {
        // URL de la requête pour récupérer les catégories
        String url = "https://www.civic-portal.example//v2/mobile_app/get_events_categories?id=" + getString(R.string.app_id);
        // Définition de la requête pour avoir toutes les catégories
        JsonArrayRequest eventsCategoriesRequest = new JsonArrayRequest(url,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Création du tableau qui construit les catégories
                    ArrayList<String> items = new ArrayList<>();
                    // "Toutes les catégories" correspond à n'importe quelle catégorie
                    items.add(getString(R.string.allCategories));
                    // Ajout des autres catégories dans le tableau
                    for (int i = 0; i < response.length(); i++) {
                        // The server's categories follow the all-categories label at index 0, in
                        // response order; a failed read just omits that entry.
                        try {
                            items.add(response.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Construction du spinner
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CalendarActivity.this, R.layout.categories_list, items);
                    // A new adapter is attached on every response, including every pull to
                    // refresh.
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    if (allCategories != null)
                        allCategories.setAdapter(dataAdapter);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }
        ) {
            // Same fixed caching policy as the events request: served from cache for 3 minutes,
            // kept for 24 hours.
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Mettre en cache la réponse
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitButRefreshed = 3 * 60 * 1000; // En millisecondes (3 minutes)
                    final long cacheExpired = 24 * 60 * 60 * 1000; // En millisecondes (24 heures)
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;

                    // Renvoyer la réponse
                    final String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONArray(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        }; // Fin de la réponse en JSON
        // Ajout de la requête dans la file
        Jalsano.requestQueue.add(eventsCategoriesRequest);
    }

    /**
     * Méthode qui trie les événements dans la liste par catégorie
     * @param category catégorie
     */
    private void sortEventsList(String category) {
        // Matching is exact text equality, both against the localized all-categories label and
        // against each event's "cat". No day filter is applied here, unlike sortEventsCalendar.
        if (category.equals(getString(R.string.allCategories))) {
            // Tous les événements
            if (eventsList != null) {
                CalendarAdapter eventsAdapter = new CalendarAdapter(events, this, eventsList);
                eventsList.setAdapter(eventsAdapter);
            }
        } else {
            // Entries that are not JSON objects are dropped by jsonArrayToList before filtering.
            List<JSONObject> jsonValues = jsonArrayToList(events);
            // Tri par catégorie
            JSONArray tmpEvents = new JSONArray();
            // On ne conserve que les événement de la catégorie sélectionnée
            for (JSONObject event : jsonValues) {
                // An event without a readable "cat" leaves eventCategory null and is excluded
                // rather than matched.
                String eventCategory = null;
                try {
                    eventCategory = event.getString("cat");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (eventCategory != null && eventCategory.equals(category))
                    tmpEvents.put(event);
            }
            if (eventsList != null) {
                CalendarAdapter eventsAdapter = new CalendarAdapter(tmpEvents, this, eventsList);
                eventsList.setAdapter(eventsAdapter);
            }
        }
    }

    /**
     * Méthode qui trie les événements dans le calendrier par catégorie
     * @param category catégorie
     * @param calendar jour où filtrer
     */
    private void sortEventsCalendar(String category, Calendar calendar) {
        // The day filter runs first and the category filter then runs on that subset. This local
        // eventsList shadows the ListView field, which is why the code below uses this.eventsList.
        JSONArray eventsList = getDataByDate(events, calendar);
        if (category.equals(getString(R.string.allCategories))) {
            // Tous les événements
            if (this.eventsList != null) {
                CalendarAdapter eventsAdapter = new CalendarAdapter(eventsList, this, this.eventsList);
                this.eventsList.setAdapter(eventsAdapter);
            }
        } else {
            List<JSONObject> jsonValues = jsonArrayToList(eventsList);
            // Tri par catégorie
            JSONArray tmpEvents = new JSONArray();
            // On ne conserve que les événement de la catégorie sélectionnée
            for (JSONObject event : jsonValues) {
                String eventCategory = null;
                try {
                    eventCategory = event.getString("cat");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (eventCategory != null && eventCategory.equals(category))
                    tmpEvents.put(event);
            }
            if (this.eventsList != null) {
                CalendarAdapter eventsAdapter = new CalendarAdapter(tmpEvents, this, this.eventsList);
                this.eventsList.setAdapter(eventsAdapter);
            }
        }
    }

    /**
     * Converti un tableau JSON en list JSON
     * @param array tableau JSON
     * @return list JSON
     */
    private List<JSONObject> jsonArrayToList( JSONArray array ){
        // optJSONObject returns null for entries that are not objects, so those entries are
        // skipped and the list can be shorter than the array. Events not loaded yet give none.
        if (array == null)
            return new ArrayList<>();
        List<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null)
                list.add(obj);
        }
        return list;
    }

    /**
     * Méthode qui change l'affichage (en calendrier ou en liste)
     */
    private void switchMode() {
        // Calendar mode shows a single day's events; list mode shows the whole events array with
        // no filter.
        if (mode == modeCalendar) {
            Calendar day = Calendar.getInstance(Locale.getDefault());
            // Mode calendrier
            if (dateSelected) {
                day.setTime(dateSelec);
                setData(day);
            } else {
                // Aucune date n'est sélectionnée, mais on récupère quand même les données de cette date
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                setData(day);
            }
        } else if (mode == modeList) {
            // Mode liste
            if (eventsList != null) {
                CalendarAdapter eventsAdapter = new CalendarAdapter(events, this, eventsList);
                eventsList.setAdapter(eventsAdapter);
            }
        }
    }

    /**
     * Méthode qui retourne tous les événements en fonction de la date
     * @param jsonArray tous les événements
     * @param date date à filtrer
     * @return événements filtrés
     */
    private JSONArray getDataByDate(JSONArray jsonArray, Calendar date) {
        List<JSONObject> allEvents = jsonArrayToList(jsonArray);
        List<JSONObject> filteredEvents = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.FRENCH);
        // count always equals the list's size, so add(count++, event) appends and keeps the input
        // order.
        int count = 0;
        for (int i = 0; i < allEvents.size(); i++) {
            JSONObject event = allEvents.get(i);
            try {
                // Both calendars start at the current instant, so a field that fails to parse
                // leaves its bound at now.
                Calendar eventBegin = Calendar.getInstance(Locale.getDefault());
                Calendar eventFinish = Calendar.getInstance(Locale.getDefault());
                try {
                    // SimpleDateFormat places a two-digit year within the 80 years before and 20
                    // after the current time.
                    Date startEvent = df.parse(event.getString("date"));
                    eventBegin.setTime(startEvent);
                    Date endEvent = df.parse(event.getString("ends"));
                    eventFinish.setTime(endEvent);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // An inclusive test, eventBegin <= date <= eventFinish. For example, an event from
                // day 10 to day 15, both at midnight, matches day 12 at midnight and day 15 at
                // midnight, but not day 15 at noon.
                if (((date.before(eventFinish) || date.equals(eventFinish)) && (date.after(eventBegin) || date.equals(eventBegin))) || eventBegin.equals(date)) {
                    filteredEvents.add(count++, event);
                }
            } catch (JSONException e) {
                // A missing "date" or "ends" key throws before the test, so that event is left out
                // of the result.
                e.printStackTrace();
            }
        }
        return new JSONArray(filteredEvents);
    }

    /**
     * Méthode qui ajoute les événements
     * @param selectedDate date à filtrer
     */
    private void setData(Calendar selectedDate) {
        // Used by switchMode and by day clicks while the spinner has no categories; unlike
        // sortEventsCalendar, it ignores the spinner's current category.
        JSONArray result = getDataByDate(events, selectedDate); // Tous les événements filtrés
        if (eventsList != null) {
            // Liste des événements dans le calendrier
            CalendarAdapter eventsAdapter = new CalendarAdapter(result, this, eventsList);
            eventsList.setAdapter(eventsAdapter);
        }
    }
}
