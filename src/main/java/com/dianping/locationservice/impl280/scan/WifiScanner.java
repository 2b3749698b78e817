/*
 * Collects WiFi access points into the inherited result list when a scan starts: first the
 * connected network, or an empty placeholder, then every scan result that does not equal it. If
 * WiFi is off, it adds nothing and sets the error message. It then posts a message to a
 * main-looper handler, which may show a dialog suggesting the user open WiFi settings. The dialog
 * is held back for the rest of the process by a static flag, and for good by a saved preference.
 * Statistics events record when the dialog is shown, each button press and checkbox selections.
 */
package com.dianping.locationservice.impl280.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.locationservice.impl280.model.WifiModel;
import com.dianping.locationservice.impl280.util.LocLogUtil;
import com.dianping.locationservice.impl280.util.StatUtil;
import com.dianping.locationservice.impl280.widget.PreferenceView;
import com.dianping.statistics.StatisticsService;

import java.util.List;

public class WifiScanner extends BaseScanner<WifiModel> {

	/**
	 * Preference key whose stored true value is read as "no longer show" and stops the dialog.
	 */
	private static final String K_IS_SHOW_ENABLE_WIFI_DIALOG = "isShowEnableWifiDialog";

	private static final int MSG_SHOW_DIALOG = 1001;

	/**
	 * This flag is static, so it is shared by every instance, and the dialog is offered at most
	 * once per process.
	 */
	private static boolean sHasSuggested = false;

	/**
	 * When Environment.source() equals one of these entries, the dialog wording uses "WLAN"
	 * instead of "WiFi".
	 */
	private static final String[] SOURCES = { "samsungdianxin" };

	private final WifiManager mWifiManager;

	private final SharedPreferences mPrefs;

	private final Handler mHandler;

	private StatisticsService mStatService;

	public WifiScanner(Context context) {
		super(context);
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		// The handler is bound to the main looper so the dialog is built and shown on the UI
		// thread, whatever thread onStartScan runs on.
		mHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
				case MSG_SHOW_DIALOG:
					showEnableWifiDialog();
					break;
				default:
					break;
				}
			}
		};

		// A failure here is only logged, and mStatService stays null when it is passed to
		// StatUtil.
		try {
			mStatService = (StatisticsService) DPApplication.instance()
					.getService("statistics");
		} catch (Throwable e) {
			LocLogUtil.e(e.toString());
		}
	}

	@Override
	protected void onStartScan() {
		if (!mWifiManager.isWifiEnabled()) {
			mHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
			mErrorMsg = "Wifi is not enabled";
		} else {
			doWifiScan();
		}
	}

	private void showEnableWifiDialog() {
		boolean isNoLongerShow = mPrefs.getBoolean(
				K_IS_SHOW_ENABLE_WIFI_DIALOG, false);
		// The flag is set before the dialog is built, so the dialog is not tried again in this
		// process even if show() later throws.
		if (!isNoLongerShow && !sHasSuggested) {
			sHasSuggested = true;

			StatUtil.statisticsEvent(mStatService, "dialog", "dialog_wifi", "",
					0);

			AlertDialog.Builder b = new AlertDialog.Builder(mContext);
			b.setTitle("提示");

			String wifiText = "WiFi";
			// If reading the source throws, the wording keeps the default "WiFi".
			try {
				String source = Environment.source();
				for (int i = 0; i < SOURCES.length; i++) {
					if (SOURCES[i].equals(source)) {
						wifiText = "WLAN";
						break;
					}
				}
			} catch (Throwable e) {
				LocLogUtil.e(e.toString());
			}

			b.setMessage("打开" + wifiText + "可以更准确地定位您的位置");

			final PreferenceView checkBox = new PreferenceView(mContext);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						StatUtil.statisticsEvent(mStatService, "locate5",
								"locate5_wifi_select", "不再提示", 0);
					}
				}
			});

			b.setView(checkBox);

			b.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(
							Settings.ACTION_WIFI_SETTINGS);
					// Android requires this flag to start an activity from a context that is not
					// an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					StatUtil.statisticsEvent(mStatService, "dialog",
							"dialog_wifi_yes", "", 0);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						LocLogUtil.w(e.toString());
					}
					// Both buttons save the checkbox state. Closing the dialog any other way saves
					// nothing, because no cancel listener is set.
					saveDialogPrefs(checkBox.isChecked());

					StatUtil.statisticsEvent(mStatService, "locate5",
							"locate5_wifi_select", "去设置", 0);
				}
			});

			b.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					saveDialogPrefs(checkBox.isChecked());

					StatUtil.statisticsEvent(mStatService, "dialog",
							"dialog_wifi_no", "取消", 0);
				}
			});

			Dialog d = b.create();
			// The system-alert window type lets a dialog built from a plain Context get a window,
			// and any exception from show() is logged.
			d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			try {
				d.show();
			} catch (Throwable e) {
				LocLogUtil.e(e.toString());
			}
		}
	}

	/**
	 * commit() writes synchronously, and a saved value of true suppresses every later dialog.
	 */
	private void saveDialogPrefs(boolean isNoLongerShow) {
		mPrefs.edit()
				.putBoolean(K_IS_SHOW_ENABLE_WIFI_DIALOG, isNoLongerShow)
				.commit();
	}

	private void doWifiScan() {
		WifiModel curWifiModel;
		WifiInfo info = mWifiManager.getConnectionInfo();
		// A null connection or an empty SSID produces a placeholder entry ("", "", 0), so the list
		// always starts with exactly one current-connection entry.
		if (info != null && !TextUtils.isEmpty(info.getSSID())) {
			curWifiModel = new WifiModel(info.getSSID(), info.getBSSID(),
					info.getRssi());
		} else {
			curWifiModel = new WifiModel("", "", 0);
		}
		mResultList.add(curWifiModel);

		List<ScanResult> scanResultList = mWifiManager.getScanResults();
		// If getScanResults() returns null, only the current-connection entry stays in the list.
		if (scanResultList != null) {
			for (ScanResult r : scanResultList) {
				WifiModel model = new WifiModel(r.SSID, r.BSSID, r.level);
				// A scan result equal to the current entry, by WifiModel.equals, is skipped so the
				// connected network is not listed twice.
				if (curWifiModel != null && model.equals(curWifiModel)) {
					continue;
				}
				mResultList.add(model);
			}
		}
	}

}
