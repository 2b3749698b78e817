package com.dianping.dataservice.mapi;

/**
 * A message for the user about a failed request: a title, the text to show, the HTTP status it
 * came with (0 when none) and a server flag (0 when none).
 */
public class SimpleMsg {

    private final String title;
    private final String content;
    private final int statusCode;
    private final int flag;

    public SimpleMsg(String title, String content, int statusCode, int flag) {
        this.title = title;
        this.content = content;
        this.statusCode = statusCode;
        this.flag = flag;
    }

    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    public int statusCode() {
        return statusCode;
    }

    public int flag() {
        return flag;
    }

    @Override
    public String toString() {
        return title + ": " + content;
    }
}
