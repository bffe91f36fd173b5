package lv.welsalix.pasazieruvilciens.util;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

    /**
     * Lower case with diacritics removed, for search: "Rīga" and "Ķemeri" give "riga" and
     * "kemeri".
     */
    public static String normalize(String text) {
        String decomposed = Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "");
    }

    public static boolean containsIgnoreCase(String text, String search) {
        return text.toLowerCase().contains(search.toLowerCase());
    }

    /**
     * Epoch seconds as "HH:mm" in the default time zone.
     */
    public static String formatTimeStamp(long epochSeconds) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(epochSeconds * 1000));
    }

    /**
     * A travel time in seconds as "1 h 05 min", or "45 min" under an hour.
     */
    public static String formatTimeDiff(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d h %02d min", hours, minutes);
        }
        return String.format(Locale.US, "%d min", minutes);
    }

    /**
     * The date shown to the user, "dd.MM.yyyy".
     */
    public static String formatDateUser(Calendar calendar) {
        return format("dd.MM.yyyy", calendar);
    }

    /**
     * The date the API takes, "yyyy-MM-dd".
     */
    public static String formatDate(Calendar calendar) {
        return format("yyyy-MM-dd", calendar);
    }

    private static String format(String pattern, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
