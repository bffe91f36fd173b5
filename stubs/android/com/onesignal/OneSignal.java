/*
 * Stand-in for the OneSignal push SDK (its 3.x builds rest on the old support library and are not
 * served here). It keeps this install's player id and push token in preferences and hands them to
 * idsAvailable on the main thread; no push messages are received.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OneSignal {
    private static final String PREFS = "onesignal";
    private static Context appContext;

    public enum OSInFocusDisplayOption { Notification }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void setLocationShared(boolean enable) {
    }

    /**
     * Calls back with the player id and push token of this install, both made once and kept.
     */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("player_id", null) == null) {
            prefs.edit().putString("player_id", UUID.randomUUID().toString())
                    .putString("push_token", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        final String playerId = prefs.getString("player_id", null);
        final String pushToken = prefs.getString("push_token", null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(playerId, pushToken);
            }
        });
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext();
        }
    }
}
