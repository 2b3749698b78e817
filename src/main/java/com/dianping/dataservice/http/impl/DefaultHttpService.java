/*
 * Runs each HttpRequest through HttpURLConnection on a pool of four daemon threads and posts its
 * callbacks to the main thread. exec registers a Task in runnings under the request, replacing and
 * cancelling any earlier task for the same request. Every main-thread callback checks that its
 * task is still the registered one and not cancelled, and the final callback removes it, so abort
 * or a newer exec silences an older task. perform does the actual exchange for both exec and
 * execSync and never throws: any exception becomes a response with statusCode 0 and the exception
 * as error().
 */
package com.dianping.dataservice.http.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.http.BasicHttpResponse;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HttpService over HttpURLConnection, running requests on a small pool of daemon threads and
 * calling handlers back on the main thread. Any received status, 4xx/5xx included, is delivered
 * as onRequestFinish with the body (the error body for 4xx/5xx); onRequestFailed (statusCode 0,
 * error() the exception) means no status was received. Redirects are followed.
 */
public class DefaultHttpService implements HttpService {

    /** Connect and read timeout in milliseconds when the request gives none. */
    public static final int DEFAULT_TIMEOUT = 15000;

    /**
     * Minimum gap between progress callbacks of one task; the chunk that brings count up to total
     * always goes through.
     */
    private static final int PROGRESS_INTERVAL_MS = 100;

    /**
     * Holds the live task for each request; BasicHttpRequest does not override equals, so such
     * requests are keyed by identity.
     */
    private final ConcurrentHashMap<HttpRequest, Task> runnings = new ConcurrentHashMap<HttpRequest, Task>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor;
    /**
     * Volatile so a setProxy call from any thread is seen by the worker threads; perform reads it
     * once per request, so one request uses a single consistent proxy.
     */
    private volatile Proxy proxy;

