/*
 * Shows the installed version name and compares the installed version code with the configured
 * version and expiredVersion values. When an update is indicated, it offers a dialog that opens
 * the configured upgradeUrl. Dotted config strings are converted by transVersionCode, and the
 * check reruns whenever the version key changes, through the listener added in onCreate and
 * removed in onDestroy. Other rows open feedback, terms and web pages through dplocal routes. A
 * headset-plug receiver, registered for the fragment's lifetime, can raise the log level.
 */
package com.dianping.am.about;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.app.AMFragment;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.util.Log;

public class AboutFragment extends AMFragment implements View.OnClickListener, ConfigChangeListener {

    private TextView mVersionCode;
    private Button mCheckVersion;
    private TextView mNewVersionDetail;
    private View mMayLikeLay;
    
    /**
     * Time of onCreate; the receiver measures its 1 to 6 second window from this value.
     */
    private long mStartMills;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                if (intent.getIntExtra("state", 0) == 1) {
                    // Only a plug-in (state 1) between 1 and 6 seconds after onCreate changes the
                    // level. For example, plugging in 3 s after opening sets Log.LEVEL to 2, while
                    // one at 0.5 s or 7 s does nothing.
                    if (System.currentTimeMillis() - mStartMills > 1000 && System.currentTimeMillis() - mStartMills < 6000) {
                        Log.LEVEL = 2;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy, so version updates stop reaching this fragment
        // once it is destroyed.
        configService().addListener("version", this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        mStartMills = System.currentTimeMillis();
        // Registered on the host activity, so onDestroy unregisters through the same activity.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_about, container, false);
        mVersionCode = (TextView) mView.findViewById(R.id.version_code);
        mCheckVersion = (Button) mView.findViewById(R.id.check_new_version);
        mCheckVersion.setOnClickListener(this);
        mNewVersionDetail = (TextView) mView.findViewById(R.id.new_version_detail);
        mNewVersionDetail.setVisibility(View.GONE);
        mView.findViewById(R.id.feed_back).setOnClickListener(this);
        mView.findViewById(R.id.clause).setOnClickListener(this);
        mView.findViewById(R.id.logo_dianping).setOnClickListener(this);
        mView.findViewById(R.id.logo_tuan).setOnClickListener(this);
        mView.findViewById(R.id.logo_more).setOnClickListener(this);
        mMayLikeLay = mView.findViewById(R.id.may_like_lay);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.tip_about));
        updateVersionText();
        updateVersionButton();
        mMayLikeLay.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        configService().removeListener("version", this);
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void updateVersionText() {
        try {
            // A failure to read package info leaves the version text as laid out, because the
            // exception is swallowed.
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            StringBuilder versionText = new StringBuilder();
            versionText.append(getString(R.string.soft_version) + " ").append(pi.versionName);
            mVersionCode.setText(versionText.toString());
        } catch (Exception e) {
        }
        hasNewVersion();
    }
    
    private void updateVersionButton(){
        // With an update indicated, the button is enabled and names the configured version, and
        // the tips text is shown. Otherwise the button is disabled with the up-to-date label and
        // the tips are hidden.
        if(hasNewVersion()){
            mCheckVersion.setEnabled(true);
            mCheckVersion.setText(new StringBuilder().append(getString(R.string.tip_version_update)).append(configService().getRootString("version", "0")).append(getString(R.string.tip_version)).toString());
            mNewVersionDetail.setText(configService().getRootString("tips", ""));
            mNewVersionDetail.setVisibility(View.VISIBLE);
        }else{
            mCheckVersion.setEnabled(false);
            mCheckVersion.setText(getString(R.string.prompt_version_now));
            mNewVersionDetail.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onConfigChange(String key, Object oldConfig, Object currentConfig) {
        if ("version".equals(key)) {
            updateVersionButton();
        }
    }
    
    /**
     * True when the installed versionCode is at or below the converted expiredVersion, or strictly
     * below the converted version. For example, installed 123 with version "1.3" (130) gives true,
     * but with "1.2.3" (123) gives false. Missing keys default to "0", which converts to 0. Any
     * exception, including a non-numeric part, yields false.
     */
    private boolean hasNewVersion(){
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            int versionCode = pi.versionCode;
            if((transVersionCode(configService().getRootString("expiredVersion","0")) >= versionCode)
                ||(transVersionCode(configService().getRootString("version","0")) > versionCode))
                return true;
            else
                return false;
        } catch (Exception e) {
            
        }
        return false;
    }
    
    /**
     * Weights up to three dot-separated parts as hundreds, tens and units: "2" gives 200, "2.5"
     * gives 250 and "2.5.1" gives 251. Four or more parts give 0, and non-numeric parts throw
     * NumberFormatException to the caller.
     */
    private int transVersionCode(String version){
        int ver = 0;
        String[] vers = version.split("\\.");
        switch (vers.length) {
            case 1:
                ver = Integer.valueOf(vers[0])*100;
                break;
            case 2:
                ver = Integer.valueOf(vers[0])*100+Integer.valueOf(vers[1])*10;
                break;
            case 3:
                ver = Integer.valueOf(vers[0])*100+Integer.valueOf(vers[1])*10+Integer.valueOf(vers[2]);
                break;
        }
        return ver;
    }

    /**
     * 版本更新
     */
    private void showUpdateDialog() {
        // With no tips value, the message falls back to the tips_version label plus the configured
        // version. The positive button opens upgradeUrl only when it is set and ignores failures
        // to start a viewer; the negative button does nothing beyond closing the dialog.
        showDialog(getString(R.string.prompt_version_newarrival), configService()
                .getRootString("tips", getString(R.string.tips_version) + ":"
                        + configService().getRootString("version", "")),
                getString(R.string.prompt_version_updatenow), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = configService().getRootString("upgradeUrl", null);
                        if (url != null) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }
                }, getString(R.string.prompt_seeyoulate), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The check is repeated here, so the dialog and its statistic happen only while an update
        // is still indicated.
        if (v.getId() == R.id.check_new_version) {
            if (hasNewVersion()) {
                showUpdateDialog();
                statisticsEvent("about", "about_update", "", 0);
            }
        } else if (v.getId() == R.id.feed_back) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://feedback")));
        } else if (v.getId() == R.id.clause) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://web?url=" + "http://m.api.shopguide.example/tos.html" + "&title=" + this.getResources().getString(R.string.tip_service))));
            statisticsEvent("about", "about_service", "", 0);
        } else if(v.getId() == R.id.logo_dianping){
            // The logo routes add openexternal=true to their query, and the terms route does not.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://web?url=" + "http://android.shopguide.example/m/&openexternal=true")));
        } else if(v.getId() == R.id.logo_tuan){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://web?url=" + "http://android.shopguide.example/tuan/&openexternal=true")));
        } else if(v.getId() == R.id.logo_more){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://web?url=" + "http://m.api.shopguide.example/sc/sys/apps_android.htm&title=" + this.getResources().getString(R.string.tip_yourfavirateapp)+"&openexternal=true")));
        }
    }

}
