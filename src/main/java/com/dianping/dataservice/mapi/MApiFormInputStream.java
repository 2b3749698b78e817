/*
 * Turns a list of name-value pairs into a URL-encoded form body held fully in memory; the bytes
 * are built once in the constructor and then read through the ByteArrayInputStream methods.
 */
package com.dianping.dataservice.mapi;

import org.apache.http.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A form body, application/x-www-form-urlencoded in UTF-8 ("k1=v1&amp;k2=v2"); reset() rewinds
 * it for another send. A null value is sent as empty.
 */
public class MApiFormInputStream extends ByteArrayInputStream {

    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    public MApiFormInputStream(List<NameValuePair> form) {
        super(encode(form));
    }

    private static byte[] encode(List<NameValuePair> form) {
        try {
            StringBuilder sb = new StringBuilder();
            if (form != null) {
                for (NameValuePair p : form) {
                    // A null pair or a pair with a null name adds nothing, not even a separator or
                    // an "=".
                    if (p == null || p.getName() == null) {
                        continue;
                    }
                    // '&' goes only between entries, so an empty or null list gives zero bytes;
                    // [(a,1),(b,null)] gives "a=1&b=".
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    // URLEncoder turns a space into "+", so "x y" is sent as "x+y".
                    sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
                    if (p.getValue() != null) {
                        sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
                    }
                }
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
