package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.HttpResponse;

/**
 * A mapi response: result() is the decoded DPObject or DPObject[] on finish; on failure message()
 * says what went wrong (never null then) and error() holds the cause.
 */
public interface MApiResponse extends HttpResponse {

    /**
     * The failure message; null on success.
     */
    SimpleMsg message();
}
