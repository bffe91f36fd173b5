// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A query on one class: equality conditions joined with AND, and an optional sort.
 */
public class RealmQuery<E extends RealmObject> {

    /**
     * One equalTo condition. A null value matches a null field.
     */
    static class Condition {
        final Field field;
        final Object value;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Object object) {
            Object fieldValue = RealmStore.read(field, object);
            if (value == null || fieldValue == null) {
                return value == fieldValue;
            }
            if (value instanceof Number) {
                // int and long fields share one integer type, so 5 matches 5L.
                return ((Number) fieldValue).longValue() == ((Number) value).longValue();
            }
            return value.equals(fieldValue);
        }
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value, Long.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value, Long.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, value, Boolean.class);
    }

    /**
     * Sorts ascending by the field.
     */
    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = RealmStore.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Live results: each read runs the query again on the current data.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, new ArrayList<>(conditions), sortField, sortOrder);
    }

    /**
     * The first match in the query's order, or null when nothing matches.
     */
    public E findFirst() {
        List<E> matches = store.select(clazz, conditions, sortField, sortOrder);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * As in Realm, an unknown field or a value of another type than the field is rejected when the
     * condition is added.
     */
    private RealmQuery<E> addCondition(String fieldName, Object value, Class<?> kind) {
        Field field = RealmStore.field(clazz, fieldName);
        if (RealmStore.kindOf(field.getType()) != kind) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + field.getType().getSimpleName() + ", expected " + kind.getSimpleName() + ".");
        }
        conditions.add(new Condition(field, value));
        return this;
    }
}
