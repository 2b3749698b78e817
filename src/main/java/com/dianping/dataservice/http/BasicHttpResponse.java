package com.dianping.dataservice.http;

import com.dianping.dataservice.BasicResponse;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * A plain immutable HttpResponse; result() is the body bytes.
 */
public class BasicHttpResponse extends BasicResponse implements HttpResponse {

    private final int statusCode;
    private final List<NameValuePair> headers;

    public BasicHttpResponse(int statusCode, Object result, List<NameValuePair> headers, Object error) {
        super(result, error);
        this.statusCode = statusCode;
        this.headers = headers;
    }

    @Override
    public int statusCode() {
        return statusCode;
    }

    /**
     * The response headers, or null when none were received.
     */
    public List<NameValuePair> headers() {
        return headers;
    }

    @Override
    public String toString() {
        return "HTTP " + statusCode + (error() != null ? " " + error() : "");
    }
}
