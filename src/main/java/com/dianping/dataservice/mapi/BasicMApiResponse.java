package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.BasicHttpResponse;

/**
 * A plain immutable MApiResponse.
 */
public class BasicMApiResponse extends BasicHttpResponse implements MApiResponse {

    private final SimpleMsg message;

    /**
     * @param result the decoded DPObject or DPObject[] on success, else null
     * @param message null on success
     */
    public BasicMApiResponse(int statusCode, Object result, SimpleMsg message, Object error) {
        super(statusCode, result, null, error);
        this.message = message;
    }

    @Override
    public SimpleMsg message() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? "mapi " + statusCode() + " " + result() : "mapi " + statusCode() + " " + message;
    }
}
