/*
 * Checks the cache's freshness rules over two small in-memory stores, one standing as memory and
 * one as persistent storage. Entries are backdated through the timestamp given to put. fresh()
 * returns a body only while its age is within the cache type's limit. stale() serves CRITICAL
 * bodies however old they are, but not DAILY ones. DISABLED bodies are never stored.
 */
package com.dianping.dataservice.mapi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.dianping.dataservice.cache.MemCacheService;
import com.dianping.dataservice.mapi.CacheType;

import org.junit.Test;

public class MApiCacheServiceTest {

    private static final String URL = "http://api.shopguide.example/gethomecategories.yp?lat=1&lng=2";
    private static final byte[] BODY = { 1, 2, 3 };

    /**
     * Capacity 10 is ample for the one URL these tests store.
     */
    private final MemCacheService memory = new MemCacheService(10);
    private final MemCacheService persistent = new MemCacheService(10);
    private final MApiCacheService cache = new MApiCacheService(memory, persistent);

    private void storeAged(MemCacheService store, long ageMillis) {
        // Storing with now minus ageMillis makes the entry look that old. A later store under the
        // same URL replaces the earlier one.
        store.put(URL, BODY, System.currentTimeMillis() - ageMillis);
    }

    @Test
    public void eachTypeServesAStoredBodyOnlyWhileItIsYoungEnough() {
        storeAged(memory, 4 * 60 * 1000L);
        // 4 minutes old is fresh for NORMAL and 6 minutes is not, so NORMAL's limit falls between
        // the two.
        assertArrayEquals(BODY, cache.fresh(URL, CacheType.NORMAL));
        storeAged(memory, 6 * 60 * 1000L);
        assertNull(cache.fresh(URL, CacheType.NORMAL));

        storeAged(persistent, 2 * 60 * 60 * 1000L);
        // 2 hours old is too old for HOURLY but fresh for DAILY, and 25 hours is too old for
        // DAILY.
        assertNull(cache.fresh(URL, CacheType.HOURLY));
        assertArrayEquals(BODY, cache.fresh(URL, CacheType.DAILY));
        storeAged(persistent, 25 * 60 * 60 * 1000L);
        assertNull(cache.fresh(URL, CacheType.DAILY));
    }

    @Test
    public void disabledIsNeverStoredAndCriticalOnlyAnswersAfterAFailure() {
        cache.put(URL, CacheType.DISABLED, BODY);
        assertNull(memory.get(URL));
        assertNull(persistent.get(URL));

        cache.put(URL, CacheType.CRITICAL, BODY);
        // Even right after put, fresh() gives nothing for CRITICAL, which answers only through
        // stale().
        assertNull(cache.fresh(URL, CacheType.CRITICAL));
        storeAged(persistent, 30L * 24 * 60 * 60 * 1000L);
        // A CRITICAL body 30 days old is still served by stale().
        assertArrayEquals(BODY, cache.stale(URL, CacheType.CRITICAL));
        assertNull(cache.stale(URL, CacheType.DAILY));
    }
}
