/*
 * Holds one display row of a train route as plain mutable fields that are filled through setters
 * and read through getters, with no validation and no derived values. Unset fields keep Java's
 * defaults: null strings, false flags and a size of 0, which lies outside the 1–3 range listed on
 * the field.
 */
package lv.welsalix.pasazieruvilciens.objects;

/**
 * One row of a train's route as StationsTable draws it: a stop, or a zone change when type is
 * "zone" (its title is then the zone letter).
 */
public class Route {

    /**
     * Hex colour without '#'.
     */
    private String color;
    private boolean inRoute;
    /**
     * 1 big, 2 middle, 3 small station.
     */
    private int size;
    private String title;
    /**
     * Kept as ready text, not as epoch seconds like SimpleTripItem's times; nothing here converts
     * or checks it.
     */
    private String time;
    private String type;
    private boolean changeToBus;
    private boolean isBusStop;
    private boolean isNozone;
    private String busStopText;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isInRoute() {
        return inRoute;
    }

    public void setInRoute(boolean inRoute) {
        this.inRoute = inRoute;
    }

    public int getSize() {
        return size;
    }

    /**
     * There is no range check, so any int is stored as given, including values other than the
     * three listed on the field.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isChangeToBus() {
        return changeToBus;
    }

    public void setChangeToBus(boolean changeToBus) {
        this.changeToBus = changeToBus;
    }

    public boolean isBusStop() {
        return isBusStop;
    }

    public void setIsBusStop(boolean isBusStop) {
        this.isBusStop = isBusStop;
    }

    public boolean isNozone() {
        return isNozone;
    }

    public void setIsNozone(boolean isNozone) {
        this.isNozone = isNozone;
    }

    public void setBusStopText(String busStopText) {
        this.busStopText = busStopText;
    }
}
