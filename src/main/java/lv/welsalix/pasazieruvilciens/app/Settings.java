/*
 * Wraps a private SharedPreferences file with typed getters and setters for the push token, user
 * id, client app id, last known location, language and a preselected ticket tab. Every setter
 * writes with commit, which saves synchronously before returning. setLanguage also changes the
 * process default locale, the stored context's resource locale and the process default time zone.
 */
package lv.welsalix.pasazieruvilciens.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class Settings {

    public static final String PUSH_TOKEN = "push_token";
    public static final String USER_ID = "user_id";
    public static final String LOC_UPDATETIME = "updatetime";
    public static final String LOC_LONGITUDE = "longitude";
    public static final String LOC_LATITUDE = "latitude";
    public static final String LANGUAGE = "language";
    public static final String CLIENT_APP_ID = "client_app_id";
    public static final String PREOPEN_SUBSCRIPTION_TICKET_TAB = "preopen_subscription_ticket_tab";

    private SharedPreferences prefs;
    private String PREFS = "Vilciens v2";

    private Context ctx;

    /**
     * The context is kept for setLanguage; App passes its application context.
     */
    public Settings(Context context) {
        ctx = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences holds registered listeners weakly, so the caller must keep its own
     * reference for callbacks to keep arriving.
     */
    public void setOnSharedPrefsChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Null means no id has been stored yet, which App treats as the cue to generate one.
     */
    public String getClientAppId() {
        return prefs.getString(CLIENT_APP_ID, null);
    }

    public void setClientAppId(String clientAppId) {
        prefs.edit().putString(CLIENT_APP_ID, clientAppId).commit();
    }

    public String getPreopenSubscriptionTicketTab() {
        return prefs.getString(PREOPEN_SUBSCRIPTION_TICKET_TAB, null);
    }

    public void setPreopenSubscriptionTicketTab(String tab) {
        prefs.edit().putString(PREOPEN_SUBSCRIPTION_TICKET_TAB, tab).commit();
    }

    /**
     * A missing value comes back as an empty string here and in getLanguage, but as null from the
     * other string getters.
     */
    public String getPushToken() {
        return prefs.getString(PUSH_TOKEN, "");
    }

    public void setPushToken(String token) {
        prefs.edit().putString(PUSH_TOKEN, token).commit();
    }

    public String getUserId() {
        return prefs.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        prefs.edit().putString(USER_ID, userId).commit();
    }

    public long getLocationUpdateTime() {
        return prefs.getLong(LOC_UPDATETIME, 0);
    }

    public void setLocationUpdateTime(long updateTime) {
        prefs.edit().putLong(LOC_UPDATETIME, updateTime).commit();
    }

    public double getLongitude() {
        // SharedPreferences has no double type, so coordinates are kept as their 64-bit pattern in
        // a long; a missing key decodes to 0.0.
        return Double.longBitsToDouble(prefs.getLong(LOC_LONGITUDE, Double.doubleToLongBits(0.0)));
    }

    public void setLongitude(double longitude) {
        // Raw bits round-trip exactly through longBitsToDouble, so a stored 24.1 reads back as the
        // same 24.1.
        prefs.edit().putLong(LOC_LONGITUDE, Double.doubleToRawLongBits(longitude)).commit();
    }

    public double getLatitude() {
        return Double.longBitsToDouble(prefs.getLong(LOC_LATITUDE, Double.doubleToLongBits(0.0)));
    }

    public void setLatitude(double latitude) {
        prefs.edit().putLong(LOC_LATITUDE, Double.doubleToRawLongBits(latitude)).commit();
    }

    public String getLanguage() {
        return prefs.getString(LANGUAGE, "");
    }

    public void setLanguage(String language) {
        prefs.edit().putString(LANGUAGE, language).commit();

        // The language string is used as the locale's language code, and the new locale becomes
        // the default for the whole process.
        Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Only the locale is set in this Configuration, and it is applied to the stored context's
        // resources so later string lookups there use the new language.
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());

        // Replaces the process-wide default time zone on every call. The zone is UTC+2, plus 1 h
        // from the last Sunday of March to the last Sunday of October, switching at 01:00 UTC.
        TimeZone zone = new SimpleTimeZone(2 * 60 * 60 * 1000 /*GMT +2 h*/ ,
                "Europe/Riga",
                Calendar.MARCH,
                -1,
                Calendar.SUNDAY,
                1 * 60 * 60 * 1000,
                SimpleTimeZone.UTC_TIME,
                Calendar.OCTOBER ,
                -1,
                Calendar.SUNDAY,
                1 * 60 * 60 * 1000 ,
                SimpleTimeZone.UTC_TIME,
                1 * 60 * 60 * 1000);
        // From here on every Calendar and date format in the process that uses the default zone
        // follows this rule.
        TimeZone.setDefault(zone);
    }
}
