/*
 * Adds a debug-only panel to an options menu for pointing the app's API, location and statistics
 * endpoints at other hosts. Debugger is created with a Context and looks up the mapi_debug agent
 * once. dispatchCreateOptionsMenu adds the panel item and dispatchOptionsItemSelected opens the
 * dialog when that item is picked, both only while isDebug() holds. The dialog fills its three
 * fields from the current settings, lets preset buttons overwrite them, and writes them back on OK
 * or before a config or location refresh. It also lists package, session and device details.
 */
package com.dianping.am.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.accountservice.AccountService;
import com.dianping.am.R;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.locationservice.LocationService;
import com.dianping.statistics.impl.MyStatisticsService;
import com.dianping.util.Log;

public class Debugger {

    private Context mContext;
    private MApiDebugAgent mDebugAgent;

    /**
     * Debug mode is tied to the log level: any Log.LEVEL below Integer.MAX_VALUE counts as debug,
     * so setting it to the maximum hides the panel.
     */
    public static boolean isDebug() {
        return Log.LEVEL < Integer.MAX_VALUE;
    }

    public Debugger(Context context) {
        mContext = context;
        mDebugAgent = (MApiDebugAgent) DPApplication.instance().getService("mapi_debug");
    }

    public void dispatchCreateOptionsMenu(Menu menu) {
        if (isDebug()) {
            menu.add("Debug Panel").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    public void dispatchOptionsItemSelected(MenuItem item) {
        if (isDebug()) {
            // The item is recognised by its title alone, so this string must match the one added
            // in dispatchCreateOptionsMenu exactly.
            if ("Debug Panel".equals(item.getTitle())) {
                new DebuggerDialog(mContext).show();
            }
        }
    }

    /**
     * Listens both for its own dialog buttons (DialogInterface) and for the preset and refresh
     * buttons in the inflated layout (View).
     */
    class DebuggerDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener {

        EditText mApiDomain;
        EditText mLocateDomain;
        EditText mStatsDomain;

        TextView mVersionInfo;

        protected DebuggerDialog(Context context) {
            super(context);
            setupView(context);
        }

        public void setupView(Context context) {
            setTitle("Debug Panel");
            View view = LayoutInflater.from(context).inflate(R.layout.layout_debugger, null);
            mApiDomain = (EditText) view.findViewById(R.id.debugger_domain_api);
            // Each field starts with the value currently in effect, so pressing OK without edits
            // writes the same values back.
            mApiDomain.setText(mDebugAgent.switchDomain());
            view.findViewById(R.id.debugger_domain_api_dianping).setOnClickListener(this);
            view.findViewById(R.id.debugger_domain_api_51ping).setOnClickListener(this);

            mLocateDomain = (EditText) view.findViewById(R.id.debugger_domain_locate);
            mLocateDomain.setText(mDebugAgent.locateDebugDomain());
            view.findViewById(R.id.debugger_domain_locate_dianping).setOnClickListener(this);
            view.findViewById(R.id.debugger_domain_locate_51ping).setOnClickListener(this);

            mStatsDomain = (EditText) view.findViewById(R.id.debugger_domain_stats);
            mStatsDomain.setText(((MyStatisticsService) DPApplication.instance().getService("statistics")).uploadUrl());
            view.findViewById(R.id.debugger_domain_stats_dianping).setOnClickListener(this);
            view.findViewById(R.id.debugger_domain_stats_51ping).setOnClickListener(this);

            view.findViewById(R.id.debugger_refresh_config).setOnClickListener(this);
            view.findViewById(R.id.debugger_refresh_location).setOnClickListener(this);

            // Both buttons route to onClick(DialogInterface, int), which acts only on the positive
            // one; the negative button just closes the dialog and discards the edits.
            setButton(AlertDialog.BUTTON_POSITIVE, "确定", this);
            setButton(AlertDialog.BUTTON_NEGATIVE, "取消", this);

            mVersionInfo = (TextView) view.findViewById(R.id.debugger_version_info);
            initVersionInfo();

            setView(view);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                applyDomainChange();
            }
        }

        /**
         * Copies the three fields into the running services. Text is trimmed, and an empty field
         * is skipped, so clearing a field leaves the old endpoint in force instead of blanking it.
         * The API field drives two settings at once: the switch domain and the config debug
         * domain.
         */
        private void applyDomainChange() {
            String apiDomain = mApiDomain.getText().toString().trim();
            if (!TextUtils.isEmpty(apiDomain)) {
                mDebugAgent.setSwitchDomain(apiDomain);
                mDebugAgent.setConfigDebugDomain(apiDomain);
            }

            String locateDomain = mLocateDomain.getText().toString().trim();
            if (!TextUtils.isEmpty(locateDomain)) {
                mDebugAgent.setLocateDebugDomain(locateDomain);
            }

            String statsDomain = mStatsDomain.getText().toString().trim();
            if (!TextUtils.isEmpty(statsDomain)) {
                ((MyStatisticsService) DPApplication.instance().getService("statistics")).setUploadUrl(statsDomain);
            }
        }

        private void initVersionInfo() {
            // If any lookup throws, for example when the package is not found, the text view keeps
            // its layout text and the dialog still opens.
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                StringBuilder s = new StringBuilder();

                s.append("versionName=").append(pi.versionName).append('\n');
                s.append("versionCode=").append(pi.versionCode).append('\n');
                s.append("source=").append(Environment.source()).append('\n');
                s.append("source2=").append(Environment.source2()).append('\n');
                // debuggable is read from the installed package's flags, separately from the
                // log-level test in isDebug().
                s.append("debuggable=").append((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0).append('\n');
                s.append('\n');
                s.append('\n');

                s.append("deviceId=").append(Environment.deviceId()).append('\n');
                s.append("sessionId=").append(Environment.sessionId()).append('\n');
                s.append("token=").append(((AccountService) DPApplication.instance().getService("account")).token()).append('\n');
                s.append('\n');

                s.append("android.SDK=").append(Build.VERSION.SDK).append('\n');
                s.append("android.VERSION=").append(Build.VERSION.RELEASE).append('\n');
                s.append("android.ID=").append(Build.ID).append('\n');
                s.append("android.BRAND=").append(Build.BRAND).append('\n');
                s.append("android.MODEL=").append(Build.MODEL).append('\n');

                mVersionInfo.setText(s.toString());
            } catch (Exception e) {
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Preset buttons only fill the text fields; nothing takes effect until OK or one of
            // the refresh buttons applies them.
            if (id == R.id.debugger_domain_api_dianping) {
                mApiDomain.setText("http://yp.api.main.example/");
            } else if (id == R.id.debugger_domain_api_51ping) {
                mApiDomain.setText("http://yp.api.alt.example/");
            } else if (id == R.id.debugger_domain_locate_dianping) {
                mLocateDomain.setText("http://l.api.main.example/");
            } else if (id == R.id.debugger_domain_locate_51ping) {
                mLocateDomain.setText("http://l.api.alt.example/");
            } else if (id == R.id.debugger_domain_stats_dianping) {
                mStatsDomain.setText("http://stat.api.main.example/utm.js?v=yp_normal_android");
            } else if (id == R.id.debugger_domain_stats_51ping) {
                mStatsDomain.setText("http://stat.api.alt.example/utm.js?v=yp_normal_android");
            } else if (id == R.id.debugger_refresh_config) {
                // Edits are applied first so the refresh already goes to the hosts now in the
                // fields.
                applyDomainChange();
                ConfigService configService = (ConfigService) DPApplication.instance().getService("config");
                configService.refresh();
            } else if (id == R.id.debugger_refresh_location) {
                applyDomainChange();
                LocationService locationService = (LocationService) DPApplication.instance().getService("location");
                locationService.refresh();
            }
        }
    }
}
