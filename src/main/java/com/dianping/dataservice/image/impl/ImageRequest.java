package com.dianping.dataservice.image.impl;

import com.dianping.dataservice.Request;

/**
 * An image to load: its URL and its type, {@link #TYPE_THUMBNAIL} or {@link #TYPE_PHOTO}.
 */
public class ImageRequest implements Request {

    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_PHOTO = 2;

    private final String url;
    private final int type;

    public ImageRequest(String url, int type) {
        this.url = url;
        this.type = type;
    }

    @Override
    public String url() {
        return url;
    }

    public int type() {
        return type;
    }

    @Override
    public String toString() {
        return "image " + url;
    }
}
