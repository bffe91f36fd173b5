/*
 * Stores one train identifier per row, keyed by trainId, whose required flag Migration step 2
 * clears so it may be null.
 */
package lv.welsalix.pasazieruvilciens.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents a subscribed train stored in local database
 */
public class SubscribedTrain extends RealmObject {

    @PrimaryKey
    private String trainId;

    public SubscribedTrain() {
    }

    public String getTrainId() {
        return trainId;
    }

    public void setTrainId(String trainId) {
        this.trainId = trainId;
    }
}