    /**
     * @param context not used; may be null
     */
    public DefaultHttpService(Context context) {
        // A fixed count of four threads; they are daemons so they do not keep the process alive,
        // and they are named "http-1", "http-2" and so on.
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "http-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Sends later requests through the HTTP proxy host:port; a null or empty host means a direct
     * connection.
     */
    public void setProxy(String host, int port) {
        if (host == null || host.length() == 0) {
            proxy = null;
        } else {
            // The host name is left unresolved here; a port of 0 or below becomes 80, so
            // setProxy("proxy", 0) gives proxy:80.
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port > 0 ? port : 80));
        }
    }

    @Override
    public void exec(HttpRequest req, RequestHandler<HttpRequest, HttpResponse> handler) {
        Task task = new Task(req, handler);
        // put returns the earlier task for the same request. It is cancelled without interrupt, so
        // its network call may still run, but current() and the failing remove suppress its
        // callbacks.
        Task old = runnings.put(req, task);
        if (old != null) {
            old.cancel(false);
        }
        // future is assigned only after submit, which is why cancel checks it for null.
        task.future = executor.submit(task);
    }

    @Override
    public HttpResponse execSync(HttpRequest req) {
        // With no task there are no progress callbacks and no cancellation, and the exchange runs
        // on the calling thread.
        return perform(req, null);
    }

    /**
     * Aborts the request whichever handler is given (FailoverHttpService passes the caller's).
     */
    @Override
    public void abort(HttpRequest req, RequestHandler<HttpRequest, HttpResponse> handler, boolean mayInterruptIfRunning) {
        // Removing first makes the final callback's remove(req, task) fail, so no finish or
        // failure is delivered after abort.
        Task task = runnings.remove(req);
        if (task != null) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    private class Task implements Runnable {
        final HttpRequest req;
        final RequestHandler<HttpRequest, HttpResponse> handler;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        Future<?> future;
        long lastProgress;

        Task(HttpRequest req, RequestHandler<HttpRequest, HttpResponse> handler) {
            this.req = req;
            this.handler = handler;
        }

        /**
         * True only while the task is not cancelled and is still the one registered for its
         * request; it is checked on the main thread before each callback.
         */
        boolean current() {
            return !cancelled && runnings.get(req) == this;
        }

        void cancel(boolean interrupt) {
            cancelled = true;
            // Only with interrupt: disconnect unblocks a connect or read that is blocked on the
            // worker thread, and future.cancel(true) interrupts the run or stops it from starting.
            // Without interrupt only the flag is set, and readAll checks it between reads.
            if (interrupt) {
                HttpURLConnection c = connection;
                if (c != null) {
                    c.disconnect();
                }
                if (future != null) {
                    future.cancel(true);
                }
            }
        }

        /**
         * Example: with total 20000 and chunks arriving every 30 ms, the first chunk posts
         * (lastProgress starts at 0), later ones are skipped until 100 ms have passed, and the
         * chunk reaching 20000 posts regardless. With total -1 (unknown length) only the timing
         * applies.
         */
        void progress(final int count, final int total) {
            long now = SystemClock.uptimeMillis();
            if (now - lastProgress < PROGRESS_INTERVAL_MS && count != total) {
                return;
            }
            lastProgress = now;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (current()) {
                        handler.onRequestProgress(req, count, total);
                    }
                }
            });
        }

        @Override
        public void run() {
            // A task that was replaced or aborted before a pool thread picked it up does nothing.
            if (!current()) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (current()) {
                        handler.onRequestStart(req);
                    }
                }
            });
            final HttpResponse resp = perform(req, this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing here, on the main thread, means an abort made before this point
                    // suppresses the callback.
                    if (!cancelled && runnings.remove(req, Task.this)) {
                        // statusCode 0 comes only from perform's catch, because a status of 0 or
                        // below is turned into an exception there.
                        if (resp.statusCode() == 0) {
                            handler.onRequestFailed(req, resp);
                        } else {
                            handler.onRequestFinish(req, resp);
                        }
                    }
                }
            });
        }
    }

    private HttpResponse perform(HttpRequest req, Task task) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(req.url());
            Proxy p = proxy;
            conn = (HttpURLConnection) (p == null ? url.openConnection() : url.openConnection(p));
            if (task != null) {
                task.connection = conn;
            }
            // A timeout of 0 or below uses 15000; 5,000,000,000 is clamped to Integer.MAX_VALUE.
            // The same value is used for both connect and read.
            int timeout = req.timeout() > 0 ? (int) Math.min(req.timeout(), Integer.MAX_VALUE) : DEFAULT_TIMEOUT;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            // The method is upper-cased, so "post" is sent as POST.
            String method = req.method() == null ? "GET" : req.method().toUpperCase();
            conn.setRequestMethod(method);
            List<NameValuePair> headers = req.headers();
            if (headers != null) {
                for (NameValuePair h : headers) {
                    // Null entries and headers with a null name or value are skipped.
                    if (h != null && h.getName() != null && h.getValue() != null) {
                        conn.addRequestProperty(h.getName(), h.getValue());
                    }
                }
            }
            // GET and HEAD never send a body even when input is given. For other methods a null
            // input sends nothing, while an empty stream gives a zero-length array and so a body
            // with Content-Length 0.
            byte[] body = "GET".equals(method) || "HEAD".equals(method) ? null : readBody(req.input());
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length mode sends Content-Length up front instead of buffering or chunking
                // the body.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode blocks until the status line arrives and returns -1 when the reply
            // is not valid HTTP, which is turned into a failure here.
            int status = conn.getResponseCode();
            if (status <= 0) {
                throw new IOException("no HTTP status from " + req.url());
            }
            // The error stream used for 4xx/5xx may be null, for example when there is no body;
            // readAll then returns an empty array.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getContentLength is -1 when the length is unknown, which readAll and progress treat
            // as an unknown total.
            byte[] data = readAll(in, conn.getContentLength(), task);
            return new BasicHttpResponse(status, data, responseHeaders(conn), null);
        } catch (Exception e) {
            // Also catches the "aborted" IOException from readAll and a malformed URL; the
            // response then carries no body and no headers.
            return new BasicHttpResponse(0, null, null, e);
        } finally {
            // The connection is disconnected whether or not the exchange succeeded.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the body from its current position, then rewinds it when it supports mark/reset so
     * the request can be sent again.
     */
    private static byte[] readBody(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        boolean mark = input.markSupported();
        if (mark) {
            // Marking with Integer.MAX_VALUE keeps the mark valid however long the body is, so
            // reset can always rewind it.
            input.mark(Integer.MAX_VALUE);
        }
        byte[] body = readAll(input, -1, null);
        if (mark) {
            input.reset();
        }
        return body;
    }

    private static byte[] readAll(InputStream in, int total, Task task) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        // The initial capacity is the content length when known, so a 50000-byte body needs no
        // regrowth; otherwise 4096.
        ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? total : 4096);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            // Checked after each read returns, so cancel(false) stops the download at the next
            // chunk, while a read still waiting for data is not ended by this check.
            if (task != null && task.cancelled) {
                throw new IOException("aborted");
            }
            out.write(buf, 0, n);
            if (task != null) {
                task.progress(out.size(), total);
            }
        }
        return out.toByteArray();
    }

    private static List<NameValuePair> responseHeaders(HttpURLConnection conn) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key, which is skipped.
            if (e.getKey() == null) {
                continue;
            }
            // Each value becomes a separate pair, so repeated headers such as Set-Cookie stay
            // separate.
            for (String v : e.getValue()) {
                list.add(new BasicNameValuePair(e.getKey(), v));
            }
        }
        return list;
    }
}
