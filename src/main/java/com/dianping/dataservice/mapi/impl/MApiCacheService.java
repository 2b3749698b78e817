package com.dianping.dataservice.mapi.impl;

import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.CacheType;

/**
 * Cache layer of DefaultMApiService, keyed by the final request URL, holding archive bodies. Policy
 * by CacheType: DISABLED never cached; NORMAL in memory, served for 5 minutes; HOURLY and DAILY
 * persistent, served for 1 hour and 24 hours; PERSISTENT (deprecated) as DAILY; CRITICAL
 * persistent, never served before the network but served at any age when the network fails.
 */
public class MApiCacheService {

    static final long NORMAL_MAX_AGE = 5 * 60 * 1000L;
    static final long HOURLY_MAX_AGE = 60 * 60 * 1000L;
    static final long DAILY_MAX_AGE = 24 * 60 * 60 * 1000L;

    private final CacheService memory;
    private final CacheService persistent;

    public MApiCacheService(CacheService memory, CacheService persistent) {
        this.memory = memory;
        this.persistent = persistent;
    }

    private CacheService store(CacheType type) {
        if (type == null || type == CacheType.DISABLED) {
            return null;
        }
        return type == CacheType.NORMAL ? memory : persistent;
    }

    private static long maxAge(CacheType type) {
        switch (type) {
        case NORMAL:
            return NORMAL_MAX_AGE;
        case HOURLY:
            return HOURLY_MAX_AGE;
        case DAILY:
        case PERSISTENT:
            return DAILY_MAX_AGE;
        default:
            // CRITICAL: only as a fallback, see stale()
            return -1;
        }
    }

    /**
     * A body the type allows to answer before the network, or null.
     */
    public byte[] fresh(String url, CacheType type) {
        CacheService store = store(type);
        if (store == null) {
            return null;
        }
        CacheService.Entry e = store.get(url);
        if (e == null) {
            return null;
        }
        long age = System.currentTimeMillis() - e.time;
        return age >= 0 && age < maxAge(type) ? e.data : null;
    }

    /**
     * A body of any age the type allows to answer after a network failure (CRITICAL only), or null.
     */
    public byte[] stale(String url, CacheType type) {
        if (type != CacheType.CRITICAL || persistent == null) {
            return null;
        }
        CacheService.Entry e = persistent.get(url);
        return e == null ? null : e.data;
    }

    public void put(String url, CacheType type, byte[] body) {
        CacheService store = store(type);
        if (store != null) {
            store.put(url, body, System.currentTimeMillis());
        }
    }

    public void remove(String url, CacheType type) {
        CacheService store = store(type);
        if (store != null) {
            store.remove(url);
        }
    }

    /**
     * The persistent store.
     */
    CacheService cache0() {
        return persistent;
    }

    public void clear() {
        memory.clear();
        persistent.clear();
    }
}
