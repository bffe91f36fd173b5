package lv.welsalix.pasazieruvilciens.util;

import android.graphics.Color;

public class VisUtil {

    /**
     * "#rrggbb" as an opaque colour int. Anything that is not a colour throws
     * IllegalArgumentException.
     */
    public static int hex2Rgb(String hex) {
        return Color.parseColor(hex);
    }
}
