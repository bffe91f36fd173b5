// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The live result of a query. size and get run the query on the current data, so a change made
 * between two reads shows at once (removing item i shifts the next one to i). An iterator walks a
 * snapshot taken when it is created.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<RealmQuery.Condition> conditions;
    private final Field sortField;
    private final Sort sortOrder;

    RealmResults(RealmStore store, Class<E> clazz, List<RealmQuery.Condition> conditions, Field sortField,
                 Sort sortOrder) {
        this.store = store;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    /**
     * Deletes every object in the results. Needs a write transaction. Returns false when there
     * was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        List<E> objects = current();
        for (E object : objects) {
            store.delete(object);
        }
        return !objects.isEmpty();
    }

    private List<E> current() {
        return store.select(clazz, conditions, sortField, sortOrder);
    }
}
