package com.dianping.configservice;

/**
 * Hears that a root key of the config changed. Values are String, Integer or Boolean; oldValue is
 * null at the first load.
 */
public interface ConfigChangeListener {

    void onConfigChange(String key, Object oldValue, Object newValue);
}
