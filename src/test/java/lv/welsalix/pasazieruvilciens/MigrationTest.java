/*
 * Checks that Migration upgrades the database. The test creates the file empty at schema version
 * 0, then reopens it at version 4 through Realm's default instance. Realm runs the Migration when
 * an existing file has an older version, so the asserted primary keys, nullability and fields of
 * Purchase, Ticket and SubscriptionTicket show every step from 0 ran.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import lv.welsalix.pasazieruvilciens.database.Migration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database runs Migration when the schema version rises to the app's 4. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * No name is set, so both versions open the same default database file.
     */
    private RealmConfiguration version(long version) {
        return new RealmConfiguration.Builder().schemaVersion(version).migration(new Migration()).build();
    }

    private RealmSchema openAtFour() {
        Realm.setDefaultConfiguration(version(4));
        return Realm.getDefaultInstance().getSchema();
    }

    @Test
    public void fromZeroEveryStepRuns() {
        // Deleting first means the test starts with no file, whatever an earlier test left behind.
        Realm.deleteRealm(version(4));
        // A DynamicRealm at version 0 creates the file at that version without any model classes.
        DynamicRealm.getInstance(version(0));
        RealmSchema schema = openAtFour();

        RealmObjectSchema purchase = schema.get("Purchase");
        assertEquals("id", purchase.getPrimaryKey());
        assertFalse(purchase.isNullable("guid"));
        assertEquals("id", schema.get("Ticket").getPrimaryKey());
        assertFalse(schema.get("Ticket").isNullable("purchaseGuid"));
        RealmObjectSchema subscription = schema.get("SubscriptionTicket");
        assertEquals("ticketId", subscription.getPrimaryKey());
        assertTrue(subscription.isNullable("routeLineId"));
        assertTrue(subscription.hasField("ticketIsNotBoundToAnyClient"));
    }
}
