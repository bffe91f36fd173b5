// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

/**
 * Column types of a stored field, as RealmObjectSchema.getFieldType reports them.
 */
public enum RealmFieldType {
    /**
     * int, long and their boxed forms share one integer column type.
     */
    INTEGER,
    BOOLEAN,
    STRING,
    FLOAT
}
