package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.BasicHttpRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain value MApiRequest; build GETs with mapiGet and form POSTs with mapiPost.
 */
public class BasicMApiRequest extends BasicHttpRequest implements MApiRequest {

    private final CacheType cacheType;
    private final boolean disableStatistics;

    /**
     * @param cacheType null means DISABLED
     * @param headers extra headers, or null
     */
    public BasicMApiRequest(String url, String method, InputStream input, CacheType cacheType,
            boolean disableStatistics, List<NameValuePair> headers) {
        super(url, method, input, headers, 0);
        this.cacheType = cacheType == null ? CacheType.DISABLED : cacheType;
        this.disableStatistics = disableStatistics;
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
    public CacheType defaultCacheType() {
        return cacheType;
    }

    @Override
    public boolean disableStatistics() {
        return disableStatistics;
    }
}
