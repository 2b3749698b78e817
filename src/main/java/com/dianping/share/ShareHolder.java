package com.dianping.share;

import java.io.Serializable;

/**
 * What is shared: a title, a description, an image URL and a web URL. Serializable, so that it
 * travels to the share screen as an intent extra.
 */
public class ShareHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String desc;
    private String imageUrl;
    private String webUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
