/*
 * Sets up process-wide services when the app starts: OneSignal push notifications, a Settings
 * store, a Volley request queue and a default Realm configuration at schema version 4 with
 * Migration, then creates a client app id once if none is stored. It also tracks whether the app
 * went to the background: a stop within 2000 ms of a start cancels the pending task, otherwise the
 * task marks the app as backgrounded and cleans the cache.
 */
package lv.welsalix.pasazieruvilciens.app;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import lv.welsalix.pasazieruvilciens.custom.AztecDataEncoding;
import lv.welsalix.pasazieruvilciens.database.Migration;
import lv.welsalix.pasazieruvilciens.util.CacheUtil;

public class App extends MultiDexApplication {
    private RequestQueue queue;
    private Settings settings;
    private Realm realm;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Starts true and is written from the Timer's own thread, hence volatile so other threads see
     * the change.
     */
    public volatile boolean wasInBackground = true;

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.startInit(this)
                .disableGmsMissingPrompt(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();
        OneSignal.setLocationShared(false);

        settings = new Settings(getApplicationContext());
        queue = Volley.newRequestQueue(getApplicationContext());

        VolleyLog.DEBUG = true;

        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(4)
                .migration(new Migration())
                .build();
        // Must come before getDefaultInstance, which opens the database with this configuration
        // and runs Migration when the stored schema is older.
        Realm.setDefaultConfiguration(config);
        // Opened on the thread running onCreate, and Realm instances are confined to their thread,
        // so getDatabase callers must use it on that thread.
        realm = Realm.getDefaultInstance();

        // True only while the preferences hold no id, so the generated id is reused on every later
        // launch.
        if (settings.getClientAppId() == null) {
            String clientAppId = AztecDataEncoding.compressGuid(UUID.randomUUID());
            settings.setClientAppId(clientAppId);
        }
    }

    public Realm getDatabase() {
        return realm;
    }

    public Settings getSettings() {
        return settings;
    }

    public RequestQueue getQueue() {
        return queue;
    }

    public void startActivityTransitionTimer() {
        Log.d("AppState", "timerStarted");
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                Log.d("AppState", "wentInBackground");
                wasInBackground = true;
                CacheUtil.clean(App.this);
            }
        };
        // Fires once after MAX_ACTIVITY_TRANSITION_TIME_MS unless stopActivityTransitionTimer
        // cancels it first.
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        Log.d("AppState", "timerStopped");
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        wasInBackground = false;
    }
}
