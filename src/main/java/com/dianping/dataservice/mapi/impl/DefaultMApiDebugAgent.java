/*
 * Sits between callers and an inner MApiService. exec makes a Relay for each call, records it in
 * relays under the caller's request, and passes the relay's rewritten request to the inner
 * service, so a second exec of the same request aborts the first. Relay callbacks check that map,
 * so only the latest execution reaches its handler, and a finish or failure removes the entry.
 * Setters trim their input, store it in volatile fields that rewrite reads on any thread, and
 * persist it with apply().
 */
package com.dianping.dataservice.mapi.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.WrapperMApiRequest;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An MApiService wrapping another one and applying the debug settings. Each request is sent as a
 * WrapperMApiRequest whose url() takes the domain that applies (scheme, host and port replaced,
 * path and query kept): the locate domain for location.bin, locate.bin and rgc.bin, the config
 * domain for config.bin, else the switch domain. Handlers are called back with their own request.
 * The other domains are only kept. Every setting is saved to the "com.dianping.mapidebugagent"
 * preferences under the keys AMApplication reads back ("setSwitchDomain", "proxy", "proxyPort",
 * ...).
 */
public class DefaultMApiDebugAgent implements MApiService, MApiDebugAgent {

    static final String PREFS = "com.dianping.mapidebugagent";

    /**
     * Every exec, execSync and abort is forwarded here, always with the rewritten request.
     */
    private final MApiService service;
    private final SharedPreferences prefs;
    /** The caller's request to the relay that carries it. */
    private final ConcurrentHashMap<MApiRequest, Relay> relays = new ConcurrentHashMap<MApiRequest, Relay>();

    /**
     * These fields are volatile because setters and rewrite may run on different threads; null
     * means unset.
     */
    private volatile String switchDomain;
    private volatile String locateDebugDomain;
    private volatile String configDebugDomain;
    private volatile String bookingDebugDomain;
    private volatile String tDebugDomain;
    private volatile String payDebugDomain;
    private volatile String membercardDebugDomain;
    private volatile String takeawayDebugDomain;
    private volatile String menuDebugDomain;

