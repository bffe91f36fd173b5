package com.google.android.gms.internal.gcm;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak map key for a throwable. Two keys are equal when they hold the same throwable, compared by
 * identity, so a fresh lookup key finds the stored one. The hash is taken at construction, so a
 * cleared key keeps it and can still be removed from the map.
 */
final class WeakThrowableKey extends WeakReference<Throwable> {

    private final int hashCode;

    public WeakThrowableKey(Throwable throwable, ReferenceQueue<Throwable> referenceQueue) {
        super(throwable, referenceQueue);
        this.hashCode = System.identityHashCode(throwable);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * A key always equals itself, even once cleared; otherwise only a key of the same still
     * reachable throwable.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        WeakThrowableKey other = (WeakThrowableKey) obj;
        Throwable referent = get();
        return hashCode == other.hashCode && referent != null && referent == other.get();
    }
}
