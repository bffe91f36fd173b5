/*
 * Keeps a list of suppressed throwables for each throwable in a concurrent map. Each lookup first
 * purges the entries that the reference queue reports, then either returns the stored list or
 * atomically creates one.
 */
package com.google.android.gms.internal.gcm;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

final class SuppressedExceptionCache {
    SuppressedExceptionCache() {
    }

    private final ConcurrentHashMap<WeakThrowableKey, List<Throwable>> suppressedByThrowable = new ConcurrentHashMap<>(16, 0.75f, 10);

    private final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<>();

    public final List<Throwable> getSuppressedExceptions(Throwable throwable, boolean createIfAbsent) {
        // Drop entries whose throwables have already been garbage collected
        Reference<? extends Throwable> reference;
        while ((reference = this.referenceQueue.poll()) != null) {
            this.suppressedByThrowable.remove(reference);
        }
        // A key without the queue is enough for the lookup. Only the key that is stored below is
        // tied to referenceQueue, which is what the purge loop above polls.
        WeakThrowableKey lookupKey = new WeakThrowableKey(throwable, null);
        List<Throwable> list = this.suppressedByThrowable.get(lookupKey);
        // With createIfAbsent false an absent list is not created: null is returned.
        if (list != null || !createIfAbsent) {
            return list;
        }
        Vector<Throwable> vector = new Vector<>(2);
        WeakThrowableKey weakKey = new WeakThrowableKey(throwable, referenceQueue);
        // putIfAbsent settles a race between threads. If another thread stored a list first, that
        // list is returned and the new Vector is dropped, so all callers share one list.
        List<Throwable> existing = this.suppressedByThrowable.putIfAbsent(weakKey, vector);
        return existing == null ? vector : existing;
    }
}
