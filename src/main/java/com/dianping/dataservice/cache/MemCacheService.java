/*
 * Keeps entries in a LinkedHashMap in access order and caps its size. Every method is synchronized
 * because even get reorders the map.
 */
package com.dianping.dataservice.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory CacheService that keeps at most a fixed number of entries, dropping the least recently
 * used.
 */
public class MemCacheService implements CacheService {

    private final LinkedHashMap<String, Entry> map;

    public MemCacheService(final int maxEntries) {
        // Access order (true) makes get move an entry to the end, and after each put
        // removeEldestEntry drops the head once size exceeds maxEntries. With maxEntries 2: put a,
        // put b, get a, put c evicts b.
        map = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return size() > maxEntries;
            }
        };
    }

    @Override
    public synchronized Entry get(String key) {
        return map.get(key);
    }

    @Override
    public synchronized void put(String key, byte[] data, long time) {
        map.put(key, new Entry(data, time));
    }

    @Override
    public synchronized void remove(String key) {
        map.remove(key);
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }
}
