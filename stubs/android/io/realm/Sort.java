// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

/**
 * Order of a sorted query.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
