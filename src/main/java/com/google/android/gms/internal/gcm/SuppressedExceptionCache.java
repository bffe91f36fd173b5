package com.google.android.gms.internal.gcm;

import j$.util.concurrent.ConcurrentHashMap;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;

final class SuppressedExceptionCache {
    SuppressedExceptionCache() {
    }

    private final ConcurrentHashMap<zzi, List<Throwable>> suppressedByThrowable = new ConcurrentHashMap(16, 0.75f, 10);

    private final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue();

    public final List<Throwable> getSuppressedExceptions(Throwable throwable, boolean flag) {
        zzi lookupKey;
        // Drop entries whose throwables have already been garbage collected
        while (true) {
            Reference reference = this.referenceQueue.poll();
            if (reference == null) {
                break;
            }
            this.suppressedByThrowable.remove(reference);
        }
        lookupKey = new zzi(throwable, null);
        List list = (List) this.suppressedByThrowable.get(lookupKey);
        // With flag false an absent list is not created: null is returned.
        if (list != null || !flag) {
            return list;
        }
        // A Vector is synchronized, so callers can add to the returned list without extra locking.
        Vector vector = new Vector(2);
        zzi weakKey = new zzi(throwable, referenceQueue);
        // putIfAbsent keeps the list another thread stored first, so racing callers for one
        // throwable share a single list.
        List list2 = (List) this.suppressedByThrowable.putIfAbsent(weakKey, vector);
        return list2 == null ? vector : list2;
    }
}
