package com.dianping.dataservice;

/**
 * Outcome of a request: result() is the decoded payload (byte[] for HTTP, Bitmap for images,
 * DPObject or DPObject[] for mapi), error() what went wrong, or null.
 */
public interface Response {

    Object result();

    Object error();
}
