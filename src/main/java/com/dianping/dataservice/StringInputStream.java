package com.dianping.dataservice;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * A request body holding a string's bytes; reset() rewinds it so it can be sent again.
 */
public class StringInputStream extends ByteArrayInputStream {

    /**
     * An unknown charset name falls back to UTF-8.
     */
    public StringInputStream(String text, String charsetName) {
        super(bytes(text, charsetName));
    }

    private static byte[] bytes(String text, String charsetName) {
        try {
            return text.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes(java.nio.charset.Charset.forName("UTF-8"));
        }
    }
}
