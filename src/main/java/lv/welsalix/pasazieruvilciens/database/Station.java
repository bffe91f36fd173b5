/*
 * Realm model for one station, keyed by its integer id, holding names, zone, coordinates and a few
 * extra values as plain fields with getters and setters and no logic of its own. The Migration
 * class has no step for this table.
 */
package lv.welsalix.pasazieruvilciens.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents stored "Station" in local database
 */
public class Station extends RealmObject {

    /**
     * Primary key, so two stations cannot share an id in the same table.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String zoneId;
    private String zoneName;
    private String nameNormalized;
    /**
     * Held as one String rather than a list of references; nothing here parses it.
     */
    private String linkedStations;
    private double latitude;
    private double longitude;
    private int circleId;
    /**
     * A plain stored flag that nothing in this class filters on. The setter is named setIsDeleted
     * while the getter is isDeleted.
     */
    private boolean isDeleted;

    public Station() {
    }

    public String getLinkedStations() {
        return linkedStations;
    }

    public void setLinkedStations(String linkedStations) {
        this.linkedStations = linkedStations;
    }

    public String getNameNormalized() {
        return nameNormalized;
    }

    public void setNameNormalized(String nameNormalized) {
        this.nameNormalized = nameNormalized;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCircleId() {
        return circleId;
    }

    public void setCircleId(int circleId) {
        this.circleId = circleId;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
