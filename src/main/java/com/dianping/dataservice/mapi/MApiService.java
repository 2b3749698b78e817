package com.dianping.dataservice.mapi;

import com.dianping.dataservice.DataService;

/**
 * Executes mapi requests: fetches over HTTP (or from the cache the request's CacheType allows)
 * and decodes the DPObject archive. Any HTTP status other than 200 is a failure.
 */
public interface MApiService extends DataService<MApiRequest, MApiResponse> {
}
