package com.dianping.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.SimpleMsg;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.model.UserProfile;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * Base of the app's screens: a title bar above the content (see initCustomTitle), shortcuts to
 * the app's services, one managed dialog, statistics events and the location and login hooks.
 * While resumed it listens to the location service and gets onLocationChanged.
 */
public class NovaActivity extends DPActivity implements LocationListener {

    /**
     * The title bar's left button (or, for screens with their own title views, whatever the
     * subclass assigns).
     */
    protected ImageButton leftTitleButton;

    private TitleBar titleBar;
    private View titleShadow;
    private Dialog managedDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = initCustomTitle();
        if (titleBar != null) {
            titleBar.setTitle(getTitle());
            if (titleBar.getLeftButton() != null) {
                leftTitleButton = titleBar.getLeftButton();
            }
        }
    }

    /**
     * The title bar of this screen; by default the standard bar. Return
     * TitleBar.build(this, TitleBar.STYLE_NONE) when the layout brings its own title views.
     */
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, TitleBar.STYLE_STANDARD);
    }

    /**
     * Whether a thin shadow is drawn under the title bar.
     */
    protected boolean needTitleBarShadow() {
        return true;
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    @Override
    public void setContentView(int layoutResID) {
        FrameLayout frame = prepareFrame();
        if (frame == null) {
            super.setContentView(layoutResID);
            return;
        }
        getLayoutInflater().inflate(layoutResID, frame, true);
        finishFrame(frame);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        FrameLayout frame = prepareFrame();
        if (frame == null) {
            super.setContentView(view, params);
            return;
        }
        frame.addView(view, params);
        finishFrame(frame);
    }

    /**
     * The frame that holds the content under the title bar, or null when there is no bar.
     */
    private FrameLayout prepareFrame() {
        View bar = titleBar == null ? null : titleBar.getView();
        if (bar == null) {
            return null;
        }
        if (bar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(this);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return frame;
    }

    private void finishFrame(FrameLayout frame) {
        titleShadow = null;
        if (needTitleBarShadow()) {
            titleShadow = new View(this);
            titleShadow.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0x33000000, 0x00000000 }));
            int height = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
            frame.addView(titleShadow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            titleShadow.setVisibility(titleBar.isShown() ? View.VISIBLE : View.GONE);
        }
        super.setContentView((View) frame.getParent());
    }

    public void hideTitleBar() {
        if (titleBar != null) {
            titleBar.hide();
        }
        if (titleShadow != null) {
            titleShadow.setVisibility(View.GONE);
        }
    }

    public void showTitleBar() {
        if (titleBar != null) {
            titleBar.show();
        }
        if (titleShadow != null) {
            titleShadow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        if (titleBar != null) {
            titleBar.setSubtitle(subtitle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationService ls = locationService();
        if (ls != null) {
            // Removed first so that a screen that also added itself is held once.
            ls.removeListener(this);
            ls.addListener(this);
        }
    }

    @Override
    protected void onPause() {
        LocationService ls = locationService();
        if (ls != null) {
            ls.removeListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // services

    /**
     * The app's service with this name (see DPApplication.getService). Works before onCreate too.
     */
    public Object getService(String name) {
        return DPApplication.instance().getService(name);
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

    /**
     * The held location, or null.
     */
    public Location location() {
        return location(locationService());
    }

    /**
     * The location the service holds, decoded; null when it holds none.
     */
    static Location location(LocationService ls) {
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

    /**
     * The current city; never null.
     */
    public City city() {
        return DPApplication.instance().cityConfig().currentCity();
    }

    public int cityId() {
        return city().id();
    }

    // location

    /**
     * Called on each status change of the location service while this screen is resumed.
     */
    @Override
    public void onLocationChanged(LocationService sender) {
    }

    /**
     * Called when the user declines to wait for a position.
     */
    protected void onRequestGpsCanceled() {
    }

    // account

    /**
     * The signed-in user, or null.
     */
    public UserProfile getAccount() {
        AccountService as = accountService();
        if (as == null || (as.token() == null && as.profile() == null)) {
            return null;
        }
        UserProfile p = UserProfile.from(as.profile(), as.token());
        return p != null ? p : new UserProfile(as.token());
    }

    /**
     * Asks the user to sign in. This build has no sign-in screen, so the attempt ends at once:
     * onLoginCancel() runs on the next main-loop turn.
     */
    public void gotoLogin() {
        Log.i("account", "no sign-in available");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onLoginCancel();
                }
            }
        });
    }

    public void onLoginSuccess(AccountService sender) {
    }

    public void onLoginCancel() {
    }

    public void onAccountSwitched(UserProfile profile) {
    }

    // dialogs

    /**
     * Shows a cancelable progress dialog in place of any other managed dialog. Cancelling it
     * calls onProgressDialogCancel().
     */
    public void showProgressDialog(String message) {
        dismissDialog();
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (managedDialog == d) {
                    managedDialog = null;
                }
                onProgressDialogCancel();
            }
        });
        showManagedDialog(dialog);
    }

    public void onProgressDialogCancel() {
    }

    /**
     * Dismisses the managed dialog, if any.
     */
    public void dismissDialog() {
        Dialog d = managedDialog;
        managedDialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (Exception e) {
                // window already gone
            }
        }
    }

    /**
     * A message with one OK button; the listener may be null. It is not the managed dialog, so a
     * progress dialog shown right after it (feedback over 500 characters) leaves it standing.
     */
    public void showSimpleAlertDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).show();
    }

    /**
     * The server's message (title and content) with one OK button.
     */
    public void showMessageDialog(SimpleMsg msg) {
        if (msg == null) {
            return;
        }
        dismissDialog();
        showManagedDialog(new AlertDialog.Builder(this).setTitle(msg.title()).setMessage(msg.content())
                .setPositiveButton(android.R.string.ok, null).create());
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the dialog as the managed one, unless the screen is finishing.
     */
    protected void showManagedDialog(Dialog dialog) {
        if (isFinishing()) {
            return;
        }
        managedDialog = dialog;
        dialog.show();
    }

    // statistics

    public void statisticsEvent(String category, String action, String label, int value) {
        statisticsEvent(category, action, label, value, null);
    }

    /**
     * Forwards the event to the statistics service; extra may be null.
     */
    public void statisticsEvent(String category, String action, String label, int value, List<NameValuePair> extra) {
        StatisticsService s = statisticsService();
        if (s != null) {
            s.event(category, action, label, value, extra);
        }
    }
}
