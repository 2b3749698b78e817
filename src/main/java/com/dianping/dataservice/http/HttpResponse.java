package com.dianping.dataservice.http;

import com.dianping.dataservice.Response;

/**
 * An HTTP response; statusCode() is 0 when no status was received (transport failure).
 */
public interface HttpResponse extends Response {

    int statusCode();
}
