// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

import android.content.Context;

import java.io.File;

/**
 * An in-memory database. There is one store per configuration path and one Realm instance per
 * store, shared by every caller (the app uses the default Realm from the main thread only).
 */
public class Realm {

    private static File directory;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;

    Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Takes the directory for database files from the context and sets a default configuration
     * (schema version 0, no migration).
     */
    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File getDirectory() {
        return directory;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * The Realm of the default configuration's store. A new store starts at the configured
     * schema version; an existing store at a lower version is migrated first.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return RealmStore.open(configuration, true).realm;
    }

    /**
     * Drops the store of the configuration with all its data, schema and version; the next open
     * starts an empty one. A Realm got before keeps the dropped store. Returns false when there
     * was no store.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Starts a write transaction; it cannot be nested.
     */
    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        store.commitTransaction();
    }

    /**
     * Undoes every change made through this store since beginTransaction; objects added in the
     * transaction become invalid.
     */
    public void cancelTransaction() {
        store.cancelTransaction();
    }

    /**
     * Stores a managed copy of the object, or updates the stored object with the same primary key
     * and returns that. An object already managed by this store, even a deleted one, comes back
     * unchanged. Needs a write transaction.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copyToRealmOrUpdate(object);
    }

    /**
     * The configuration this Realm's store was last opened with.
     */
    public RealmConfiguration getConfiguration() {
        return store.configuration;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
