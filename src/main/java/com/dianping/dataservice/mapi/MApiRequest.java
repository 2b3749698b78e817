package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.HttpRequest;

/**
 * A request to the mapi server; the response body is a DPObject archive.
 */
public interface MApiRequest extends HttpRequest {

    /**
     * How the mapi service may answer from its cache (see MApiCacheService).
     */
    CacheType defaultCacheType();

    boolean disableStatistics();
}
