// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory data of one database file: per model class, its objects by primary key, plus
 * the schema version and the schema that migrations record.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final Realm realm = new Realm(this);
    final DynamicRealm dynamicRealm = new DynamicRealm(this);
    final RealmSchema schema = new RealmSchema();
    long version;
    /**
     * The configuration the store was last opened with.
     */
    RealmConfiguration configuration;

    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    /**
     * The tables as they were at beginTransaction, or null outside a transaction.
     */
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> savedTables;
    /**
     * The field values of every stored object at beginTransaction.
     */
    private Map<RealmObject, Object[]> savedValues;

    private RealmStore(long version) {
        this.version = version;
    }

    /**
     * The store at the configuration's path. A new store starts at the configured version, as
     * Realm runs no migration on a new file. When migrate is set and the configured version is
     * higher than the stored one, the configured migration runs once from the stored version.
     */
    static synchronized RealmStore open(RealmConfiguration configuration, boolean migrate) {
        RealmStore store = STORES.get(configuration.getPath());
        if (store == null) {
            store = new RealmStore(configuration.getSchemaVersion());
            STORES.put(configuration.getPath(), store);
        } else if (migrate && configuration.getSchemaVersion() > store.version) {
            if (configuration.getMigration() != null) {
                configuration.getMigration().migrate(store.dynamicRealm, store.version,
                        configuration.getSchemaVersion());
            }
            store.version = configuration.getSchemaVersion();
        }
        store.configuration = configuration;
        return store;
    }

    static synchronized boolean delete(RealmConfiguration configuration) {
        return STORES.remove(configuration.getPath()) != null;
    }

    void beginTransaction() {
        if (savedTables != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
            savedTables.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            for (RealmObject object : entry.getValue().values()) {
                List<Field> fields = fields(object.getClass());
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = read(fields.get(i), object);
                }
                savedValues.put(object, values);
            }
        }
    }

    void commitTransaction() {
        if (savedTables == null) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        savedTables = null;
        savedValues = null;
    }

    /**
     * Puts back the tables and field values saved at beginTransaction. Objects added since then
     * become invalid; objects deleted since then are valid again.
     */
    void cancelTransaction() {
        if (savedTables == null) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject object : table.values()) {
                if (!savedValues.containsKey(object)) {
                    object.deleted = true;
                }
            }
        }
        for (Map.Entry<RealmObject, Object[]> entry : savedValues.entrySet()) {
            RealmObject object = entry.getKey();
            List<Field> fields = fields(object.getClass());
            for (int i = 0; i < fields.size(); i++) {
                write(fields.get(i), object, entry.getValue()[i]);
            }
            object.deleted = false;
        }
        tables = savedTables;
        savedTables = null;
        savedValues = null;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object.store == this) {
            return object;
        }
        Class<?> clazz = object.getClass();
        Field primaryKey = primaryKey(clazz);
        if (primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        LinkedHashMap<Object, RealmObject> table = table(clazz);
        Object id = read(primaryKey, object);
        RealmObject managed = table.get(id);
        if (managed == null) {
            managed = newInstance(clazz);
            managed.store = this;
            table.put(id, managed);
        }
        for (Field field : fields(clazz)) {
            write(field, managed, read(field, object));
        }
        return (E) managed;
    }

    void delete(RealmObject object) {
        checkInTransaction();
        if (object.deleted) {
            throw new IllegalStateException("Object is no longer managed by Realm. Has it been deleted?");
        }
        Iterator<RealmObject> iterator = table(object.getClass()).values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == object) {
                iterator.remove();
            }
        }
        object.deleted = true;
    }

    /**
     * The stored objects of the class that meet every condition, in storing order or sorted by
     * sortField.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> select(Class<E> clazz, List<RealmQuery.Condition> conditions,
                                           final Field sortField, Sort sortOrder) {
        List<E> matches = new ArrayList<>();
        for (RealmObject object : table(clazz).values()) {
            boolean match = true;
            for (RealmQuery.Condition condition : conditions) {
                if (!condition.matches(object)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                matches.add((E) object);
            }
        }
        if (sortField != null) {
            Comparator<E> comparator = new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    return compareValues(read(sortField, a), read(sortField, b));
                }
            };
            Collections.sort(matches, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        }
        return matches;
    }

    private void checkInTransaction() {
        if (savedTables == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /**
     * The stored fields of a model class: its own and its superclasses' up to RealmObject,
     * private ones included, static and transient ones left out (as Realm does).
     */
    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    /**
     * A stored field by name; as in Realm, an unknown name is rejected.
     */
    static Field field(Class<?> clazz, String fieldName) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /**
     * What a field's values compare with in a query: String, Long for every integer type,
     * Boolean; null for other types.
     */
    static Class<?> kindOf(Class<?> type) {
        if (type == String.class) {
            return String.class;
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
            return Long.class;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.class;
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an object of " + clazz, e);
        }
    }

    /**
     * Ascending order of two field values; null comes first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            return compareStrings((String) a, (String) b);
        }
        return ((Comparable) a).compareTo(b);
    }

    /**
     * Realm orders strings one character at a time by its own table for the Latin code points
     * (0 to 591): an accented letter follows its base letter and lower case comes before upper
     * case (a, A, ā, Ā, b, ...). Other characters follow, by code point.
     */
    private static int compareStrings(String a, String b) {
        int length = Math.min(a.length(), b.length());
        for (int i = 0; i < length; i++) {
            int diff = Long.compare(rank(a.charAt(i)), rank(b.charAt(i)));
            if (diff != 0) {
                return diff;
            }
        }
        return Integer.compare(a.length(), b.length());
    }

    private static long rank(char c) {
        if (c > 591) {
            return (1L << 32) + c;
        }
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        char base = decomposed.charAt(0);
        char lowerBase = Character.toLowerCase(base);
        long accented = decomposed.length() > 1 ? 1 : 0;
        long upper = base != lowerBase ? 1 : 0;
        return ((lowerBase * 2L + accented) * 2L + upper) * 1024L + c;
    }
}
