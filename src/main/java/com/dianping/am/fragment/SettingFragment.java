/*
 * Settings screen that shows the app name and installed version, offers an update button when the
 * remote config reports a newer or expired version, and lists feedback, share and add-place
 * entries. onCreateView inflates the layout and builds the list, and onActivityCreated then fills
 * in version text and the update button from the config service. The update button opens a dialog
 * whose confirm action downloads the package on a background thread with a progress dialog, then
 * launches the package installer on the saved file. Location from the host activity's intent goes
 * to the add-place screen, and a flag set by list clicks goes to feedback.
 */
package com.dianping.am.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.app.NovaFragment;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.share.ShareHolder;
import com.dianping.share.ShareType;
import com.dianping.share.ShareUtil;
import com.dianping.util.Log;
import com.dianping.widget.ExpandableHeightListView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SettingFragment extends NovaFragment implements MApiRequestHandler {

    /**
     * Root view inflated in onCreateView; every view lookup in the other methods goes through it,
     * so they must run after onCreateView.
     */
    private View mThisView;
    private String[] listViewTexts;
    /**
     * Read from the host activity's intent extras, 0 when absent, and forwarded only to the
     * add-place screen.
     */
    private double mLat, mLng;
    /**
     * Sent as the "state" extra to feedback; starts at 0, the share row sets it to 0 and the
     * add-place row sets it to 1, so it reflects the last of those two clicks.
     */
    private int debugFlag;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so mThisView and the activity are both available for the
        // version lookups below.
        configService().refresh();
        updateVersionText();
        updateVersionButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mThisView = inflater.inflate(R.layout.fragment_settings, container,
                false);

        Button updateAppButton = (Button) mThisView
                .findViewById(R.id.update_app_button);
        // The button is shown but inert until updateVersionButton finds a newer version; otherwise
        // it stays this way.
        updateAppButton.setVisibility(View.VISIBLE);
        updateAppButton.setClickable(false);

        listViewTexts = new String[] { getString(R.string.tip_feedback),
                getString(R.string.tip_share_to_friends),
                getString(R.string.tip_poi_add) };
        initListView();

        mLat = getActivity().getIntent().getDoubleExtra("lat", 0);
        mLng = getActivity().getIntent().getDoubleExtra("lng", 0);

        return mThisView;
    }

    /**
     * Any failure, such as the package lookup throwing, is swallowed and the text views keep their
     * layout values.
     */
    private void updateVersionText() {
        try {
            TextView appNameTextView = (TextView) mThisView
                    .findViewById(R.id.app_name);
            TextView appVersionTextView = (TextView) mThisView
                    .findViewById(R.id.app_version);
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);

            appNameTextView.setText(getString(R.string.app_name));
            appVersionTextView.setText("Version " + pi.versionName);
        } catch (Exception e) {
        }
    }

    // 升级版本
    private void updateVersionButton() {
        final Button updateAppButton = (Button) mThisView
                .findViewById(R.id.update_app_button);
        // Only a newer or expired version enables the button; the label appends the raw config
        // "version" string, "0" when missing.
        if (hasNewVersion()) {
            updateAppButton.setEnabled(true);
            updateAppButton.setText(getString(R.string.tip_version_update)
                    + configService().getRootString("version", "0"));
            updateAppButton.setVisibility(View.VISIBLE);
            updateAppButton
                    .setBackgroundResource(R.drawable.btn_round_corner);
            updateAppButton.setClickable(true);
            updateAppButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showUpdateDialog();
                    Log.e("click");
                }
            });
        }
    }
    /**
     * Message text comes from config "tips", empty if absent; confirm starts the download before
     * dismissing, and cancel only dismisses.
     */
    protected void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("版本升级");
        builder.setMessage(configService().getRootString("tips", ""));
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.w("下载apk,更新");
                downloadApk();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    // 下载新版本
    protected void downloadApk() {
        // Declared final so the download thread below can update and dismiss it.
        final ProgressDialog pd; // 进度条对话框
        
        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();
        // Network reads and file writes run off the UI thread.
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                // The download address is the config "upgradeUrl" value, empty when missing.
                HttpGet get = new HttpGet(configService().getRootString("upgradeUrl", ""));
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                try {
                    HttpResponse response;
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // A negative length (unknown size) is kept as the max, but the length > 0
                    // check below then skips progress updates.
                    int length = (int) entity.getContentLength();
                    pd.setMax(length);
                    is = entity.getContent();
                    if (is != null) {

                        // Saved in the external storage root as app name plus config version plus
                        // ".apk", e.g. version "2.1" gives "<app name>2.1.apk"; installApk
                        // rebuilds this exact name, so both must change together.
                        File file = new File(
                                Environment.getExternalStorageDirectory(),
                                getString(R.string.app_name)+configService().getRootString("version", "0")+".apk");
                        fileOutputStream = new FileOutputStream(file);

                        // Copies in 1024-byte chunks and tracks the running total; a 3000-byte
                        // body reads 1024, 1024, 952 and sets progress to 1024, 2048, 3000.
                        byte[] b = new byte[1024];
                        int ch = 0;
                        int count = 0;
                        while ((ch = is.read(b)) != -1) {
                            fileOutputStream.write(b, 0, ch);
                            count += ch;
                            if (length > 0) {
                                pd.setProgress(count);
                            }
                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // The installer is launched only after the file has been flushed and closed.
                    installApk();
                    pd.dismiss();

                } catch (Exception e) {
                    // Any failure in the request or copy dismisses the progress dialog and reports
                    // the error by toast.
                    Log.e("ex", e.toString());
                    pd.dismiss();
                    // Toasts must be shown from the UI thread
                    final Activity activity = SettingFragment.this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "下载新版本失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } finally {
                    // Runs after both success and failure; closeQuietly skips nulls and ignores
                    // close errors, so closing the already closed file stream again is harmless.
                    closeQuietly(fileOutputStream);
                    closeQuietly(is);
                }
            }
        }.start();
    }
    
    /**
     * Closes a possibly null resource, discarding any IOException.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the downloaded file with ACTION_VIEW and the package-archive MIME type so the system
     * installer handles it; the file name must match the one downloadApk writes.
     */
    protected void installApk() {
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),getString(R.string.app_name)+configService().getRootString("version", "0")+".apk")),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }
    

    /**
     * True when config "expiredVersion" converted is at least the installed versionCode, or config
     * "version" converted is greater; e.g. installed 210 with version "2.2" gives 220 > 210, so
     * true. The comparison assumes the installed versionCode uses the same scale as
     * transVersionCode. Any exception, including a non-numeric version part, yields false.
     */
    private boolean hasNewVersion() {
        boolean hasNew = false;
        try {
            int versionCode = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;

            if ((transVersionCode(configService().getRootString(
                    "expiredVersion", "0")) >= versionCode)
                    || (transVersionCode(configService().getRootString(
                            "version", "0")) > versionCode)) {
                hasNew = true;
            }
        } catch (Exception ex) {
        }
        return hasNew;
    }

    /**
     * Weights dotted parts by 100, 10 and 1: "2.1.3" gives 213, "2.1" gives 210, "2" gives 200;
     * four or more parts give 0, and a non-numeric part throws NumberFormatException to the
     * caller.
     */
    private int transVersionCode(String versionName) {
        int versionCode = 0;
        Log.e("Version Name", versionName);
        String[] nums = versionName.split("\\.");
        switch (nums.length) {
        case 1:
            versionCode = Integer.valueOf(nums[0]) * 100;
            break;
        case 2:
            versionCode = Integer.valueOf(nums[0]) * 100
                    + Integer.valueOf(nums[1]) * 10;
            break;
        case 3:
            versionCode = Integer.valueOf(nums[0]) * 100
                    + Integer.valueOf(nums[1]) * 10
                    + Integer.valueOf(nums[2]) * 1;
            break;
        default:
            break;
        }
        return versionCode;
    }

    /**
     * Needs listViewTexts set first; each text becomes one row whose "title" key is bound to
     * R.id.title in the title_arrow_bar layout.
     */
    private void initListView() {
        ExpandableHeightListView listView = (ExpandableHeightListView) mThisView
                .findViewById(R.id.setting_list_view);
        ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < listViewTexts.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("title", listViewTexts[i]);
            listItems.add(map);
        }

        SimpleAdapter saListViewItems = new SimpleAdapter(getActivity(),
                listItems, R.layout.title_arrow_bar, new String[] { "title" },
                new int[] { R.id.title });
        listView.setAdapter(saListViewItems);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Dispatches by comparing the clicked row's title with the same string resources used to build
     * the list, so row order can change but titles must stay distinct.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long rowid) {
            HashMap<String, Object> item = (HashMap<String, Object>) parent
                    .getItemAtPosition(position);
            String title = (String) item.get("title");
            if(title.equals(getString(R.string.tip_feedback))){
                // The statistics event is recorded before the feedback screen opens.
                statisticsEvent("setting", "setting_feedback", "", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://feedback"));
                intent.putExtra("state", debugFlag);
                startActivity(intent);
            } else if (title.equals(getString(R.string.tip_share_to_friends))) {
                // Resets the flag, then hands an app-type share with fixed title, text and link to
                // ShareUtil.
                debugFlag = 0;
                ShareHolder sh = new ShareHolder();
                sh.setTitle("推荐一个好应用！");
                sh.setDesc("着急取钱找不到ATM？出门找不到厕所？生病找不到医院？开车在外找不到停车场？快用周边快查，一键查找周边ATM、厕所、医院、停车场、地铁站，出门必备神器有木有！ ");
                sh.setWebUrl("http://m.app.example/download/synthesislink?redirect="+3273);
                ShareUtil.gotoShareTo(getActivity(), ShareType.APP, sh, "setting", "setting_share");
            } else if (title.equals(getString(R.string.tip_poi_add))) {
                statisticsEvent("setting", "setting_addpoi", "", 0);
                // Sets the flag to 1 and forwards the stored coordinates to the add-place screen.
                debugFlag = 1;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://addshop"));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                startActivity(intent);
            }
        }
    }

    /**
     * All four MApiRequestHandler callbacks have empty bodies.
     */
    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
    }

}
