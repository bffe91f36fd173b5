/*
 * Upgrades the stored database schema one version at a time, running a numbered step for each
 * version after oldVersion up to newVersion. Steps 1 and 3 create the Purchase, Ticket and
 * SubscriptionTicket tables, step 2 clears the required flag on the FavouriteRoute and
 * SubscribedTrain keys, and step 4 adds one boolean column to SubscriptionTicket. The steps must
 * run in ascending order because step 4 edits a table that step 3 creates.
 */
package lv.welsalix.pasazieruvilciens.database;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

/**
 * This class is performing migration of local database in case
 * if version of database has been changed since latest invocation.
 */
public class Migration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        RealmObjectSchema objectSchema;

        // Counting from 1 and skipping steps at or below oldVersion means a database at version 2
        // opened with newVersion 4 runs steps 3 and 4 only; a version with no matching case, such
        // as 5, changes nothing.
        for (long i = 1; i <= newVersion; i++) {
            if (i > oldVersion) {

                switch ((int) i) {
                    case 1:
                        // The table name comes from the class's simple name, so these fields must
                        // keep matching the Purchase model; each setNullable(..., false) on a
                        // String matches a @Required field there, and id is both primary key and
                        // required.
                        schema.create(Purchase.class.getSimpleName())
                                .addField("id", long.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                                .addField("guid", String.class).setNullable("guid", false)
                                .addField("ticketFileUrl", String.class).setNullable("ticketFileUrl", false)
                                .addField("purchaseDateTime", String.class).setNullable("purchaseDateTime", false)
                                .addField("purchaseDateTimeCAL", long.class)
                                .addField("unread", boolean.class)
                                .addField("fullPrice", float.class);
                        // Ticket is named by a literal string; its strings are made non-null the
                        // same way, while the int and float columns are primitives and cannot hold
                        // null.
                        schema.create("Ticket")
                                .addField("id", long.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                                .addField("purchaseGuid", String.class).setNullable("purchaseGuid", false)
                                .addField("departureStationId", int.class)
                                .addField("arrivalStationId", int.class)
                                .addField("departureStationName", String.class).setNullable("departureStationName", false)
                                .addField("arrivalStationName", String.class).setNullable("arrivalStationName", false)
                                .addField("departureTime", String.class).setNullable("departureTime", false)
                                .addField("arrivalTime", String.class).setNullable("arrivalTime", false)
                                .addField("departureDate", String.class).setNullable("departureDate", false)
                                .addField("arrivalDate", String.class).setNullable("arrivalDate", false)
                                .addField("ticketType", String.class).setNullable("ticketType", false)
                                .addField("price", float.class);
                        break;
                    case 2:
                        // Each table is changed only if it exists; a null from schema.get leaves
                        // that class alone. Clearing the required flag on a String key lets that
                        // column hold null.
                        objectSchema = schema.get(FavouriteRoute.class.getSimpleName());
                        if (objectSchema != null) {
                            objectSchema.setRequired("id", false);
                        }
                        objectSchema = schema.get(SubscribedTrain.class.getSimpleName());
                        if (objectSchema != null) {
                            objectSchema.setRequired("trainId", false);
                        }
                        break;
                    case 3:
                        // Keyed by ticketId; routeLineId and routeLineId2 become nullable
                        // integers, while routeLine2, routeValid2 and the requisite strings are
                        // added without REQUIRED and so may be null.
                        objectSchema = schema.create("SubscriptionTicket");
                        objectSchema
                                .addField("ticketId", long.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                                .addField("purchaseGuid", String.class, FieldAttribute.REQUIRED)
                                .addField("codeType", int.class)
                                .addField("ticketDurationType", int.class)
                                .addField("ticketIsBoundableToCurrentRequester", boolean.class)
                                .addField("ticketIsBoundToCurrentRequester", boolean.class)
                                .addField("routeLineId", int.class).setNullable("routeLineId", true)
                                .addField("routeLine", String.class, FieldAttribute.REQUIRED)
                                .addField("routeValid", String.class, FieldAttribute.REQUIRED)
                                .addField("routeLineId2", int.class).setNullable("routeLineId2", true)
                                .addField("routeLine2", String.class)
                                .addField("routeValid2", String.class)
                                .addField("typeId", int.class)
                                .addField("type", String.class, FieldAttribute.REQUIRED)
                                .addField("price", String.class, FieldAttribute.REQUIRED)
                                .addField("dateFrom", String.class, FieldAttribute.REQUIRED)
                                .addField("dateTo", String.class, FieldAttribute.REQUIRED)
                                .addField("dateToAsSeconds", long.class)
                                .addField("departureStationId", int.class)
                                .addField("arrivalStationId", int.class)
                                .addField("transferStationId", int.class, FieldAttribute.REQUIRED)
                                .addField("zoneTariffId", long.class, FieldAttribute.REQUIRED)
                                .addField("requisiteName", String.class)
                                .addField("requisiteCode", String.class)
                                .addField("requisiteAddress", String.class)
                                .addField("unread", boolean.class);
                        break;
                    case 4:
                        // The null check means a schema without SubscriptionTicket skips the new
                        // column instead of failing.
                        objectSchema = schema.get("SubscriptionTicket");
                        if (objectSchema != null) {
                            objectSchema.addField("ticketIsNotBoundToAnyClient", boolean.class);
                        }
                        break;
                }
            }
        }
    }

}
