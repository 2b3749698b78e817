/*
 * Main screen that shows the home fragment, overlays a search fragment on request, offers an
 * in-app update and starts the push service. On creation, if more than a day has passed since the
 * last update prompt, it compares configured version names with the installed version code, shows
 * the update dialog when newer, and broadcasts the push start. Accepting the update downloads the
 * package on a background thread into the cache directory. It then checks that the package name
 * and signers match the installed app, and only then launches the system installer. Back closes
 * the search overlay when one is registered; otherwise a second press within two seconds exits.
 */
package com.dianping.am.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.fragment.CategoryListFragment;
import com.dianping.am.fragment.HomeFragment;
import com.dianping.am.fragment.SearchFragment;
import com.dianping.app.DPActivity;
import com.dianping.app.NovaActivity;
import com.dianping.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends NovaActivity {

    /**
     * Set and cleared through registerSearchFragment and unregisterSearchFragment, and kept across
     * recreation through the saved state. This flag decides what Back does.
     */
    private boolean isSearchFragmentExist = false;

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final int INTERNAL_WAIT_TIME = 1000 * 60 * 60 * 24;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        setContentView(R.layout.activity_main);
        showHomeFragment();
        // Restored after the home fragment is placed. A null bundle means a fresh start, with the
        // flag left false.
        if (savedInstanceState != null) {
            isSearchFragmentExist = savedInstanceState.getBoolean("isSearchFragmentExist");
        }
        // The push start runs only inside this check.
        if (hasWaitForEnoughTime()) {
            if (hasNewVersion()) {
                showUpdateDialog();
                SharedPreferences sharedPreferences = DPActivity.preferences(this);
                // The timestamp is written only when the dialog is shown. Without a newer version,
                // the day check therefore keeps passing on every launch.
                sharedPreferences.edit().putLong("app_last_update_tip_time", System.currentTimeMillis()).commit();

            }
            startUpDpPush();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isSearchFragmentExist", isSearchFragmentExist);
        super.onSaveInstanceState(outState);
    }

    private void showHomeFragment() {
        HomeFragment homeFragment = new HomeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content, homeFragment);
        transaction.commit();
    }

    private void showCategoryListFragment() {
        CategoryListFragment categoryListFragment = new CategoryListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content, categoryListFragment);
        transaction.commit();
    }

    public void showSearchFragment(Bundle args) {
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added on top of the current fragment instead of replacing it, and put on the back stack
        // so Back removes it. Committing with state loss allowed lets this run even after the
        // state has been saved.
        transaction.add(R.id.content, searchFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private boolean hasWaitForEnoughTime() {
        SharedPreferences sharedPreferences = DPActivity.preferences(this);
        // A missing timestamp reads as 0, so the first launch always passes. For example, a prompt
        // 25 hours ago gives 90,000,000 ms, which is above the limit.
        long pastTime = System.currentTimeMillis() - sharedPreferences.getLong("app_last_update_tip_time", 0l);
        Log.e("" + pastTime);
        return pastTime > INTERNAL_WAIT_TIME;
    }

    protected void showUpdateDialog() {
        statisticsEvent("dilalog", "dialog_update_show", "", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        builder.setMessage(configService().getRootString("tips", ""));
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                statisticsEvent("dilalog", "dialog_update_yes", "", 0);
                downloadApk();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                statisticsEvent("dilalog", "dialog_update_later", "", 0);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    protected void downloadApk() {
        // Created and shown on the UI thread before the worker starts. The worker then sets its
        // maximum and progress and dismisses it.
        final ProgressDialog pd;    //进度条对话框
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();

        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(configService().getRootString("upgradeUrl", ""));
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                try {
                    File file = null;
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // getContentLength returns -1 when the size is unknown, and in that case the
                    // progress updates below are skipped.
                    int length = (int) entity.getContentLength();   //获取文件大小
                    pd.setMax(length);
                    is = entity.getContent();
                    if (is != null) {
                        // The name is app_name + config "version" + ".apk". For example, version
                        // "6.1.0" gives "<app_name>6.1.0.apk". installApk is handed this same file.
                        // It lies in the app's own cache, where no other app can replace it
                        // between the signer check and the install; the installer may read it.
                        file = new File(getCacheDir(),
                                getString(R.string.app_name) + configService().getRootString("version", "0") + ".apk");
                        fileOutputStream = new FileOutputStream(file);
                        file.setReadable(true, false);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        // Copies up to 1024 bytes at a time, and count is the running total. For
                        // example, a 3000-byte file reports 1024, 2048 and then 3000.
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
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

                    // A mismatch or missing file deletes any partial download and throws. The
                    // catch below then dismisses the dialog and shows the failure toast instead of
                    // installing.
                    if (file == null || !isSignedAsThisApp(file)) {
                        if (file != null) {
                            file.delete();
                        }
                        throw new IOException("package signature mismatch");
                    }

                    installApk(file);
                    pd.dismiss();

                } catch (Exception e) {

                    Log.e("ex", e.toString());
                    // toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(MainActivity.this, "下载新版本失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Closing again here covers the failure paths. Under the Closeable contract,
                    // closing an already closed stream has no effect.
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

        }.start();

    }

    //安装apk  
    protected void installApk(File apk) {
        // Hands the file to the system package installer through a file URI with the
        // package-archive MIME type, and the user confirms the install there.
        Intent intent = new Intent();
        //执行动作  
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型  
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Returns true only when the archive parses, both the archive and the installed app list at
     * least one signature, the archive's package name equals this app's, and the two signature
     * sets are equal. Comparing as sets ignores order. Any exception, such as an unparsable file,
     * yields false.
     */
    private boolean isSignedAsThisApp(File apk) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Version names from config are mapped by transVersionCode and compared with the installed
     * versionCode. An expiredVersion at or above it, or a version strictly above it, counts as
     * new. For example, installed 610 with version 6.2.0 gives 620 > 610, so true; any exception
     * returns false.
     */
    private boolean hasNewVersion() {
        try {
            PackageManager packageManager = getPackageManager();
            int versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
            if (transVersionCode(configService().getRootString("expiredVersion", "0")) >= versionCode
                    || transVersionCode(configService().getRootString("version", "0")) > versionCode) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Weights the first three dot-separated parts by 100, 10 and 1, so 6 gives 600, 6.1 gives 610
     * and 6.1.3 gives 613. Four or more parts give 0, and a non-numeric part throws
     * NumberFormatException.
     */
    private int transVersionCode(String versionName) {
        int result = 0;
        Log.e("Version Name", versionName);
        String nums[] = versionName.split("\\.");
        switch (nums.length) {
            case 1:
                result = Integer.valueOf(nums[0]).intValue() * 100;
                break;
            case 2:
                result = Integer.valueOf(nums[0]).intValue() * 100
                        + Integer.valueOf(nums[1]).intValue() * 10;
                break;
            case 3:
                result = Integer.valueOf(nums[0]).intValue() * 100
                        + Integer.valueOf(nums[1]).intValue() * 10
                        + Integer.valueOf(nums[2]).intValue();
                break;
        }
        return result;
    }

    /**
     * The handler clears the second-Back flag when this message arrives, 2000 ms after the first
     * press.
     */
    private static final int MSG_SECOND_BACK = 1;
    private boolean isSencondBackDown = false;

    private void startUpDpPush() {
        Intent push = new Intent("com.dianping.action.PUSH_START");
        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, and it lets the broadcast reach
        // receivers in apps that are in the stopped state.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // include stopped packages
            push.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        // The extra carries this app's package name under the key pushTag.
        push.putExtra("pushTag", getPackageName());
        Log.d("debug_push", "push=" + push.getAction() + " flag=" + push.getFlags());
        sendBroadcast(push);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With a search overlay registered, the base handling processes the key and the flag
            // is cleared. An exception from the base call is swallowed, and the key is still
            // reported as handled.
            if (isSearchFragmentExist) {
                try {
                    super.onKeyDown(keyCode, event);
                    isSearchFragmentExist = false;
                    return true;
                } catch (Exception e) {
                    return true;
                }
            } else {
                // The first Back outside search shows a toast and arms the flag, and a second
                // press within 2000 ms finishes the activity. removeMessages keeps at most one
                // reset pending.
                if (isSencondBackDown) {
                    finish();
                } else {
                    isSencondBackDown = true;
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mainActHandler.removeMessages(MSG_SECOND_BACK);
                    mainActHandler.sendEmptyMessageDelayed(MSG_SECOND_BACK, 2000);
                }
                return false;
            }
        } else {
            // Any key other than Back disarms a pending exit.
            isSencondBackDown = false;
            return false;
        }
    }

    /**
     * Created while the activity is being built, so its messages run on that thread's looper,
     * which is also where onKeyDown reads the flag.
     */
    private Handler mainActHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SECOND_BACK) {
                isSencondBackDown = false;
            }
        }
    };

    public void registerSearchFragment() {
        isSearchFragmentExist = true;
    }

    public void unregisterSearchFragment() {
        isSearchFragmentExist = false;
    }
}
