/*
 * Checks that SuppressedExceptionCache gives back the same list for the same throwable and a
 * separate list for a distinct throwable with the same message. It then reads the cache's private
 * map by reflection to check that the unreachable throwable's entry is dropped after garbage
 * collection while the kept one survives.
 */
package com.google.android.gms.internal.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** One list per live throwable, and the entries of collected throwables dropped. */
public class SuppressedExceptionCacheTest {

    @Test
    public void oneListPerThrowableAndCollectedOnesDropped() throws Exception {
        SuppressedExceptionCache cache = new SuppressedExceptionCache();
        Throwable kept = new RuntimeException("kept");
        List<Throwable> list = cache.getSuppressedExceptions(kept, true);
        list.add(new IllegalStateException());
        assertSame(list, cache.getSuppressedExceptions(kept, true));
        // Throwable does not override equals, so the two throwables count as different keys even
        // though both carry the message "kept".
        assertNotSame(list, cache.getSuppressedExceptions(new RuntimeException("kept"), true));

        Field field = SuppressedExceptionCache.class.getDeclaredField("suppressedByThrowable");
        field.setAccessible(true);
        Map<?, ?> map = (Map<?, ?>) field.get(cache);
        // System.gc is only a hint, so collection is retried up to 50 times with 20 ms pauses and
        // a lookup between tries. The loop stops as soon as only the kept entry is left.
        for (int i = 0; i < 50 && map.size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
            cache.getSuppressedExceptions(kept, true);
        }
        assertEquals(1, map.size());
        // The kept throwable's list still holds the one exception added at the start.
        assertEquals(1, cache.getSuppressedExceptions(kept, true).size());
    }
}
