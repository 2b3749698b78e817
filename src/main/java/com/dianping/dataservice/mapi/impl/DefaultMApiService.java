package com.dianping.dataservice.mapi.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.cache.FileCacheService;
import com.dianping.dataservice.cache.MemCacheService;
import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpRequestHandler;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.http.impl.DefaultHttpService;
import com.dianping.dataservice.http.tunnel.TunnelHttpService;
import com.dianping.dataservice.mapi.BasicMApiResponse;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.SimpleMsg;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The mapi service: answers from the cache when the request's CacheType allows (see
 * MApiCacheService; only GET is cached), else sends the request through FailoverHttpService
 * (tunnel, then plain HTTP) with User-Agent and pragma-dpid headers, and decodes the DPObject
 * archive body. HTTP 200 with a valid archive is a finish; anything else
 * is a failure whose message() is never null (a non-200 body holding a DPObject of class
 * "SimpleMsg" gives its Title, Content and Flag). Callbacks run on the main thread, starting
 * with onRequestStart, a cache hit's too; after abort none is made. Debug domains are applied
 * by DefaultMApiDebugAgent, which wraps this service.
 */
public class DefaultMApiService implements MApiService {

    static final String PREFS = "com.dianping.mapi";

    private final String userAgent;
    private final String dpid;
    private final HttpService httpService;
    private final FailoverHttpService transport;
    private final MApiCacheService cache;
    private volatile ConfigService config;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<MApiRequest, Session> sessions = new ConcurrentHashMap<MApiRequest, Session>();
    private final ExecutorService cacheExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "mapi-cache");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Every argument after userAgent may be null.
     *
     * @param httpService plain HTTP transport; null creates a DefaultHttpService
     * @param tunnelService tunnel transport; null creates a TunnelHttpService
     * @param memoryCache cache for CacheType.NORMAL; null creates a MemCacheService of 100 entries
     * @param persistentCache cache for HOURLY, DAILY, PERSISTENT and CRITICAL; null creates a
     *            FileCacheService in the app's cache folder "mapi"
     * @param config remote config read by the transport (tunnel switch); can be set later with
     *            setConfigService
     * @param dpid device id sent as pragma-dpid; null reads or creates one in the
     *            "com.dianping.mapi" preferences
     */
    public DefaultMApiService(Context context, String userAgent, HttpService httpService, TunnelHttpService tunnelService,
            CacheService memoryCache, CacheService persistentCache, ConfigService config, String dpid) {
        this.userAgent = userAgent;
        this.httpService = httpService != null ? httpService : new DefaultHttpService(context);
        this.config = config;
        this.transport = new FailoverHttpService(context, tunnelService != null ? tunnelService : new TunnelHttpService(),
                this.httpService, new ConfigRef());
        this.cache = new MApiCacheService(memoryCache != null ? memoryCache : new MemCacheService(100),
                persistentCache != null ? persistentCache : new FileCacheService(new File(context.getCacheDir(), "mapi")));
        this.dpid = dpid != null ? dpid : loadDpid(context);
    }

    private static String loadDpid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("dpid", null);
        if (id == null) {
            id = String.valueOf(new Random().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("dpid", id).apply();
        }
        return id;
    }

    public String getDpid() {
        return dpid;
    }

    /**
     * The config the transport reads; may be set after construction (the config service itself
     * needs a mapi service).
     */
    public void setConfigService(ConfigService config) {
        this.config = config;
    }

    /**
     * The cache layer.
     */
    public MApiCacheService cache() {
        return cache;
    }

    // ---- MApiService ----

    /**
     * One execution of a request; receives the transport's callbacks.
     */
    private class Session implements HttpRequestHandler {
        final MApiRequest req;
        final RequestHandler<MApiRequest, MApiResponse> handler;
        final String url;
        final CacheType cacheType;
        volatile HttpRequest httpReq;

        Session(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler) {
            this.req = req;
            this.handler = handler;
            this.url = req.url();
            CacheType type = req.defaultCacheType();
            this.cacheType = type == null || !"GET".equalsIgnoreCase(req.method()) ? CacheType.DISABLED : type;
        }

        boolean current() {
            return sessions.get(req) == this;
        }

        @Override
        public void onRequestStart(HttpRequest r) {
            if (current()) {
                handler.onRequestStart(req);
            }
        }

        @Override
        public void onRequestProgress(HttpRequest r, int count, int total) {
            if (current()) {
                handler.onRequestProgress(req, count, total);
            }
        }

        @Override
        public void onRequestFinish(HttpRequest r, HttpResponse resp) {
            if (!current()) {
                return;
            }
            final MApiResponse result = toMApiResponse(resp);
            if (result.message() == null) {
                if (cacheType != CacheType.DISABLED) {
                    final byte[] body = (byte[]) resp.result();
                    cacheExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            cache.put(url, cacheType, body);
                        }
                    });
                }
                deliver(this, result);
            } else {
                fail(this, result);
            }
        }

        @Override
        public void onRequestFailed(HttpRequest r, HttpResponse resp) {
            if (current()) {
                fail(this, toMApiResponse(resp));
            }
        }
    }

    @Override
    public void exec(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler) {
        final Session session = new Session(req, handler);
        Session old = sessions.put(req, session);
        if (old != null && old.httpReq != null) {
            transport.abort(old.httpReq, old, true);
        }
        if (session.cacheType == CacheType.DISABLED || session.cacheType == CacheType.CRITICAL) {
            send(session);
            return;
        }
        cacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!session.current()) {
                    return;
                }
                final MApiResponse cached = fromCache(session.url, session.cacheType, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cached != null) {
                            // a cache hit starts too, as a sent request does
                            if (session.current()) {
                                session.handler.onRequestStart(session.req);
                            }
                            deliver(session, cached);
                        } else {
                            send(session);
                        }
                    }
                });
            }
        });
    }

    private void send(Session session) {
        if (!session.current()) {
            return;
        }
        MApiRequest req = session.req;
        HttpRequest httpReq = new BasicHttpRequest(session.url, req.method(), req.input(), headers(req), req.timeout());
        session.httpReq = httpReq;
        transport.exec(httpReq, session);
    }

    /**
     * A network failure of a CRITICAL request is answered from the cache when a copy exists.
     */
    private void fail(final Session session, final MApiResponse failure) {
        if (session.cacheType != CacheType.CRITICAL || failure.statusCode() != 0) {
            failed(session, failure);
            return;
        }
        cacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final MApiResponse cached = fromCache(session.url, session.cacheType, true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cached != null) {
                            deliver(session, cached);
                        } else {
                            failed(session, failure);
                        }
                    }
                });
            }
        });
    }

    private void deliver(Session session, MApiResponse resp) {
        if (sessions.remove(session.req, session)) {
            session.handler.onRequestFinish(session.req, resp);
        }
    }

    private void failed(Session session, MApiResponse resp) {
        if (sessions.remove(session.req, session)) {
            session.handler.onRequestFailed(session.req, resp);
        }
    }

    /**
     * Aborts the request whichever handler is given.
     */
    @Override
    public void abort(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler, boolean mayInterruptIfRunning) {
        Session session = sessions.remove(req);
        if (session != null && session.httpReq != null) {
            transport.abort(session.httpReq, session, mayInterruptIfRunning);
        }
    }

    /**
     * Runs the request on the calling thread over plain HTTP (the tunnel is not tried); never on
     * the main thread. Check message() for failure.
     */
    @Override
    public MApiResponse execSync(MApiRequest req) {
        Session session = new Session(req, null);
        if (session.cacheType != CacheType.DISABLED && session.cacheType != CacheType.CRITICAL) {
            MApiResponse cached = fromCache(session.url, session.cacheType, false);
            if (cached != null) {
                return cached;
            }
        }
        HttpResponse resp = httpService.execSync(new BasicHttpRequest(session.url, req.method(), req.input(), headers(req),
                req.timeout()));
        MApiResponse result = toMApiResponse(resp);
        if (result.message() == null) {
            cache.put(session.url, session.cacheType, (byte[]) resp.result());
        } else if (result.statusCode() == 0 && session.cacheType == CacheType.CRITICAL) {
            MApiResponse cached = fromCache(session.url, session.cacheType, true);
            if (cached != null) {
                return cached;
            }
        }
        return result;
    }

    private MApiResponse fromCache(String url, CacheType type, boolean stale) {
        byte[] body = stale ? cache.stale(url, type) : cache.fresh(url, type);
        if (body == null) {
            return null;
        }
        try {
            return new BasicMApiResponse(200, DPObject.decode(body), null, null);
        } catch (ArchiveException e) {
            cache.remove(url, type);
            return null;
        }
    }

    private List<NameValuePair> headers(MApiRequest req) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (userAgent != null) {
            list.add(new BasicNameValuePair("User-Agent", userAgent));
        }
        list.add(new BasicNameValuePair("pragma-dpid", dpid));
        boolean hasContentType = false;
        List<NameValuePair> extra = req.headers();
        if (extra != null) {
            for (NameValuePair h : extra) {
                if (h != null && "Content-Type".equalsIgnoreCase(h.getName())) {
                    hasContentType = true;
                }
            }
        }
        if (!hasContentType && req.input() != null && !"GET".equalsIgnoreCase(req.method())) {
            list.add(new BasicNameValuePair("Content-Type", MApiFormInputStream.CONTENT_TYPE));
        }
        if (extra != null) {
            list.addAll(extra);
        }
        return list;
    }

    /**
     * Decodes an HTTP outcome; the result has a message exactly when it is a failure.
     */
    static MApiResponse toMApiResponse(HttpResponse resp) {
        int status = resp.statusCode();
        if (status == 0) {
            Object error = resp.error();
            String text = error instanceof Throwable ? ((Throwable) error).getMessage() : null;
            if (text == null) {
                text = error != null ? error.toString() : "网络连接失败";
            }
            return new BasicMApiResponse(0, null, new SimpleMsg("网络错误", text, 0, 0), error);
        }
        byte[] body = resp.result() instanceof byte[] ? (byte[]) resp.result() : null;
        Object decoded = null;
        ArchiveException decodeError = null;
        if (body != null && body.length > 0) {
            try {
                decoded = DPObject.decode(body);
            } catch (ArchiveException e) {
                decodeError = e;
            }
        }
        if (status != 200) {
            SimpleMsg msg;
            if (decoded instanceof DPObject && ((DPObject) decoded).isClass("SimpleMsg")) {
                DPObject m = (DPObject) decoded;
                msg = new SimpleMsg(m.getString("Title"), m.getString("Content"), status, m.getInt("Flag"));
            } else {
                msg = new SimpleMsg("错误", "服务器错误（HTTP " + status + "）", status, 0);
            }
            return new BasicMApiResponse(status, null, msg, "HTTP " + status);
        }
        if (decodeError != null || body == null || body.length == 0) {
            String text = decodeError != null ? decodeError.getMessage() : "empty body";
            return new BasicMApiResponse(status, null, new SimpleMsg("错误", "数据解析失败：" + text, status, 0),
                    decodeError != null ? decodeError : text);
        }
        return new BasicMApiResponse(status, decoded, null, null);
    }

    /**
     * Sends HTTP through the proxy host:port (null or empty host: direct) when the plain HTTP
     * transport is a DefaultHttpService.
     */
    public void setProxy(String host, int port) {
        if (httpService instanceof DefaultHttpService) {
            ((DefaultHttpService) httpService).setProxy(host, port);
        }
    }

    /**
     * The config handed to FailoverHttpService: forwards to the current config, or gives the
     * defaults while there is none.
     */
    private class ConfigRef implements ConfigService {

        @Override
        public String getRootString(String key, String defaultValue) {
            ConfigService c = config;
            return c == null ? defaultValue : c.getRootString(key, defaultValue);
        }

        @Override
        public int getRootInt(String key, int defaultValue) {
            ConfigService c = config;
            return c == null ? defaultValue : c.getRootInt(key, defaultValue);
        }

        @Override
        public boolean getRootBoolean(String key, boolean defaultValue) {
            ConfigService c = config;
            return c == null ? defaultValue : c.getRootBoolean(key, defaultValue);
        }

        @Override
        public void refresh() {
            ConfigService c = config;
            if (c != null) {
                c.refresh();
            }
        }

        @Override
        public void addListener(String key, ConfigChangeListener listener) {
            ConfigService c = config;
            if (c != null) {
                c.addListener(key, listener);
            }
        }

        @Override
        public void removeListener(String key, ConfigChangeListener listener) {
            ConfigService c = config;
            if (c != null) {
                c.removeListener(key, listener);
            }
        }
    }
}
