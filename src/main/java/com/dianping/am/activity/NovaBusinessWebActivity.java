/*
 * Hosts a WebView page whose starting URL comes from the launching intent. Before any page on an
 * isFromDP server is loaded, query placeholders such as agent=!, token=* or latitude=! are filled
 * with device, account and location values. A "*" placeholder is filled with whatever is
 * available, possibly an empty value. A "!" placeholder can defer the load: the URL is parked in
 * pendingUrl with a pendingEvent code, and the login and location callbacks later reload it. The
 * custom WebViewClient sends navigations back through loadUrl so every page gets the same filling.
 * Debug builds also show the current URL and the intent's stack text.
 */
package com.dianping.am.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.BaseAccountService;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.model.UserProfile;
import com.dianping.user.sso.IThirdSSOLogin;
import com.dianping.user.sso.ThirdSSOLoginFactory;
import com.dianping.util.Log;
import com.dianping.util.Utils;

public class NovaBusinessWebActivity extends NovaWebActivity {
    /**
     * Fallback URL when the intent carries none; shouldOverrideUrlLoading lets it load in the
     * WebView directly.
     */
    private static final String ABOUT_BLANK = "about:blank";
    private static final String TAG = NovaBusinessWebActivity.class.getSimpleName();
    /**
     * pendingEvent holds 0 or exactly one of these codes and is always compared with ==, never as
     * a bit mask.
     */
    private static final int PENDING_WAITING = 1;
    private static final int PENDING_ACCOUNT = 2;
    private static final int PENDING_GPS = 4;

    /**
     * Registered as a listener in onCreate and removed in onDestroy, so onLocationChanged only
     * fires while the activity lives.
     */
    private LocationService locationService = (LocationService) getService("location");

    /**
     * Paired with pendingEvent: both are set together when a load is deferred and reset to null/0
     * together before the URL is reloaded or dropped.
     */
    private String pendingUrl;
    private int pendingEvent;
    /**
     * Only assigned in debug builds; elsewhere they stay null, which is why onPageStarted checks
     * textUrl before using it.
     */
    private TextView textStack;
    private TextView textUrl;
    /**
     * Kept after openExternalUrl so onActivityResult can hand the result to the same login handler
     * that started the flow.
     */
    private IThirdSSOLogin ssoLogin;

