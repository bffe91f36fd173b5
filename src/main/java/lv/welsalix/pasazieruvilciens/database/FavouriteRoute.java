/*
 * Realm model for one saved route between two stations, each end stored as an integer id plus a
 * name, keyed by a String id.
 */
package lv.welsalix.pasazieruvilciens.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents stored "Favourite route" in local database
 */
public class FavouriteRoute extends RealmObject {

    /**
     * Migration step 2 clears this key's required flag, so the column may hold null.
     */
    @PrimaryKey
    private String id;
    private int fromId;
    /**
     * Set separately from fromId; nothing here keeps the two in step.
     */
    private String fromName;
    private int toId;
    private String toName;

    public FavouriteRoute() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }
}
