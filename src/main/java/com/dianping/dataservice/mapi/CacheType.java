/*
 * Lists the cache policies a request can name as its default.
 */
package com.dianping.dataservice.mapi;

public enum CacheType {
    DISABLED, NORMAL, @Deprecated PERSISTENT, HOURLY, DAILY, CRITICAL;
}
