package com.dianping.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * Base of the app's fragments: the same service shortcuts as NovaActivity, taken from
 * DPApplication. While resumed it listens to the location service and gets onLocationChanged.
 * Dialogs go to the host when it is a NovaActivity, so a screen has one managed dialog.
 */
public class NovaFragment extends Fragment implements LocationListener {

    private ProgressDialog ownDialog;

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

    @Override
    public void onDestroy() {
        dismissOwnDialog();
        super.onDestroy();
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

    public AccountService accountService() {
        return (AccountService) getService("account");
    }

    public StatisticsService statisticsService() {
        return (StatisticsService) getService("statistics");
    }

    /**
     * The app's own preference file (see DPActivity.preferences).
     */
    public SharedPreferences preferences() {
        return DPActivity.preferences(DPApplication.instance());
    }

    /**
     * The held location, or null.
     */
    public Location location() {
        LocationService ls = locationService();
        DPObject obj = ls == null || !ls.hasLocation() ? null : ls.location();
        if (obj == null) {
            return null;
        }
        try {
            return obj.decodeToObject(Location.DECODER);
        } catch (ArchiveException e) {
            Log.w("location", "unable to decode location", e);
            return null;
        }
    }

    public void statisticsEvent(String category, String action, String label, int value) {
        statisticsEvent(category, action, label, value, null);
    }

    public void statisticsEvent(String category, String action, String label, int value, List<NameValuePair> extra) {
        StatisticsService s = statisticsService();
        if (s != null) {
            s.event(category, action, label, value, extra);
        }
    }

    /**
     * Shows a cancelable progress dialog; cancelling it calls onProgressDialogCancel().
     */
    public void showProgressDialog(String message) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        dismissDialog();
        ProgressDialog dialog = new ProgressDialog(a);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (ownDialog == d) {
                    ownDialog = null;
                }
                onProgressDialogCancel();
            }
        });
        if (a instanceof NovaActivity) {
            ((NovaActivity) a).showManagedDialog(dialog);
        } else {
            ownDialog = dialog;
            dialog.show();
        }
    }

    public void onProgressDialogCancel() {
    }

    /**
     * Dismisses the managed dialog of the screen, if any.
     */
    public void dismissDialog() {
        dismissOwnDialog();
        Activity a = getActivity();
        if (a instanceof NovaActivity) {
            ((NovaActivity) a).dismissDialog();
        }
    }

    public void showToast(String message) {
        Activity a = getActivity();
        if (a != null) {
            Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void dismissOwnDialog() {
        ProgressDialog d = ownDialog;
        ownDialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (Exception e) {
                // window already gone
            }
        }
    }
}
