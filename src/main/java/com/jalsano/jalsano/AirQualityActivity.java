/*
 * Shows today's and tomorrow's air quality index for one fixed area by marking images on a
 * ten-step scale. onCreate styles the toolbar, writes a dated legend for each day, and maps every
 * index value to the ImageView that stands for it. It then queues a plain-text request on the
 * shared Jalsano queue. The response listener parses both indices and swaps the drawable on the
 * mapped image. On an error the stack trace is printed and the scale stays unmarked.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AirQualityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_quality);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText(R.string.title_activity_air_quality);
        }

        // Calendar months are zero-based, so the month is used directly as an index into
        // getMonths(): index 2 gives the third month's name. Names follow the default locale,
        // while the "Journée du" prefix is fixed.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        final Integer year = calendar.get(Calendar.YEAR);
        final Integer month = calendar.get(Calendar.MONTH);
        final Integer day = calendar.get(Calendar.DAY_OF_MONTH);

        TextView airTodayLegend = findViewById(R.id.airTodayLegend);
        if(airTodayLegend != null)
            airTodayLegend.setText("Journée du " + day.toString() + " " +
                    new DateFormatSymbols().getMonths()[month] + " " + year.toString());

        // Tomorrow may fall in the next month or year
        Calendar tomorrow = (Calendar) calendar.clone();
        // Working on a clone leaves today's calendar untouched. add() rolls over: on day 31 of
        // month index 11 the clone becomes day 1 of month 0 in the next year.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        TextView airTomorrowLegend = findViewById(R.id.airTomorrowLegend);
        if(airTomorrowLegend != null)
            airTomorrowLegend.setText("Journée du " + tomorrow.get(Calendar.DAY_OF_MONTH) + " " +
                    new DateFormatSymbols().getMonths()[tomorrow.get(Calendar.MONTH)] + " " + tomorrow.get(Calendar.YEAR));

        // Ten index values share six images, for example 1 and 2 both mark the very good image and
        // 5 alone marks the average one. The map is final so that the anonymous listener can read
        // it.
        final Map<Integer, ImageView> imgs = new HashMap<>();
        imgs.put(1, findViewById(R.id.imgVeryGood));
        imgs.put(2, findViewById(R.id.imgVeryGood));
        imgs.put(3, findViewById(R.id.imgGood));
        imgs.put(4, findViewById(R.id.imgGood));
        imgs.put(5, findViewById(R.id.imgAverage));
        imgs.put(6, findViewById(R.id.imgMediocre));
        imgs.put(7, findViewById(R.id.imgMediocre));
        imgs.put(8, findViewById(R.id.imgBad));
        imgs.put(9, findViewById(R.id.imgBad));
        imgs.put(10, findViewById(R.id.imgVeryBad));

        StringRequest stringRequest = new StringRequest("http://crihan.airnormand.fr/indice_ATMO.php?agglo=evreux",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 0 stands for unknown and is kept when a field is "?". The checks below skip it,
                // so no image is marked for that day.
                Integer todayAQ = 0;
                Integer tomorrowAQ = 0;
                // The response is "today;tomorrow", each index 1 to 10 or '?'.
                String[] values = response.trim().split(";");
                if (!values[0].equals("?"))
                    todayAQ = Integer.parseInt(values[0]);
                if (!values[1].equals("?"))
                    tomorrowAQ = Integer.parseInt(values[1]);

                // When both days have the same index, one combined drawable marks that image. When
                // two different indices map to the same image, for example today 1 and tomorrow 2,
                // the tomorrow drawable is set last and replaces the today one.
                if (todayAQ > 0 && tomorrowAQ > 0 && todayAQ.equals(tomorrowAQ)) {
                    ImageView lastImg = imgs.get(todayAQ);
                    if (lastImg != null) {
                        lastImg.setImageResource(R.drawable.circle_today_tomorrow);
                    }
                } else {
                    if(todayAQ > 0) {
                        ImageView lastImg = imgs.get(todayAQ);
                        if (lastImg != null) lastImg.setImageResource(R.drawable.circle_today);
                    }
                    if(tomorrowAQ > 0) {
                        ImageView lastImg = imgs.get(tomorrowAQ);
                        if (lastImg != null) lastImg.setImageResource(R.drawable.circle_tomorrow);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // Volley delivers the response on the main thread, so the listener can change the
        // ImageViews directly.
        Jalsano.requestQueue.add(stringRequest);

    }

}
