/*
 * Loads images by downloading the request URL through an HttpService, decoding the bytes with
 * BitmapFactory and caching the bitmap by URL. exec hands each request to one of two daemon
 * threads, which calls execSync and posts onRequestStart and then the final callback to the main
 * thread. A fresh token stored in runnings ties those callbacks to that one exec call, so abort or
 * a later exec for the same request drops them. execSync blocks and can also be called directly
 * from a thread other than the main one.
 */
package com.dianping.dataservice.image.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.dianping.dataservice.BasicResponse;
import com.dianping.dataservice.Request;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.Response;
import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.http.impl.DefaultHttpService;
import com.dianping.dataservice.image.ImageService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ImageService that downloads through an HttpService (synchronously, on its own daemon threads),
 * decodes with BitmapFactory and keeps decoded bitmaps in a memory LRU cache by URL. A status
 * other than 200 or undecodable bytes is a failure; callbacks run on the main thread.
 */
public class DefaultImageService implements ImageService {

    /**
     * The cache budget is 8 MiB counted in bitmap bytes: two bitmaps whose getByteCount is
     * 4,000,000 fit, and adding a third evicts the least recently used one.
     */
    private static final int CACHE_BYTES = 8 * 1024 * 1024;

    private final HttpService http;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<Request, Object> runnings = new ConcurrentHashMap<Request, Object>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image");
            t.setDaemon(true);
            return t;
        }
    });
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // At least 1, so every entry counts toward the limit.
            return Math.max(1, value.getByteCount());
        }
    };

    /**
     * Downloads through its own DefaultHttpService.
     */
    public DefaultImageService(Context context) {
        this(context, null);
    }

    /**
     * @param http the transport; null creates a DefaultHttpService
     */
    public DefaultImageService(Context context, HttpService http) {
        this.http = http != null ? http : new DefaultHttpService(context);
    }

    @Override
    public void exec(final Request req, final RequestHandler<Request, Response> handler) {
        final Object token = new Object();
        // put replaces any earlier token for the same request, which silences that earlier exec
        // call.
        runnings.put(req, token);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the work when the request was aborted or superseded before a thread picked
                // it up.
                if (runnings.get(req) != token) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (runnings.get(req) == token) {
                            handler.onRequestStart(req);
                        }
                    }
                });
                // Runs on the pool thread; the download continues even if the request is aborted
                // meanwhile, and a decoded result is still cached.
                final Response resp = execSync(req);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove(req, token) succeeds at most once and only for this exec call's
                        // token.
                        if (runnings.remove(req, token)) {
                            // Success is decided by the type of result, not by error().
                            if (resp.result() instanceof Bitmap) {
                                handler.onRequestFinish(req, resp);
                            } else {
                                handler.onRequestFailed(req, resp);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public Response execSync(Request req) {
        String url = req.url();
        // A null URL bypasses the cache.
        Bitmap cached = url == null ? null : cache.get(url);
        if (cached != null) {
            return new BasicResponse(cached, null);
        }
        // A blocking GET with no body, extra headers or timeout, so the transport's default
        // timeout applies.
        HttpResponse resp = http.execSync(new BasicHttpRequest(url, "GET", null));
        if (resp.statusCode() != 200 || !(resp.result() instanceof byte[])) {
            // The error is the transport's exception when there is one, otherwise text such as
            // "HTTP 404"; statuses like 204 or 304 fail as well.
            return new BasicResponse(null, resp.error() != null ? resp.error() : "HTTP " + resp.statusCode());
        }
        byte[] data = (byte[]) resp.result();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return new BasicResponse(null, "not an image: " + url);
        }
        // Only successfully decoded bitmaps are cached.
        cache.put(url, bitmap);
        return new BasicResponse(bitmap, null);
    }

    @Override
    public void abort(Request req, RequestHandler<Request, Response> handler, boolean mayInterruptIfRunning) {
        // Only the token is removed; handler and mayInterruptIfRunning are not used, and a
        // download already running is not stopped.
        runnings.remove(req);
    }
}
