/*
 * Splash screen that doubles as a language picker and as the target of ticket deep links. onCreate
 * sets langNeeded when no language is saved or the LANG_NEEDED extra is true. It then imports the
 * ticket named by a link's "p" and "t" parameters, much as the in-app flow does, and after that,
 * or at once for no link, a bad link or a duplicate, posts showLanguageOrExitRunnable with a 2000
 * ms delay. That runnable either fades in the language list or opens MainActivity. Each onResume
 * refreshes stations and zones over Volley, falling back to bundled asset JSON only when a request
 * fails and the table is empty. Picking a language saves it and opens MainActivity; back is
 * blocked while a choice is required.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.io.InputStream;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.util.DataParser;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

public class IntroActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Vilciens | "+IntroActivity.class.getSimpleName();
    /**
     * Extra key under which the chosen language code ("lv", "ru" or "en") is returned in the
     * result intent.
     */
    public static final String LANGUAGE = "language";
    /**
     * Boolean extra that forces the picker to appear even when a language is already saved.
     */
    public static final String LANG_NEEDED = "lang_needed";
    /**
     * Delay in milliseconds between the end of link handling and the language-or-exit step.
     */
    private static final int INTRO_DELAY = 2000;
    private App app;
    /**
     * Created at field initialisation on the UI thread, so the delayed splash runnable runs on the
     * main looper.
     */
    private Handler handler = new Handler();
    private boolean langNeeded;
    private Runnable showLanguageOrExitRunnable = new Runnable() {
        @Override
        public void run() {
            // When a language is needed the splash stays and the picker fades in; otherwise the
            // splash is replaced by MainActivity.
            if (langNeeded) startAnimation();
            else {
                // Finishing first takes the splash off the back stack; startActivity still goes
                // ahead because finish() only schedules the close.
                finish();
                Intent mainIntent = new Intent(IntroActivity.this, MainActivity.class);
                startActivity(mainIntent);
            }
        }
    };

    // ----- UI -----
    private Animation fadeInAnimation;
    /**
     * Hidden until the fade-in starts; the animation listener makes it visible.
     */
    private LinearLayout langContainer;
    // -- END UI --

    // Request
    private Handler requestCallbackHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App)getApplicationContext();
        setContentView(R.layout.activity_intro);

        // TextUtils.isEmpty treats both null and "" as no saved language.
        if (TextUtils.isEmpty(app.getSettings().getLanguage())) langNeeded = true;
        else app.getSettings().setLanguage(app.getSettings().getLanguage());
        // Opened from the contacts tab to change the language: the picker is shown anyway.
        if (getIntent().getBooleanExtra(LANG_NEEDED, false)) langNeeded = true;

        langContainer = findViewById(R.id.llLangContainer);
        // Animation
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // The listener's onAnimationStart is what makes the language container visible.
        fadeInAnimation.setAnimationListener(animationListener);

        // Views
        RelativeLayout layout = findViewById(R.id.rlLangLV);
        layout.setOnClickListener(this);
        layout = findViewById(R.id.rlLangRu);
        layout.setOnClickListener(this);
        layout = findViewById(R.id.rlLangEN);
        layout.setOnClickListener(this);

        // ----- Deep link handling -----
        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Data is null for a normal launch, which goes straight to the delayed splash step.
        if (uri != null) {
            String encodedDataParam = uri.getQueryParameter("p");
            String ticketIdParam = uri.getQueryParameter("t");

            // -1 marks "no usable id": a missing or non-numeric "t", such as "12x", leaves it at
            // -1 and the link is ignored. A link whose "t" is literally -1 is ignored in the same
            // way.
            long ticketId = -1;

            // Trying to parse ticket id
            try {
                if (ticketIdParam != null) {
                    ticketId = Long.parseLong(ticketIdParam);
                }
            } catch (Exception e) {
                // Invalid ticket id, keep -1
            }

            // If link is valid - execute request and show toast with success/error callback.
            if (encodedDataParam != null && ticketId != -1) {
                // Verify, if ticket with ticket id already exists in app database
                boolean isUniqueTicketId = true;

                // Same duplicate check as the in-app flow: scan all stored tickets and compare
                // numeric ids before downloading.
                Iterable<SubscriptionTicket> subscriptionTickets = TicketUtil.getAllSubscriptionTickets(app.getDatabase());
                for (SubscriptionTicket st : subscriptionTickets) {
                    if (st.getTicketId() == ticketId) {
                        isUniqueTicketId = false;
                        break;
                    }
                }

                // If TICKET LINK IS NOT UNIQUE - warn user. Otherwise - continue and try to parse ticket
                if (!isUniqueTicketId) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ticket_already_exists_in_this_device), Toast.LENGTH_LONG).show();

                    // A duplicate link only shows the warning; the splash then carries on as
                    // usual.
                    handler.postDelayed(showLanguageOrExitRunnable, INTRO_DELAY);
                } else {
                    // Show toast signalling to user, that data download started
                    Toast.makeText(this, getString(R.string.downloading_ticket_data), Toast.LENGTH_SHORT).show();

                    // If ticket is successfully downloaded - open ticket tab that user just downloaded
                    // If download fails - display error Toast
                    GeneralUtils.RunnableWithData runnableDataRequestSuccessCallback = new GeneralUtils.RunnableWithData() {
                        @Override
                        public void run() {
                            // Ticket data request successful
                            SubscriptionTicket ticketData = (SubscriptionTicket) data;

                            // Open new ticket in list
                            int durationType = ticketData.getTicketDurationType();

                            // Saving the duration type marks which ticket tab to open first when
                            // MainActivity shows.
                            app.getSettings().setPreopenSubscriptionTicketTab(String.valueOf(durationType));

                            Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_successful), Toast.LENGTH_LONG).show();

                            // The delay starts only after the download finishes, so the splash
                            // lasts for the request time plus 2000 ms.
                            handler.postDelayed(showLanguageOrExitRunnable, INTRO_DELAY);
                        }
                    };

                    // Error callback
                    Runnable runnableDataRequestErrorCallback = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_failed_etc), Toast.LENGTH_LONG).show();

                            // A failed download still continues to the picker or MainActivity
                            // after the delay. The request below passes the raw "t" string and
                            // uses requestCallbackHandler, which onDestroy clears.
                            handler.postDelayed(showLanguageOrExitRunnable, INTRO_DELAY);
                        }
                    };

                    // Request
                    TicketUtil.getTicketData(app, encodedDataParam, ticketIdParam, false, requestCallbackHandler, runnableDataRequestSuccessCallback, runnableDataRequestErrorCallback);
                }
            } else {
                // A link is present but "p" is missing or the id could not be parsed.
                handler.postDelayed(showLanguageOrExitRunnable, INTRO_DELAY);
            }
        } else {
            handler.postDelayed(showLanguageOrExitRunnable, INTRO_DELAY);
        }

    } // Activity create end

    /**
     * Fetches the station list; a successful response is parsed into the database. On a network
     * error, the bundled stations.json is used only when no stations are stored yet, so earlier
     * downloaded data is kept.
     */
    private void updateStationsInfo()  {
        final StringRequest stationsRequest = new StringRequest(Request.Method.GET, RLinks.getStations(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                DataParser.parseStations(response, app.getDatabase());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Try getting stations from saved string
                long stationCount = app.getDatabase().where(Station.class).findAll().size();
                // The fallback runs only when the table is empty.
                if (stationCount < 1) DataParser.parseStations(loadJSONFromAsset("stations.json"), app.getDatabase());
            }
        });

        app.getQueue().add(stationsRequest);
    }

    /**
     * Reads a whole asset file, sized by available(), and decodes it as UTF-8. An IOException
     * makes it return null, and that null goes straight on to the DataParser call.
     */
    public String loadJSONFromAsset(String name) {
        String json = null;
        try {
            InputStream is = getAssets().open(name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Same pattern as updateStationsInfo for zones, with the response and error logged; zones.json
     * is the offline fallback.
     */
    private void updateZonesInfo()  {
        final StringRequest zonesRequest = new StringRequest(Request.Method.GET, RLinks.getZones(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                GeneralUtils.log(TAG, "Response: " + response);
                DataParser.parseZones(response, app.getDatabase());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                GeneralUtils.log(TAG, "Error: " + error);

                // Try getting zones from saved string
                long zoneCount = app.getDatabase().where(Zone.class).findAll().size();
                // Bundled zones are loaded only into an empty table, so a stale but downloaded set
                // is not overwritten.
                if (zoneCount < 1) {
                    DataParser.parseZones(loadJSONFromAsset("zones.json"), app.getDatabase());
                }
            }
        });

        app.getQueue().add(zonesRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with startActivityTransitionTimer in onPause; both calls are made on the App
        // instance, not inside this activity.
        app.stopActivityTransitionTimer();

        // Runs on every resume, so stations and zones are requested again each time the screen
        // comes back.
        updateStationsInfo();
        updateZonesInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();

        app.startActivityTransitionTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears pending download callbacks queued on requestCallbackHandler, and the delayed
        // splash runnable posted on the separate handler field, so neither opens MainActivity
        // after the user has left.
        requestCallbackHandler.removeCallbacksAndMessages(null);
        requestCallbackHandler = null;
        handler.removeCallbacks(showLanguageOrExitRunnable);
    }

    private void startAnimation() {
        // Starting the fade-in triggers the listener below, which shows the container.
        langContainer.startAnimation(fadeInAnimation);
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Made visible at the start so the fade-in is seen; the container stays visible
            // afterwards.
            langContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    public void onClick(View v) {
        // The result intent matters only if a caller started this activity for a result; the saved
        // setting is what persists the choice.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rlLangLV:
                intent.putExtra(LANGUAGE, "lv");
                setResult(RESULT_OK, intent);
                // Saved before opening MainActivity, so the next screen starts with the chosen
                // language already stored.
                app.getSettings().setLanguage("lv");
                // return to MainActivity
                finish();
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.rlLangRu:
                intent.putExtra(LANGUAGE, "ru");
                setResult(RESULT_OK, intent);
                app.getSettings().setLanguage("ru");
                // return to MainActivity
                finish();
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.rlLangEN:
                intent.putExtra(LANGUAGE, "en");
                setResult(RESULT_OK, intent);
                app.getSettings().setLanguage("en");
                // return to MainActivity
                finish();
                startActivity(new Intent(this, MainActivity.class));
                break;
            // Clicks from views other than the three language rows do nothing.
            default:
        }
    }

    @Override
    public void onBackPressed() {
        // While a language is required, including when the picker was forced through LANG_NEEDED,
        // back shows a reminder instead of leaving.
        if (!langNeeded) super.onBackPressed();
        else Toast.makeText(this, "Please choose your LANGUAGE", Toast.LENGTH_SHORT).show();
    }
}
