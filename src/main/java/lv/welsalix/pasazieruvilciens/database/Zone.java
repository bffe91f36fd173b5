package lv.welsalix.pasazieruvilciens.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents stored "Zone" in local database
 */
public class Zone extends RealmObject {

    /**
     * Int primary key, matched against a station's zoneId parsed as an int.
     */
    @PrimaryKey
    private int id;
    private String name;
    /**
     * Hex colour without the leading #, e.g. "c3141d".
     */
    private String color;
    /**
     * Deleted zones are stored with this flag, not removed.
     */
    private boolean deleted;
    /**
     * Set for a zone that is no real fare zone; its name and colour are then not shown.
     */
    private boolean isNozone;

    public Zone() {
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNozone() {
        return isNozone;
    }

    public void setIsNozone(boolean isNozone) {
        this.isNozone = isNozone;
    }
}
