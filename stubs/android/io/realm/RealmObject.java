// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

/**
 * Base of the stored model classes. An object built with new is unmanaged; the copy that
 * Realm.copyToRealmOrUpdate returns is managed and is the one the store holds.
 */
public abstract class RealmObject {

    /**
     * The store holding this object, or null while it is unmanaged.
     */
    RealmStore store;
    /**
     * Set once the object is removed from its store.
     */
    boolean deleted;

    /**
     * Removes this object from its store. Needs a write transaction; an unmanaged object cannot
     * be removed and a removed one cannot be removed again.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(this);
    }
}
