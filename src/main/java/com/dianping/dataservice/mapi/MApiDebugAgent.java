package com.dianping.dataservice.mapi;

/**
 * Debug settings of the mapi service. A domain is a base like "http://127.0.0.1:8765/": a request
 * it applies to keeps its path and query and takes the base's scheme, host and port. null or ""
 * clears a setting.
 */
public interface MApiDebugAgent {

    /**
     * Sends HTTP through the proxy host:port; a null host means none.
     */
    void setProxy(String host, int port);

    /**
     * Applies to every mapi request unless a more specific domain applies.
     */
    void setSwitchDomain(String domain);

    String switchDomain();

    void setBookingDebugDomain(String domain);

    void setTDebugDomain(String domain);

    void setPayDebugDomain(String domain);

    void setMembercardDebugDomain(String domain);

    void setTakeawayDebugDomain(String domain);

    void setMenuDebugDomain(String domain);

    /**
     * Applies to location.bin, locate.bin and rgc.bin requests.
     */
    void setLocateDebugDomain(String domain);

    String locateDebugDomain();

    /**
     * Applies to the config request (path /config.bin).
     */
    void setConfigDebugDomain(String domain);
}
