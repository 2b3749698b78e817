package com.dianping.dataservice.mapi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain value MApiRequest; build GETs with mapiGet and form POSTs with mapiPost.
 */
public class BasicMApiRequest implements MApiRequest {

    private final String url;
    private final String method;
    private final InputStream input;
    private final CacheType cacheType;
    private final boolean disableStatistics;
    private final List<NameValuePair> headers;

    /**
     * @param cacheType null means DISABLED
     * @param headers extra headers, or null
     */
    public BasicMApiRequest(String url, String method, InputStream input, CacheType cacheType,
            boolean disableStatistics, List<NameValuePair> headers) {
        this.url = url;
        this.method = method == null ? "GET" : method;
        this.input = input;
        this.cacheType = cacheType == null ? CacheType.DISABLED : cacheType;
        this.disableStatistics = disableStatistics;
        this.headers = headers;
    }

    public static BasicMApiRequest mapiGet(String url, CacheType cacheType) {
        return new BasicMApiRequest(url, "GET", null, cacheType, false, null);
    }

    /**
     * A POST whose form body holds alternating keys and values; never cached.
     *
     * @throws IllegalArgumentException when a key lacks its value
     */
    public static BasicMApiRequest mapiPost(String url, String... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs: " + keyValues.length);
        }
        List<NameValuePair> form = new ArrayList<NameValuePair>(keyValues.length / 2);
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        return new BasicMApiRequest(url, "POST", new MApiFormInputStream(form), CacheType.DISABLED, false, null);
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
    public CacheType defaultCacheType() {
        return cacheType;
    }

    @Override
    public boolean disableStatistics() {
        return disableStatistics;
    }

    /**
     * 0: the service's default.
     */
    @Override
    public long timeout() {
        return 0;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
