package com.dianping.dataservice.cache;

/**
 * Stores response bodies by key (the request URL) together with the time they were fetched.
 */
public interface CacheService {

    /**
     * A stored body and the time (System.currentTimeMillis()) it was stored with.
     */
    final class Entry {
        public final byte[] data;
        public final long time;

        public Entry(byte[] data, long time) {
            this.data = data;
            this.time = time;
        }
    }

    /**
     * @return the entry, or null when there is none
     */
    Entry get(String key);

    void put(String key, byte[] data, long time);

    void remove(String key);

    void clear();
}
