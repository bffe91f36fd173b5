// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

/**
 * Brings a stored database from oldVersion up to newVersion. Called once when a configuration
 * with a higher schema version opens an existing store.
 */
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
