/*
 * Forwards every MApiRequest call, including toString, to the request given at construction, and
 * exposes that request through wrapped(). A subclass can override single methods and still get the
 * rest from the wrapped request.
 */
package com.dianping.dataservice.mapi;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class WrapperMApiRequest implements MApiRequest {

    /**
     * Held as given with no null check, so a null here fails on the first forwarded call.
     */
    private MApiRequest request;

    public WrapperMApiRequest(MApiRequest request) {
        this.request = request;
    }

    public MApiRequest wrapped() {
        return request;
    }

    @Override
    public String url() {
        return request.url();
    }

    @Override
    public String method() {
        return request.method();
    }

    @Override
    public InputStream input() {
        return request.input();
    }

    @Override
    public List<NameValuePair> headers() {
        return request.headers();
    }

    @Override
    public CacheType defaultCacheType() {
        return request.defaultCacheType();
    }

    @Override
    public boolean disableStatistics() {
        return request.disableStatistics();
    }

    @Override
    public long timeout() {
        return request.timeout();
    }

    @Override
    public String toString() {
        return request.toString();
    }

}
