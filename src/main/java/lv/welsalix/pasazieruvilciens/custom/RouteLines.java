package lv.welsalix.pasazieruvilciens.custom;

/**
 * Colours of the passenger train lines, by the route line id a subscription ticket carries. The
 * colours are six hex digits without '#'.
 */
public class RouteLines {

    /**
     * Used for a null or unknown id.
     */
    private static final String DEFAULT_COLOR = "C3141D";

    public static String getRouteLineHexColorById(Integer routeLineId) {
        if (routeLineId == null) {
            return DEFAULT_COLOR;
        }

        switch (routeLineId) {
            case 1: // Rīga – Jūrmala – Tukums
                return "0096D6";
            case 2: // Rīga – Jelgava
                return "F39200";
            case 3: // Rīga – Aizkraukle
                return "8E3D97";
            case 4: // Rīga – Skulte
                return "00A650";
            case 5: // Rīga – Sigulda – Valmiera
                return "D6006F";
            case 6: // Rīga – Krustpils – Daugavpils
                return "6D6E71";
            case 7: // Rīga – Rēzekne – Zilupe
                return "8B5A2B";
            default:
                return DEFAULT_COLOR;
        }
    }
}
