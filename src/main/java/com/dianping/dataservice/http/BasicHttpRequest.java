/*
 * Holds the fields of an HTTP request exactly as given, defaulting only a null method to GET;
 * toString prints the method, a space, then the URL.
 */
package com.dianping.dataservice.http;

import org.apache.http.NameValuePair;

import java.io.InputStream;
import java.util.List;

/**
 * A plain value HttpRequest.
 */
public class BasicHttpRequest implements HttpRequest {

    private final String url;
    private final String method;
    private final InputStream input;
    private final List<NameValuePair> headers;
    private final long timeout;

    public BasicHttpRequest(String url, String method, InputStream input) {
        // No extra headers and a timeout of 0, so the executing service's default timeout applies
        // (15000 ms in DefaultHttpService).
        this(url, method, input, null, 0);
    }

    /**
     * @param timeout milliseconds, 0 for the service's default
     */
    public BasicHttpRequest(String url, String method, InputStream input, List<NameValuePair> headers, long timeout) {
        this.url = url;
        // A null method is stored as GET, so method() never returns null; the letter case given is
        // kept, and DefaultHttpService upper-cases it.
        this.method = method == null ? "GET" : method;
        this.input = input;
        this.headers = headers;
        this.timeout = timeout;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public String method() {
        return method;
    }

    @Override
    public InputStream input() {
        return input;
    }

    @Override
    public List<NameValuePair> headers() {
        return headers;
    }

    @Override
    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
