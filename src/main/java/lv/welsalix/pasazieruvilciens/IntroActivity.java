/*
 * Shows the intro screen and, after a 2000 ms delay, either fades in a language chooser when no
 * language is stored or finishes and opens MainActivity. Tapping one of three language rows stores
 * that code, sets an OK result carrying it under LANGUAGE, and opens MainActivity. Each onResume
 * also requests stations and zones with Volley and parses the responses into the app database. On
 * error it falls back to bundled JSON assets, but only if that table is empty. Back is blocked
 * while a language is still required.
 */
package lv.welsalix.pasazieruvilciens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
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

import io.realm.RealmResults;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.util.DataParser;

public class IntroActivity extends BaseActivity implements View.OnClickListener {

    public static final String LANG_NEEDED = "lang_needed";
    public static final String LANGUAGE = "language";
    private static final int INTRO_DELAY = 2000;
    /**
     * Created during construction on the main thread, so the delayed runnable runs there and may
     * touch views.
     */
    private Handler handler = new Handler();
    /**
     * True when no language is stored. It decides which branch the delayed runnable takes and
     * whether back is allowed.
     */
    private boolean langNeeded;
    private App app;
    private LinearLayout langContainer;
    private Animation fadeInAnimation;

    /**
     * This runs once, INTRO_DELAY (2000 ms) after onCreate, unless the intro is destroyed first. It
     * shows the language chooser on first use and otherwise goes straight to MainActivity.
     */
    private Runnable showLanguageOrExitRunnable = new Runnable() {
        @Override
        public void run() {
            if (langNeeded) {
                startAnimation();

            } else {
                finish();
                startActivity(new Intent(IntroActivity.this, MainActivity.class));

            }
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The container is made visible when the fade starts, so it appears together with the
            // animation rather than before it.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplicationContext();
        setContentView(R.layout.activity_intro);
        // TextUtils.isEmpty is true for both null and "", so either counts as having no stored
        // language.
        langNeeded = TextUtils.isEmpty(app.getSettings().getLanguage());
        if (!langNeeded) {
            // Writes the stored language back through setLanguage, so whatever that setter does
            // runs on every start.
            app.getSettings().setLanguage(app.getSettings().getLanguage());
        }
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(animationListener);
        RelativeLayout rlLangLV = findViewById(R.id.rlLangLV);
        RelativeLayout rlLangRu = findViewById(R.id.rlLangRu);
        RelativeLayout rlLangEN = findViewById(R.id.rlLangEN);
        rlLangLV.setOnClickListener(this);
        rlLangRu.setOnClickListener(this);
        rlLangEN.setOnClickListener(this);
        langContainer = findViewById(R.id.llLangContainer);
        // The countdown starts only after the views and listeners are set, so the runnable can
        // rely on langContainer and fadeInAnimation.
        handler.postDelayed(showLanguageOrExitRunnable, INTRO_DELAY);
    }

    private void updateStationsInfo() {
        StringRequest stationsRequest = new StringRequest(Request.Method.GET, RLinks.getStations(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DataParser.parseStations(response, app.getDatabase());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Fall back to the bundled stations when none are stored yet
                        RealmResults<Station> stations = app.getDatabase().where(Station.class).findAll();
                        if (stations.size() < 1) {
                            DataParser.parseStations(loadJSONFromAsset("stations.json"), app.getDatabase());
                        }
                    }
                }
        );
        // Volley delivers the listener calls on the main thread once the request completes, which
        // may be after this activity has finished.
        app.getQueue().add(stationsRequest);

    }

    public String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            InputStream is = getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read, and the result is
            // taken as the whole asset, decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // On failure the caller receives null instead of the JSON text.
            return null;
        }
        return json;
    }

    private void updateZonesInfo() {
        StringRequest zonesRequest = new StringRequest(Request.Method.GET, RLinks.getZones(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Zones", response);
                        DataParser.parseZones(response, app.getDatabase());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The appended space makes a null message log as "null " rather than
                        // passing null to Log.d.
                        Log.d("Zones", error.getMessage()+" ");
                        RealmResults<Zone> zones = app.getDatabase().where(Zone.class).findAll();
                        if (zones.size() < 1) {
                            DataParser.parseZones(loadJSONFromAsset("zones.json"), app.getDatabase());
                        }
                    }
                }
        );
        app.getQueue().add(zonesRequest);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with startActivityTransitionTimer in onPause, so the timer runs only
        // while this screen is paused.
        app.stopActivityTransitionTimer();
        // Both refreshes run on every resume, so returning to the intro fetches both lists again.
        updateStationsInfo();
        updateZonesInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.startActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed runnable would otherwise still open MainActivity after the user has left.
        handler.removeCallbacks(showLanguageOrExitRunnable);
    }

    private void startAnimation() {
        // Starting the fade triggers onAnimationStart, which makes langContainer visible.
        langContainer.startAnimation(fadeInAnimation);

    }


    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // The three branches differ only in the code they use: "lv", "en" or "ru". A view with any
        // other id does nothing.
        switch (v.getId()) {
            case R.id.rlLangLV:
                data.putExtra(LANGUAGE, "lv");
                // The result is set before finish, so a caller that started this activity for a
                // result receives the chosen code under LANGUAGE.
                setResult(Activity.RESULT_OK, data);
                app.getSettings().setLanguage("lv");
                finish();
                startActivity(new Intent(IntroActivity.this, MainActivity.class));

                break;
            case R.id.rlLangEN:
                data.putExtra(LANGUAGE, "en");
                setResult(Activity.RESULT_OK, data);
                app.getSettings().setLanguage("en");
                finish();
                startActivity(new Intent(IntroActivity.this, MainActivity.class));

                break;
            case R.id.rlLangRu:
                data.putExtra(LANGUAGE, "ru");
                setResult(Activity.RESULT_OK, data);
                app.getSettings().setLanguage("ru");
                finish();
                startActivity(new Intent(IntroActivity.this, MainActivity.class));

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While langNeeded is true, back is consumed and a toast is shown instead, so the chooser
        // can't be left without picking a language.
        if (!langNeeded) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "Please choose your LANGUAGE", Toast.LENGTH_SHORT).show();
        }

    }
}