    @Override
    protected void setupView() {
        setContentView(com.dianping.am.R.layout.business_web);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.locationService.addListener(this);
        // Debug-only: tapping either label opens a dialog with its text and a button that copies
        // that text to the clipboard.
        if (Environment.isDebug()) {
            textStack = (TextView) findViewById(com.dianping.am.R.id.stack);
            textUrl = (TextView) findViewById(com.dianping.am.R.id.url);
            textStack.setVisibility(View.VISIBLE);
            textUrl.setVisibility(View.VISIBLE);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NovaBusinessWebActivity.this).setMessage(((TextView) v).getText().toString());
                    builder.setPositiveButton("复制到剪贴板",new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the older android.text.ClipboardManager API, whose setText
                            // stores plain text.
                            ClipboardManager clip =  (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                            clip.setText(((TextView) v).getText().toString());
                            showToast("已经复制到剪贴板");
                            dialog.dismiss();
                        }
                    }).show();
                }
            };
            textStack.setOnClickListener(click);
            textUrl.setOnClickListener(click);
        }
        // A fresh start reads the URL from the intent, while a restart reloads the URL saved by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            String url = getUrl();
            // The "http" prefix check also admits https. When getUrl found no URL it returns
            // about:blank, which fails this check, so the activity shows the toast and finishes.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                loadUrl(url);
            } else {
                Toast.makeText(this, "非法url链接", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            String url = savedInstanceState.getString("url");
            // The saved URL is null when the WebView had no page yet, and then nothing is loaded.
            if (url != null) {
                loadUrl(url);
            }
        }
    }

    protected String getUrl() {
        String url = null;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            url = uri.getQueryParameter("url");
        }
        if (url == null) {
            url = getIntent().getStringExtra("url");
        }
        if (url == null || url.length() == 0) {
            url = ABOUT_BLANK;
            finish();
        }
        if (!TextUtils.isEmpty(utm())) {
            int index = url.indexOf('?');
            if (index < 0) {
                url += "?utm=" + utm();
            } else {
                url += "&utm=" + utm();
            }
        }
        return url;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's current URL, which already carries filled-in values, so a restore
        // reloads those values rather than the placeholders.
        outState.putString("url", webView.getUrl());
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new NovaBusinessWebViewClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.locationService.removeListener(this);
    }

    /**
     * Catches placeholder URLs that reach the WebView without passing through loadUrl. It backs
     * out of them, reloads them filled, and records when and which URL was reloaded so the echo of
     * that reload is ignored.
     */
    public class NovaBusinessWebViewClient extends DPWebViewClient {
        long exceptionMillis = 0;
        String exceptionUrl = null;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (hasRequestParam(url)) {
                // Leaves the unfilled URL and starts the filled load through the activity's
                // loadUrl; it may also be deferred for login or location.
                webView.goBack();
                loadUrl(url);
                exceptionMillis = SystemClock.uptimeMillis();
                exceptionUrl = url;
            } else {
                super.onPageStarted(view, url, favicon);
                if (textUrl != null) {
                    textUrl.setText(url);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Calls handleMessage directly instead of sending the message, so the pending URL is
            // resumed at once on this thread.
            if (ABOUT_BLANK.equals(url) && pendingEvent == PENDING_WAITING && pendingUrl != null) {
                forceAboutBlankFinishHandler.handleMessage(forceAboutBlankFinishHandler.obtainMessage(PENDING_WAITING));
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView itself load about:blank without any placeholder
            // processing.
            if (ABOUT_BLANK.equals(url)) {
                return false;
            }
            // When the base client does not handle the URL, it is routed through loadUrl so
            // placeholders are filled. Returning true in every case means the WebView never loads
            // it unprocessed.
            if (!super.shouldOverrideUrlLoading(view, url)) {
                // skip the url that onPageStarted has just reloaded
                long ds = SystemClock.uptimeMillis() - exceptionMillis;
                // Example: onPageStarted reloads U at uptime 1000. A call here for U at 1150 gives
                // ds=150 and is skipped, while one at 1250 gives ds=250 and loads. Before any
                // reload exceptionUrl is null, so nothing is skipped.
                if (!(ds >= 0 && ds < 200 && url != null && url.equals(exceptionUrl))) {
                    loadUrl(url);
                }
            }
            return true;
        }
    }

    // a page's sign-in link (dianping://sinassologin, wxssologin, qzonessologin) signs in through that service
    @Override
    protected void openExternalUrl(String url) {
        // The factory returns a handler for recognised sign-in URLs and null otherwise; null falls
        // through to the base class.
        ssoLogin = ThirdSSOLoginFactory.ssoLogin(url);
        if (ssoLogin != null) {
            ssoLogin.ssoLogin(url, this);
        } else {
            super.openExternalUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base class has handled the result; only the handler from the latest
        // openExternalUrl call receives it.
        if (ssoLogin != null) {
            ssoLogin.callback(requestCode, resultCode, data);
        }
    }

    public static String getSpecialUrlType(String url) {
        return null;
    }

    /**
     * clearCache(false) clears the WebView cache without deleting disk files. The reload goes
     * through loadUrl, so placeholders are filled again with current values.
     */
    public void refresh(String url) {
        webView.clearCache(false);
        loadUrl(url);
    }

    private void loadUrl(String url) {
        int queryIndex = url == null ? -1 : url.indexOf('?');
        // Logs only the part before '?', so filled values such as token stay out of the log.
        Log.d(TAG, "loadUrl url: " + (queryIndex < 0 ? url : url.substring(0, queryIndex)));
        if (url != null) {
            // The filled URL is checked again. Filled values no longer contain "=!" or "=*", so
            // the second pass normally reaches webView.loadUrl. A null result means the load was
            // deferred and pendingUrl/pendingEvent are already set.
            if (hasRequestParam(url)) {
                url = processParam(url);
                if (url != null) {
                    loadUrl(url);
                }
            } else {
                webView.loadUrl(url);
            }
        }
    }

    // only our own server's pages get placeholders filled; another site's are loaded as they are
    private boolean hasRequestParam(String url) {
        // Matches the fourteen placeholder names followed by "!" or "*" anywhere in the query text
        // by substring search. Since "newtoken=!" also contains "token=!", the token test already
        // accepts it. URLs without '?' or for which isFromDP is false always give false.
        boolean result = false;
        int index = url.indexOf('?');
        if (index >= 0 && isFromDP(url)) {
            String params = url.substring(index + 1);
            if (params.contains("agent=!") || params.contains("agent=*")) {
                result = true;
            } else if (params.contains("version=!") || params.contains("version=*")) {
                result = true;
            } else if (params.contains("screen=!") || params.contains("screen=*")) {
                result = true;
            } else if (params.contains("stack=!") || params.contains("stack=*")) {
                result = true;
            } else if (params.contains("cityid=!") || params.contains("cityid=*")) {
                result = true;
            } else if (params.contains("phone=!") || params.contains("phone=*")) {
                result = true;
            } else if (params.contains("token=!") || params.contains("token=*")) {
                result = true;
            } else if (params.contains("newtoken=!") || params.contains("newtoken=*")) {
                result = true;
            } else if (params.contains("latitude=!") || params.contains("latitude=*")) {
                result = true;
            } else if (params.contains("longitude=!") || params.contains("longitude=*")) {
                result = true;
            } else if (params.contains("accuracy=!") || params.contains("accuracy=*")) {
                result = true;
            } else if (params.contains("uuid=!") || params.contains("uuid=*")) {
                result = true;
            } else if (params.contains("address=!") || params.contains("address=*")) {
                result = true;
            } else if (params.contains("dpid=!") || params.contains("dpid=*")) {
                result = true;
            }
        }
        return result;
    }

    // "=*" placeholders are filled with whatever is available, "=!" ones wait for login or location
    private String processParam(String url) {
        // The whole URL passes through Utils.processParam first. It is then split at its first
        // '?', and head keeps that '?' so head + params rebuilds the URL.
        url = Utils.processParam(this, url);
        int index = url.indexOf('?');
        if (index >= 0) {
            String head = url.substring(0, index + 1);
            String params = url.substring(index + 1);
            // agent through phone need neither login nor location, so "!" and "*" are filled the
            // same way at once.
            if (params.contains("agent=!")) {
                params = params.replace("agent=!", "agent=android");
            }
            if (params.contains("agent=*")) {
                params = params.replace("agent=*", "agent=android");
            }
            if (params.contains("version=!")) {
                params = params.replace("version=!", "version=" + version());
            }
            if (params.contains("version=*")) {
                params = params.replace("version=*", "version=" + version());
            }
            if (params.contains("screen=!")) {
                params = params.replace("screen=!", "screen=" + screen());
            }
            if (params.contains("screen=*")) {
                params = params.replace("screen=*", "screen=" + screen());
            }
            if (params.contains("stack=!")) {
                params = params.replace("stack=!", "stack=" + stack());
            }
            if (params.contains("stack=*")) {
                params = params.replace("stack=*", "stack=" + stack());
            }
            if (params.contains("cityid=!")) {
                params = params.replace("cityid=!", "cityid=" + cityId());
            }
            if (params.contains("cityid=*")) {
                params = params.replace("cityid=*", "cityid=" + cityId());
            }
            if (params.contains("phone=!")) {
                params = params.replace("phone=!", "phone=" + phone());
            }
            if (params.contains("phone=*")) {
                params = params.replace("phone=*", "phone=" + phone());
            }
            // A "&" is prefixed so only a whole token parameter matches, and it is removed again
            // afterwards. Example: "newtoken=*&token=*" becomes "&newtoken=*&token=*", only the
            // second is replaced, and newtoken=* is left for its own step. With no account the
            // value is empty.
            if (params.contains("token=*")) {
                UserProfile account = getAccount();
                params = ("&" + params).replace("&token=*", "&token=" + (account == null ? "" : account.token())).substring(1);
            }
            // When no one is logged in, login is started and the partly filled URL is parked.
            // onLoginSuccess reloads it, and then only the remaining placeholders are filled.
            if (("&" + params).contains("&token=!")) {
                UserProfile account = getAccount();
                if (account == null) {
                    gotoLogin();
                    pendingUrl = head + params;
                    pendingEvent = PENDING_ACCOUNT;
                    return null;
                }
                params = ("&" + params).replace("&token=!", "&token=" + account.token()).substring(1);
            }
            if (params.contains("newtoken=*")) {
                String newtoken = ((BaseAccountService) accountService()).newToken();
                params = params.replace("newtoken=*", "newtoken=" + newtoken);
            }
            // The "!" form needs a real newToken result; if there is none, the load waits for
            // login just like token=!.
            if (params.contains("newtoken=!")) {
                String newtoken = ((BaseAccountService) accountService()).newToken();
                if (newtoken == null) {
                    gotoLogin();
                    pendingUrl = head + params;
                    pendingEvent = PENDING_ACCOUNT;
                    return null;
                }
                params = params.replace("newtoken=!", "newtoken=" + newtoken);
            }
            if (params.contains("uuid=!")) {
                params = params.replace("uuid=!", "uuid=" + Environment.uuid());
            }
            if (params.contains("uuid=*")) {
                params = params.replace("uuid=*", "uuid=" + Environment.uuid());
            }
            if (params.contains("dpid=!")) {
                params = params.replace("dpid=!", "dpid=" + dpid());
            }
            if (params.contains("dpid=*")) {
                params = params.replace("dpid=*", "dpid=" + dpid());
            }
            // Each "*" location value is left empty when no location is known or it cannot be
            // decoded, and the page still loads.
            if (params.contains("latitude=*")) {
                Location location = getCurrentLocation();
                if (location == null) {
                    params = params.replace("latitude=*", "latitude=");
                } else {
                    params = params.replace("latitude=*", "latitude=" + Location.FMT.format(location.latitude()));
                }
            }
            if (params.contains("longitude=*")) {
                Location location = getCurrentLocation();
                if (location == null) {
                    params = params.replace("longitude=*", "longitude=");
                } else {
                    params = params.replace("longitude=*", "longitude=" + Location.FMT.format(location.longitude()));
                }
            }
            if (params.contains("accuracy=*")) {
                Location location = getCurrentLocation();
                if (location == null) {
                    params = params.replace("accuracy=*", "accuracy=");
                } else {
                    params = params.replace("accuracy=*", "accuracy=" + location.accuracy());
                }
            }
            // The URI-encoded "Address" field is inserted only when the "Road" field is non-empty;
            // otherwise the value is empty.
            if (params.contains("address=*")) {
                DPObject locationObject = getLocationObject();
                if (locationObject == null) {
                    params = params.replace("address=*", "address=");
                } else if (!TextUtils.isEmpty(locationObject.getString("Road"))) {
                    params = params.replace("address=*", "address=" + Uri.encode(locationObject.getString("Address")));
                } else {
                    params = params.replace("address=*", "address=");
                }
            }
            // Within the "!" location values, the first missing one sets wait4Location and the
            // later checks are skipped.
            boolean wait4Location = false;
            if (!wait4Location && params.contains("latitude=!")) {
                Location location = getCurrentLocation();
                if (location == null) {
                    wait4Location = true;
                } else {
                    params = params.replace("latitude=!", "latitude=" + Location.FMT.format(location.latitude()));
                }
            }
            if (!wait4Location && params.contains("longitude=!")) {
                Location location = getCurrentLocation();
                if (location == null) {
                    wait4Location = true;
                } else {
                    params = params.replace("longitude=!", "longitude=" + Location.FMT.format(location.longitude()));
                }
            }
            if (!wait4Location && params.contains("accuracy=!")) {
                Location location = getCurrentLocation();
                if (location == null) {
                    wait4Location = true;
                } else {
                    params = params.replace("accuracy=!", "accuracy=" + location.accuracy());
                }
            }
            if (!wait4Location && params.contains("address=!")) {
                DPObject locationObject = getLocationObject();
                if (locationObject == null) {
                    wait4Location = true;
                } else if (!TextUtils.isEmpty(locationObject.getString("Road"))) {
                    params = params.replace("address=!", "address=" + Uri.encode(locationObject.getString("Address")));
                } else {
                    params = params.replace("address=!", "address=");
                }
            }
            if (wait4Location) {
                // Parks url, which is the Utils.processParam result before any replacement made
                // here. When the location arrives, every placeholder is therefore filled again.
                pendingUrl = url;
                pendingEvent = PENDING_GPS;
                // The service is refreshed only when its status is zero or below. The progress
                // dialog is shown unless the status is STATUS_FAILED, and the load stays deferred
                // either way.
                if (locationService.status() <= 0) {
                    locationService.refresh();
                }
                if (locationService.status() != LocationService.STATUS_FAILED) {
                    showProgressDialog("????????...");
                }
                return null;
            }
            return head + params;
        }
        // Without a '?' there is nothing to fill, and the Utils.processParam result is returned as
        // it is.
        return url;
    }

    @Override
    protected void onRequestGpsCanceled() {
    }

    private String version() {
        return Environment.versionName();
    }

    /**
     * Physical pixel size as width x height, e.g. 1080x1920.
     */
    private String screen() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    private String stack() {
        // Taken from the intent's "stack" extra; a missing extra yields an empty value.
        String stack = getIntent().getStringExtra("stack");
        if (stack == null) {
            stack = "";
        }
        return stack;
    }

    private String phone() {
        String phone;
        try {
            phone = Environment.phone();
            // Values of ten characters or fewer, null, and any exception all give an empty string;
            // an 11-character value is kept.
            if (phone == null || phone.length() <= 10) {
                phone = "";
            }
         } catch (Exception e) {
            phone = "";
        }
        return phone;
    }

    /**
     * With a data URI, "_utm" is read first, then "utm_", and the "utm" extra is not consulted;
     * without a data URI only that extra is read. A missing value becomes "".
     */
    private String utm() {
        Intent intent = getIntent();
        String utm;
        if (intent.getData() != null) {
            utm = intent.getData().getQueryParameter("_utm");
            if (utm == null) {
                utm = intent.getData().getQueryParameter("utm_");
            }
        } else {
            utm = getIntent().getStringExtra("utm");
        }
        if (utm == null) {
            utm = "";
        }
        return utm;
    }

    private String dpid() {
        String dpid = null;
        // Reads the dpid from the "mapi_original" service and falls back to "mapi". The result is
        // null unless one of them is a DefaultMApiService.
        Object mapi = DPApplication.instance().getService("mapi_original");
        if (mapi instanceof DefaultMApiService) {
            dpid = ((DefaultMApiService) mapi).getDpid();
        } else {
            mapi = DPApplication.instance().getService("mapi");
            if (mapi instanceof DefaultMApiService) {
                dpid = ((DefaultMApiService) mapi).getDpid();
            }
        }
        return dpid;
    }

    /**
     * Decodes the service's location object on each call; a decoding failure is logged and treated
     * like an unknown location.
     */
    public Location getCurrentLocation() {
        Location location;
        if (locationService.location() == null) {
            location = null;
        } else {
            try {
                location = locationService.location().decodeToObject(Location.DECODER);
            } catch (ArchiveException e) {
                e.printStackTrace();
                location = null;
            }
        }
        return location;
    }

    /**
     * Returns the service's location object undecoded, for the "Road" and "Address" fields.
     */
    private DPObject getLocationObject() {
        return locationService.location() == null ? null : locationService.location();
    }


    @Override
    public void onLocationChanged(LocationService sender) {
        // Only a load deferred for location reacts here. A null location with a negative status
        // shows a toast. A null location drops the parked URL without loading. Otherwise the URL
        // is reloaded, which runs processParam again and can wait once more if a value is still
        // missing.
        if (pendingEvent == PENDING_GPS) {
            if (sender.location() == null) {
                if (sender.status() < 0) {
                    Toast.makeText(this, "??????????", Toast.LENGTH_LONG).show();
                }
                dismissDialog();
                pendingUrl = null;
                pendingEvent = 0;
            } else {
                dismissDialog();
                String url = pendingUrl;
                pendingUrl = null;
                pendingEvent = 0;
                if (url != null) {
                    loadUrl(url);
                }
            }
        }
    }

    @Override
    public void onLoginSuccess(AccountService sender) {
        // Acts only when a token exists and this activity parked a URL for login. State is cleared
        // before loadUrl so a new deferral inside it can set fresh values.
        if (sender.token() != null && pendingEvent == PENDING_ACCOUNT && pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            pendingEvent = 0;
            loadUrl(url);
        }
    }

    @Override
    public void onLoginCancel() {
        super.onLoginCancel();
        // Cancelling a login that a "!" placeholder required closes the activity instead of
        // showing the page without the token.
        if (pendingEvent == PENDING_ACCOUNT) {
            pendingUrl = null;
            pendingEvent = 0;
            finish();
        }
    }

    /**
     * Resumes a URL parked with PENDING_WAITING and makes the WebView visible. onPageFinished
     * invokes it directly once about:blank has finished loading.
     */
    private final Handler forceAboutBlankFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PENDING_WAITING && pendingEvent == PENDING_WAITING && pendingUrl != null) {
                webView.setVisibility(View.VISIBLE);
                String url = pendingUrl;
                pendingUrl = null;
                pendingEvent = 0;
                loadUrl(url);
            }
        }
    };
}
