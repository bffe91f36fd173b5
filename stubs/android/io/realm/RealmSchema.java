// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The classes a store holds, by name. The stand-in does not derive them from the model classes:
 * a new store's schema is empty and holds what migrations (or DynamicRealm) create in it.
 */
public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema() {
    }

    /**
     * The schema of a class, or null when the class is not in the schema.
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /**
     * Adds a class with no fields. As in Realm, a class that already exists cannot be created
     * again.
     */
    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema objectSchema = new RealmObjectSchema(className);
        classes.put(className, objectSchema);
        return objectSchema;
    }
}
