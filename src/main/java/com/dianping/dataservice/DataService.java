package com.dianping.dataservice;

/**
 * Executes requests asynchronously (callbacks on the main thread) or synchronously.
 */
public interface DataService<T extends Request, R extends Response> {

    void exec(T req, RequestHandler<T, R> handler);

    /**
     * Blocks the calling thread; never call it on the main thread.
     */
    R execSync(T req);

    /**
     * Drops the request: its handler is not called any more.
     */
    void abort(T req, RequestHandler<T, R> handler, boolean mayInterruptIfRunning);
}
