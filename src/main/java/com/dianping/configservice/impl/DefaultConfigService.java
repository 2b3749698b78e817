package com.dianping.configservice.impl;

import android.content.Context;

import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the config object through the mapi service, at creation and on refresh(), never from
 * cache. The response is a DPObject whose fields are the root keys. Known keys are read with their
 * type (see TYPES); any other key is read as a String. Listeners run on the thread the mapi
 * service reports on (the main thread).
 */
public class DefaultConfigService implements ConfigService, MApiRequestHandler {

    public static final String CONFIG_URL = "http://api.shopguide.example/config.bin";

    private static final String TAG = "config";

    /**
     * Root keys with a type other than String.
     */
    private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();

    static {
        TYPES.put("version", String.class);
        TYPES.put("expiredVersion", String.class);
        TYPES.put("tips", String.class);
        TYPES.put("upgradeUrl", String.class);
        TYPES.put("tunnelBlacklist", String.class);
        TYPES.put("tunnelEnabled", Boolean.class);
        TYPES.put("tunnelTimeout", Integer.class);
        TYPES.put("tunnelServerTimeout", Integer.class);
    }

    private final MApiService mapi;
    private final Map<String, List<ConfigChangeListener>> listeners = new HashMap<String, List<ConfigChangeListener>>();

    private MApiRequest request;
    /**
     * The last config object, null until one arrived.
     */
    private DPObject root;

    /**
     * Starts the first download at once. The context is not kept.
     */
    public DefaultConfigService(Context context, MApiService mapi) {
        this.mapi = mapi;
        refresh();
    }

    @Override
    public String getRootString(String key, String defaultValue) {
        Object v = read(root, key, String.class);
        return v instanceof String ? (String) v : defaultValue;
    }

    @Override
    public int getRootInt(String key, int defaultValue) {
        Object v = read(root, key, Integer.class);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    @Override
    public boolean getRootBoolean(String key, boolean defaultValue) {
        Object v = read(root, key, Boolean.class);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    @Override
    public synchronized void refresh() {
        if (mapi == null) {
            Log.w(TAG, "no mapi service, config not loaded");
            return;
        }
        if (request != null) {
            mapi.abort(request, this, true);
        }
        request = BasicMApiRequest.mapiGet(CONFIG_URL, CacheType.DISABLED);
        mapi.exec(request, this);
    }

    @Override
    public synchronized void addListener(String key, ConfigChangeListener listener) {
        List<ConfigChangeListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<ConfigChangeListener>();
            listeners.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(String key, ConfigChangeListener listener) {
        List<ConfigChangeListener> list = listeners.get(key);
        if (list != null) {
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(key);
            }
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        synchronized (this) {
            if (req != request) {
                return;
            }
            request = null;
        }
        if (!(resp.result() instanceof DPObject)) {
            Log.w(TAG, "config.bin returned no object");
            return;
        }
        update((DPObject) resp.result());
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        synchronized (this) {
            if (req != request) {
                return;
            }
            request = null;
        }
        Log.w(TAG, "config.bin request failed, keeping the last config");
    }

    /**
     * Takes a new config object and tells the listeners of each key whose value changed.
     */
    void update(DPObject newRoot) {
        DPObject oldRoot;
        Set<String> keys = new LinkedHashSet<String>(TYPES.keySet());
        Map<String, List<ConfigChangeListener>> snapshot = new HashMap<String, List<ConfigChangeListener>>();
        synchronized (this) {
            oldRoot = root;
            root = newRoot;
            keys.addAll(listeners.keySet());
            for (Map.Entry<String, List<ConfigChangeListener>> e : listeners.entrySet()) {
                snapshot.put(e.getKey(), new ArrayList<ConfigChangeListener>(e.getValue()));
            }
        }
        Log.i(TAG, "config loaded, version=" + getRootString("version", null));
        for (String key : keys) {
            Class<?> type = TYPES.containsKey(key) ? TYPES.get(key) : String.class;
            Object oldValue = read(oldRoot, key, type);
            Object newValue = read(newRoot, key, type);
            boolean changed = oldValue == null ? newValue != null : !oldValue.equals(newValue);
            List<ConfigChangeListener> list = snapshot.get(key);
            if (changed && list != null) {
                for (ConfigChangeListener l : list) {
                    l.onConfigChange(key, oldValue, newValue);
                }
            }
        }
    }

    /**
     * The field of obj as the given type, or null when obj is null or the field is absent.
     */
    private static Object read(DPObject obj, String key, Class<?> type) {
        if (obj == null || key == null || !obj.contains(key)) {
            return null;
        }
        Class<?> known = TYPES.get(key);
        if (known != null && known != type) {
            // asked with another type than the key has: read it as asked
            known = type;
        }
        Class<?> t = known == null ? type : known;
        if (t == Integer.class) {
            return obj.getInt(key);
        } else if (t == Boolean.class) {
            return obj.getBoolean(key);
        } else {
            return obj.getString(key);
        }
    }
}
