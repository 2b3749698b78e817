package com.dianping.configservice;

/**
 * The app's remote config: one object whose fields are the root keys (version, expiredVersion,
 * tips, upgradeUrl, tunnelEnabled, tunnelTimeout, tunnelServerTimeout, tunnelBlacklist). Every
 * getter returns its default while the config is not loaded or the key is absent.
 */
public interface ConfigService {

    String getRootString(String key, String defaultValue);

    int getRootInt(String key, int defaultValue);

    boolean getRootBoolean(String key, boolean defaultValue);

    /**
     * Downloads the config again; listeners hear of the keys whose value changed.
     */
    void refresh();

    void addListener(String key, ConfigChangeListener listener);

    void removeListener(String key, ConfigChangeListener listener);
}
