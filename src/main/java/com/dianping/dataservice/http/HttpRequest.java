package com.dianping.dataservice.http;

import com.dianping.dataservice.Request;

import org.apache.http.NameValuePair;

import java.io.InputStream;
import java.util.List;

/**
 * An HTTP request: method "GET" or "POST", optional body and extra headers, and a timeout in
 * milliseconds (0 = the service's default).
 */
public interface HttpRequest extends Request {

    String method();

    /**
     * The body, or null. Services send it from its current position and rewind it afterwards
     * when it supports mark/reset.
     */
    InputStream input();

    /**
     * Extra headers, or null.
     */
    List<NameValuePair> headers();

    long timeout();
}
