package com.dianping.dataservice;

/**
 * Callbacks of a DataService, delivered on the main thread. A request ends with exactly one of
 * onRequestFinish or onRequestFailed, unless it is aborted first; after abort nothing is called.
 */
public interface RequestHandler<T extends Request, R extends Response> {

    void onRequestStart(T req);

    /**
     * @param total -1 when unknown
     */
    void onRequestProgress(T req, int count, int total);

    void onRequestFinish(T req, R resp);

    void onRequestFailed(T req, R resp);
}