    /**
     * @param service the service requests go to; setProxy reaches it when it is a
     *            DefaultMApiService
     */
    public DefaultMApiDebugAgent(Context context, MApiService service) {
        this.service = service;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- MApiService ----

    /**
     * Carries one execution: the rewritten request out, the callbacks back with the caller's
     * request.
     */
    private class Relay implements RequestHandler<MApiRequest, MApiResponse> {
        final MApiRequest req;
        /**
         * The request the inner service sees; req stays the map key and the request handlers are
         * given.
         */
        final MApiRequest wrapped;
        final RequestHandler<MApiRequest, MApiResponse> handler;

        Relay(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler) {
            this.req = req;
            this.handler = handler;
            // The URL is fixed when the relay is built, so changing a domain later does not move
            // an execution already started.
            final String url = rewrite(req.url());
            this.wrapped = new WrapperMApiRequest(req) {
                @Override
                public String url() {
                    return url;
                }
            };
        }

        @Override
        public void onRequestStart(MApiRequest r) {
            // The identity check drops callbacks from a relay that a later exec replaced or that
            // abort removed.
            if (relays.get(req) == this) {
                handler.onRequestStart(req);
            }
        }

        @Override
        public void onRequestProgress(MApiRequest r, int count, int total) {
            if (relays.get(req) == this) {
                handler.onRequestProgress(req, count, total);
            }
        }

        @Override
        public void onRequestFinish(MApiRequest r, MApiResponse resp) {
            // The two-argument remove succeeds only while the entry is still this relay, so at
            // most one finish or failure is forwarded, and none after abort or replacement.
            if (relays.remove(req, this)) {
                handler.onRequestFinish(req, resp);
            }
        }

        @Override
        public void onRequestFailed(MApiRequest r, MApiResponse resp) {
            if (relays.remove(req, this)) {
                handler.onRequestFailed(req, resp);
            }
        }
    }

    @Override
    public void exec(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler) {
        Relay relay = new Relay(req, handler);
        // The relay is recorded before the inner exec, so callbacks that arrive at once already
        // find it current.
        Relay old = relays.put(req, relay);
        if (old != null) {
            service.abort(old.wrapped, old, true);
        }
        service.exec(relay.wrapped, relay);
    }

    @Override
    public MApiResponse execSync(MApiRequest req) {
        // This relay serves only to compute the rewritten request; it is not put in relays, so
        // abort has no entry for it.
        return service.execSync(new Relay(req, null).wrapped);
    }

    @Override
    public void abort(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler, boolean mayInterruptIfRunning) {
        // The handler argument is ignored; whatever relay is mapped to req is removed, which also
        // stops its callbacks from being forwarded.
        Relay relay = relays.remove(req);
        if (relay != null) {
            service.abort(relay.wrapped, relay, mayInterruptIfRunning);
        }
    }

    // ---- URL rewriting ----

    /**
     * The URL a request is sent to under the current settings.
     */
    String rewrite(String url) {
        if (url == null) {
            return null;
        }
        int q = indexOfAny(url, "?#", 0);
        String path = q < 0 ? url : url.substring(0, q);
        String domain = null;
        if (path.endsWith("/location.bin") || path.endsWith("/locate.bin") || path.endsWith("/rgc.bin")) {
            domain = locateDebugDomain;
        } else if (path.endsWith("/config.bin")) {
            domain = configDebugDomain;
        }
        // An unset locate or config domain falls back to switchDomain; with both unset the URL is
        // returned as it is.
        if (domain == null) {
            domain = switchDomain;
        }
        return domain == null ? url : replaceBase(url, domain);
    }

    /**
     * base's scheme, host and port with url's path and query; a base without scheme is http.
     */
    static String replaceBase(String url, String base) {
        int s = url.indexOf("://");
        // A URL without "://" is returned unchanged.
        if (s < 0) {
            return url;
        }
        int r = indexOfAny(url, "/?#", s + 3);
        String rest = r < 0 ? "/" : url.substring(r);
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        if (base.indexOf("://") < 0) {
            base = "http://" + base;
        }
        int b = indexOfAny(base, "/?#", base.indexOf("://") + 3);
        // Any path, query or fragment in base is dropped; only scheme, host and port are kept.
        String prefix = b < 0 ? base : base.substring(0, b);
        return prefix + rest;
    }

    /**
     * Returns the index of the first character at or after from that appears in chars, or -1 when
     * there is none.
     */
    private static int indexOfAny(String s, String chars, int from) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    // ---- MApiDebugAgent ----

    private static String clean(String domain) {
        if (domain == null) {
            return null;
        }
        // Blank input becomes null, so "" or whitespace clears a setting just as null does.
        domain = domain.trim();
        return domain.length() == 0 ? null : domain;
    }

    /**
     * A null value removes the key, so an absent key means unset; apply() writes asynchronously.
     */
    private void save(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    @Override
    public void setProxy(String host, int port) {
        host = clean(host);
        // Other inner services are not told about the proxy; the setting is only saved.
        if (service instanceof DefaultMApiService) {
            ((DefaultMApiService) service).setProxy(host, port);
        }
        if (host == null) {
            // With no host the port is not stored either; both keys are removed together.
            prefs.edit().remove("proxy").remove("proxyPort").apply();
        } else {
            prefs.edit().putString("proxy", host).putInt("proxyPort", port).apply();
        }
    }

    @Override
    public void setSwitchDomain(String domain) {
        // The cleaned value is saved as well, so reading the preference back gives the same value
        // rewrite uses.
        switchDomain = clean(domain);
        save("setSwitchDomain", switchDomain);
    }

    @Override
    public String switchDomain() {
        return switchDomain;
    }

    @Override
    public void setBookingDebugDomain(String domain) {
        bookingDebugDomain = clean(domain);
        save("setBookingDebugDomain", bookingDebugDomain);
    }

    @Override
    public void setTDebugDomain(String domain) {
        tDebugDomain = clean(domain);
        save("setTDebugDomain", tDebugDomain);
    }

    @Override
    public void setPayDebugDomain(String domain) {
        payDebugDomain = clean(domain);
        save("setPayDebugDomain", payDebugDomain);
    }

    @Override
    public void setMembercardDebugDomain(String domain) {
        membercardDebugDomain = clean(domain);
        save("setMembercardDebugDomain", membercardDebugDomain);
    }

    @Override
    public void setTakeawayDebugDomain(String domain) {
        takeawayDebugDomain = clean(domain);
        save("setTakeawayDebugDomain", takeawayDebugDomain);
    }

    @Override
    public void setMenuDebugDomain(String domain) {
        menuDebugDomain = clean(domain);
        save("setMenuDebugDomain", menuDebugDomain);
    }

    @Override
    public void setLocateDebugDomain(String domain) {
        locateDebugDomain = clean(domain);
        save("setLocateDebugDomain", locateDebugDomain);
    }

    @Override
    public String locateDebugDomain() {
        return locateDebugDomain;
    }

    @Override
    public void setConfigDebugDomain(String domain) {
        configDebugDomain = clean(domain);
        save("setConfigDebugDomain", configDebugDomain);
    }
}
