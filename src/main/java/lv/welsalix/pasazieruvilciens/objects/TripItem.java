package lv.welsalix.pasazieruvilciens.objects;

/**
 * What the result list needs from every trip, direct or joined: its departure in epoch seconds
 * and whether it is the nearest upcoming one. Subclasses parcel these themselves.
 */
public abstract class TripItem {

    private long departure;
    private boolean isClosest;

    public long getDeparture() {
        return departure;
    }

    public void setDeparture(long departure) {
        this.departure = departure;
    }

    public boolean isClosest() {
        return isClosest;
    }

    public void setIsClosest(boolean isClosest) {
        this.isClosest = isClosest;
    }
}
