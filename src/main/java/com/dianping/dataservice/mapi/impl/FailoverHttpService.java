/*
 * Runs asynchronous HTTP requests through a tunnel service when the tunnel is enabled for that
 * request, and otherwise through the plain HTTP service, registering itself as the handler of the
 * chosen service. Each request maps to a Session in runnings. A failure or non-2xx finish on the
 * tunnel marks the session as failed over, notifies a FailoverListener handler, and reissues the
 * request on the plain service. A plain-service result goes to the caller's handler and removes
 * the session. callbackSession is set only around handler calls, so getCurrentService and
 * isFailover can answer from inside those callbacks, and synchronous execution is unsupported.
 */
package com.dianping.dataservice.mapi.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpRequestHandler;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.http.tunnel.TunnelHttpService;
import com.dianping.util.Log;

import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

class FailoverHttpService implements HttpService, HttpRequestHandler {

    /**
     * Keyed by the request object; an entry lives from exec until a final result is delivered or
     * abort removes it, and callbacks for requests not found here are ignored.
     */
    final ConcurrentHashMap<HttpRequest, Session> runnings = new ConcurrentHashMap<HttpRequest, Session>();

    final HttpService httpService;

    final TunnelHttpService tunnelHttpService;

    final ConfigService config;

    final SharedPreferences debugPrefs;
    
    // session whose handler is currently being called back
    Session callbackSession;

    /**
     * service is whichever one currently runs the request; started keeps onRequestStart from
     * reaching the handler twice across the tunnel attempt and the retry.
     */
    private static class Session {
        HttpService service;
        HttpRequest request;
        RequestHandler<HttpRequest, HttpResponse> handler;
        boolean started;
        boolean isTunnelFailed;
    }

    /**
     * Optional for the caller's handler; if implemented, it hears of each tunnel failure before
     * the retry on the plain service.
     */
    public static interface FailoverListener {
        
        void onFailover(HttpRequest request, HttpService service, HttpResponse response);
    }

    public FailoverHttpService(Context context, TunnelHttpService tunnelHttpService, HttpService httpService, ConfigService config) {
        this.tunnelHttpService = tunnelHttpService;
        this.httpService = httpService;
        this.config = config;
        debugPrefs = context.getSharedPreferences("com.dianping.mapidebugagent", Context.MODE_PRIVATE);

    }

    @Override
    public void abort(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> handler, boolean mayInterruptIfRunning) {
        // Removing the session first makes any later callback from the service find nothing in
        // runnings and be dropped.
        Session session = runnings.remove(request);
        if (session != null) {
            session.service.abort(request, handler, mayInterruptIfRunning);
        }
    }

    @Override
    public void exec(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> handler) {
        Session session = new Session();
        session.request = request;
        session.handler = handler;
        // Chosen once per request; tunnelEnabled may also update the tunnel's timeouts as a side
        // effect.
        session.service = tunnelEnabled(request) ? tunnelHttpService : httpService;
        runnings.put(request, session);
        // Passes this rather than the caller's handler, so every result comes back through the
        // failover logic below.
        session.service.exec(request, this);
    }

    @Override
    public HttpResponse execSync(HttpRequest request) {
        throw new UnsupportedOperationException();
    }
    
    public HttpService getCurrentService(HttpRequest request) {
        Session callbackSession = this.callbackSession;
        // Compares by reference and returns null outside a callback for this exact request.
        return callbackSession != null && callbackSession.request == request ? callbackSession.service : null;
    }
    
    public Boolean isFailover(HttpRequest request) {
        Session callbackSession = this.callbackSession;
        // Returns null rather than false outside a matching callback, so callers can tell unknown
        // from no failover.
        return callbackSession != null && callbackSession.request == request ? callbackSession.isTunnelFailed : null;
    }

    @Override
    public void onRequestFailed(HttpRequest request, HttpResponse response) {
        Session session = runnings.get(request);
        if (session != null) {
            if (session.service == httpService) {
                runnings.remove(request, session);
                callbackSession = session;
                session.handler.onRequestFailed(request, response);
                callbackSession = null;
            } else {
                session.isTunnelFailed = true;
                if (session.handler instanceof FailoverListener) {
                    callbackSession = session;
                    ((FailoverListener) session.handler).onFailover(request, session.service, response);
                    callbackSession = null;
                }
                // Switching the service before re-executing sends a failure of the retry down the
                // final branch above instead of looping.
                session.service = httpService;
                session.service.exec(request, this);
                Log.w("tunnel", "failover request: " + request);
                Log.w("tunnel", "" + response.error());
            }
        }
    }

    @Override
    public void onRequestFinish(HttpRequest request, HttpResponse response) {
        Session session = runnings.get(request);
        // A tunnel response outside 2xx counts as a failure: status 502 gives 502 / 100 = 5 and
        // triggers a retry, while 204 gives 2 and is delivered.
        if (session != null && session.service == tunnelHttpService && response.statusCode() / 100 != 2) {
            onRequestFailed(request, response);
        } else if (session != null) {
            runnings.remove(request, session);
            callbackSession = session;
            session.handler.onRequestFinish(request, response);
            callbackSession = null;
        }
    }

    @Override
    public void onRequestProgress(HttpRequest request, int cur, int total) {
    }

    @Override
    public void onRequestStart(HttpRequest request) {
        Session session = runnings.get(request);
        if (session != null && !session.started) {
            session.started = true;
            session.handler.onRequestStart(request);
        }
    }

    public boolean tunnelEnabled(HttpRequest request) {
        boolean enabled = false;
        // When Log.LEVEL is below Integer.MAX_VALUE, only the local preference decides and config
        // timeouts are not applied.
        if (Log.LEVEL < Integer.MAX_VALUE) {
            enabled = debugPrefs.getBoolean("tunnelEnabled", false);
        } else {
            if (config != null && config.getRootBoolean("tunnelEnabled", false)) {
                int timeout = config.getRootInt("tunnelTimeout", 0);
                // Only positive values override the tunnel defaults; a missing key reads as 0 and
                // changes nothing.
                if (timeout > 0) {
                    tunnelHttpService.defaultTimeout = timeout;
                }
                timeout = config.getRootInt("tunnelServerTimeout", 0);
                if (timeout > 0) {
                    tunnelHttpService.defaultServerTimeout = timeout;
                }
                enabled = true;
            }
        }
        if (enabled) {
            String blacklist = config != null ? config.getRootString("tunnelBlacklist", null) : null;
            // An absent or empty config value falls back to this built-in colon-separated list of
            // paths.
            if (TextUtils.isEmpty(blacklist)) {
                blacklist = "/updatephoto.bin:/uploadphoto.bin:/addphotoscheckin.bin:/addfaviouteshop.bin:/locate.bin";
            }
            StringTokenizer ids = new StringTokenizer(blacklist, ":");
            while (ids.hasMoreTokens()) {
                String token = ids.nextToken();
                // A plain substring test on the full URL; empty tokens from doubled colons are
                // skipped, and the first match disables the tunnel.
                if (!TextUtils.isEmpty(token) && request.url().contains(token)) {
                    Log.i("tunnel", "blocked by blacklist: " + request);
                    enabled = false;
                    break;
                }
            }
        }
        return enabled;
    }

}
