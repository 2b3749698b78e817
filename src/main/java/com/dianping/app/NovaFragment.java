package com.dianping.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.statistics.StatisticsService;

/**
 * Base of the app's fragments: the same service shortcuts as NovaActivity, taken from
 * DPApplication. While resumed it listens to the location service and gets onLocationChanged.
 */
public class NovaFragment extends Fragment implements LocationListener {

    @Override
    public void onResume() {
        super.onResume();
        LocationService ls = locationService();
        if (ls != null) {
            // Removed first so that a fragment that also added itself is held once.
            ls.removeListener(this);
            ls.addListener(this);
        }
    }

    @Override
    public void onPause() {
        LocationService ls = locationService();
        if (ls != null) {
            ls.removeListener(this);
        }
        super.onPause();
    }

    /**
     * Called on each status change of the location service while this fragment is resumed.
     */
    @Override
    public void onLocationChanged(LocationService sender) {
    }

    public Object getService(String name) {
        return DPApplication.instance().getService(name);
    }

    public MApiService mapiService() {
        return (MApiService) getService("mapi");
    }

    public LocationService locationService() {
        return (LocationService) getService("location");
    }

    public ConfigService configService() {
        return (ConfigService) getService("config");
    }

    /**
     * The held location, or null.
     */
    public Location location() {
        return NovaActivity.location(locationService());
    }

    public void statisticsEvent(String category, String action, String label, int value) {
        StatisticsService s = (StatisticsService) getService("statistics");
        if (s != null) {
            s.event(category, action, label, value, null);
        }
    }

    /**
     * Dismisses the managed dialog of the host screen, if any.
     */
    public void dismissDialog() {
        Activity a = getActivity();
        if (a instanceof NovaActivity) {
            ((NovaActivity) a).dismissDialog();
        }
    }
}
