// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

/**
 * Extra properties of a field added with RealmObjectSchema.addField.
 */
public enum FieldAttribute {
    /**
     * The field identifies the object.
     */
    PRIMARY_KEY,
    /**
     * The field cannot hold null.
     */
    REQUIRED
}
