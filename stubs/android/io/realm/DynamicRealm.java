// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

/**
 * The schema-level view of a store that a RealmMigration receives.
 */
public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    /**
     * Opens the store of the configuration without migrating it, as Realm's DynamicRealm does; a
     * new store starts at the configured schema version.
     */
    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return RealmStore.open(configuration, false).dynamicRealm;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
