package com.dianping.dataservice.http;

import com.dianping.dataservice.RequestHandler;

/**
 * Handler of HttpService callbacks.
 */
public interface HttpRequestHandler extends RequestHandler<HttpRequest, HttpResponse> {
}
