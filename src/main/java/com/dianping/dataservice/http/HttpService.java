package com.dianping.dataservice.http;

import com.dianping.dataservice.DataService;

/**
 * Executes HTTP requests; a response's result() is the body as byte[]. Any received status is a
 * finish; onRequestFailed means no status was received.
 */
public interface HttpService extends DataService<HttpRequest, HttpResponse> {
}
