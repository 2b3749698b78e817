package com.dianping.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.BaseAccountService;
import com.dianping.configservice.ConfigService;
import com.dianping.configservice.impl.DefaultConfigService;
import com.dianping.dataservice.http.impl.DefaultHttpService;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.image.impl.DefaultImageService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.impl.DefaultMApiDebugAgent;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.loader.SiteManager;
import com.dianping.loader.model.SiteSpec;
import com.dianping.locationservice.LocationService;
import com.dianping.locationservice.impl.DefaultLocationService;
import com.dianping.monitor.impl.DefaultMonitorService;
import com.dianping.statistics.StatisticsService;
import com.dianping.statistics.impl.MyStatisticsService;
import com.dianping.util.Log;

import java.util.HashMap;

/**
 * The application: a locator for the per-app services (getService, each made once on first use,
 * all made in createService), the site manager, and the start/resume/stop hooks of the app as a
 * whole. onApplicationStart runs when the first activity starts, onApplicationResume when that
 * activity then resumes, onApplicationStop when the last started activity stops (a configuration
 * change does neither).
 */
public class DPApplication extends Application {

    /**
     * The host activity of the plug-in loader, which dplocal:// and dpinner:// URLs open.
     */
    public static final String LOADER_HOST = "com.dianping.loader.MainActivity";

    private static DPApplication instance;

    private final HashMap<String, Object> services = new HashMap<String, Object>();
    private SiteManager siteManager;
    private CityConfig cityConfig;

    private int startedActivities;
    private boolean changingConfigurations;
    private boolean resumePending;

    public DPApplication() {
        // Set here, not in onCreate, so that it is available as early as possible.
        instance = this;
    }

    /**
     * The running application.
     */
    public static DPApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A debuggable build logs everything unless a level was set already.
        if (Log.LEVEL == Integer.MAX_VALUE && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.LEVEL = android.util.Log.VERBOSE;
        }
        registerActivityLifecycleCallbacks(new LifecycleTracker());
    }

    /**
     * The first activity started: the app came to the foreground.
     */
    public void onApplicationStart() {
        Log.d("app", "application start");
        // Made now, the config downloads while the splash shows, so that the main screen's update
        // check finds it.
        configService();
    }

    /**
     * The app came to the foreground and its first activity resumed.
     */
    public void onApplicationResume() {
        Log.d("app", "application resume");
    }

    /**
     * The last started activity stopped: the app went to the background.
     */
    public void onApplicationStop() {
        Log.d("app", "application stop");
    }

    /**
     * The service with this name ("mapi", "mapi_original", "mapi_debug", "http", "image",
     * "location", "config", "account", "statistics", "monitor"), made on first use; null for an
     * unknown name. Public, because some classes find it by reflection.
     */
    public Object getService(String name) {
        synchronized (services) {
            Object service = services.get(name);
            if (service == null && !services.containsKey(name)) {
                service = createService(name);
                services.put(name, service);
            }
            return service;
        }
    }

    /**
     * Makes the named service. All service construction is here.
     */
    protected Object createService(String name) {
        if ("mapi_original".equals(name)) {
            // The remaining transports and caches are the service's own defaults; the config is
            // handed over when "config" is made (it needs the mapi service itself).
            return new DefaultMApiService(this, userAgent(), (HttpService) getService("http"), null, null, null, null,
                    null);
        } else if ("mapi_debug".equals(name)) {
            // The debug agent wraps the original service and rewrites its requests' domains.
            return new DefaultMApiDebugAgent(this, (MApiService) getService("mapi_original"));
        } else if ("mapi".equals(name)) {
            return getService("mapi_debug");
        } else if ("http".equals(name)) {
            return new DefaultHttpService(this);
        } else if ("image".equals(name)) {
            return new DefaultImageService(this, (HttpService) getService("http"));
        } else if ("location".equals(name)) {
            return new DefaultLocationService(this);
        } else if ("config".equals(name)) {
            DefaultConfigService config = new DefaultConfigService(this, mapiService());
            Object original = getService("mapi_original");
            if (original instanceof DefaultMApiService) {
                ((DefaultMApiService) original).setConfigService(config);
            }
            return config;
        } else if ("account".equals(name)) {
            return new BaseAccountService(this);
        } else if ("statistics".equals(name)) {
            return new MyStatisticsService(this);
        } else if ("monitor".equals(name)) {
            return new DefaultMonitorService(this);
        }
        return null;
    }

    /**
     * The User-Agent of mapi requests, e.g. "MApi 1.0 (com.dianping.am 1.0; Android 15)".
     */
    private String userAgent() {
        return "MApi 1.0 (" + getPackageName() + " " + Environment.versionName() + "; Android "
                + Build.VERSION.RELEASE + ")";
    }

    public MApiService mapiService() {
        return (MApiService) getService("mapi");
    }

    public LocationService locationService() {
        return (LocationService) getService("location");
    }

    public AccountService accountService() {
        return (AccountService) getService("account");
    }

    public ConfigService configService() {
        return (ConfigService) getService("config");
    }

    public StatisticsService statisticsService() {
        return (StatisticsService) getService("statistics");
    }

    public synchronized CityConfig cityConfig() {
        if (cityConfig == null) {
            cityConfig = new CityConfig(this);
        }
        return cityConfig;
    }

    /**
     * The id of the current city.
     */
    public int cityId() {
        return cityConfig().currentCity().id();
    }

    public synchronized SiteManager siteManager() {
        if (siteManager == null) {
            siteManager = new SiteManager(this);
        }
        return siteManager;
    }

    /**
     * Points a dplocal:// or dpinner:// intent at the loader host (LOADER_HOST), with the current
     * site as extra "_site" when one is loaded. Other intents come back unchanged.
     */
    public Intent urlMap(Intent intent) {
        Uri uri = intent.getData();
        String scheme = uri == null ? null : uri.getScheme();
        if (!"dplocal".equals(scheme) && !"dpinner".equals(scheme)) {
            return intent;
        }
        Intent mapped = new Intent(intent);
        mapped.setClassName(this, LOADER_HOST);
        SiteSpec site = siteManager().site();
        if (site != null) {
            mapped.putExtra("_site", site);
        }
        return mapped;
    }

    /**
     * Counts started activities to find the app's start, resume and stop.
     */
    private class LifecycleTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            boolean first = startedActivities == 0 && !changingConfigurations;
            startedActivities++;
            changingConfigurations = false;
            if (first) {
                resumePending = true;
                onApplicationStart();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (resumePending) {
                resumePending = false;
                onApplicationResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0) {
                startedActivities--;
            }
            if (startedActivities == 0) {
                if (activity.isChangingConfigurations()) {
                    changingConfigurations = true;
                } else {
                    resumePending = false;
                    onApplicationStop();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
