/*
 * Small static helpers for Android UI work: briefly blocking touches on an activity window,
 * reading the screen width, trimming one leading zero from a phone string and a short vibration.
 * Also holds an app name constant and a Runnable that carries an arbitrary data object; its own
 * run does nothing, so subclasses supply the work. log discards its arguments.
 */
package lv.welsalix.pasazieruvilciens.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Display;
import android.view.WindowManager;

public class GeneralUtils {

    public static final String APP_NAME = "Vilciens";

    public static class RunnableWithData implements Runnable{
        public Object data;
        @Override
        public void run() {

        }
    }

    public static void log(String tag, Object msg) {
    }

    /**<p><i>UI thread</i></p>
     * Slēdz aktivitātes mijiedarbību uz laiku. Derīgs, lai izvairītos no vairākām reagēšanām uz
     * nospiedumiem, mijiedarbojoties ar vienu un to pašu interfeisa elementu.
     *
     * @param activity   Aktivitāte, kurā notiks reagēšanas bloķēšana.
     */
    public static void temporaryDisableWindowInteractivity(final Activity activity) {
        // Touches are blocked for 1000 ms; the Handler binds to the calling thread's Looper, so
        // the call must come from a Looper thread for the flag to be cleared.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }, 1000);
    }

    /**
     * Returns null when the window service is unavailable, otherwise the default display's width
     * in pixels.
     */
    public static Integer getScreenWidth(Context context) {
        Integer width = null;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        return width;
    }

    public static String removeLeadingZero(String phone) {

        final char zero = '0';

        String res = phone;

        // Removes at most one zero, so "007" becomes "07"; the string must be non-empty, as
        // charAt(0) throws on an empty one.
        if(res.charAt(0) == zero){
            res = res.substring(1);
        }

        return res;
    }

    /**
     * Vibrates for 25 ms, using VibrationEffect from API 26 on and the older duration overload
     * below it; does nothing when no vibrator service exists.
     */
    public static void shakeItBaby(Context context){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(25);
            }
        }
    }
}
