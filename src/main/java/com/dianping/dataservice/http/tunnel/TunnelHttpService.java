package com.dianping.dataservice.http.tunnel;

import android.os.Handler;
import android.os.Looper;

import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.http.BasicHttpResponse;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tunnel transport FailoverHttpService tries first when "tunnelEnabled" is set. This build has
 * no tunnel endpoint, so every request fails at once (statusCode 0, error() an IOException) and
 * FailoverHttpService resends it over plain HTTP. The timeouts are kept as configured.
 */
public class TunnelHttpService implements HttpService {

    /** Milliseconds; written from config "tunnelTimeout". */
    public int defaultTimeout = 15000;

    /** Milliseconds; written from config "tunnelServerTimeout". */
    public int defaultServerTimeout = 10000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<HttpRequest, Object> pending = new ConcurrentHashMap<HttpRequest, Object>();

    public TunnelHttpService() {
    }

    @Override
    public void exec(final HttpRequest req, final RequestHandler<HttpRequest, HttpResponse> handler) {
        final Object token = new Object();
        pending.put(req, token);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pending.remove(req, token)) {
                    handler.onRequestFailed(req, execSync(req));
                }
            }
        });
    }

    @Override
    public HttpResponse execSync(HttpRequest req) {
        return new BasicHttpResponse(0, null, null, new IOException("tunnel not available"));
    }

    @Override
    public void abort(HttpRequest req, RequestHandler<HttpRequest, HttpResponse> handler, boolean mayInterruptIfRunning) {
        pending.remove(req);
    }
}
