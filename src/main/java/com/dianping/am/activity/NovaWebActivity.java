/*
 * Hosts one web page in a WebView, with its own title bar, a progress bar and an error mask laid
 * over the page. onCreate runs setupView, initView, initWebView and initMask in that order, so the
 * view fields are found before the settings and clients are attached. The inner DPWebViewClient
 * and DPWebChromeClient drive these shared widgets. Page start shows progress; a load error hides
 * the page and shows the mask; page finish shows the page, updates the title and reports load time
 * to the statistics and monitor services. URLs the WebView should not load itself go to other apps
 * through ACTION_VIEW intents.
 */
package com.dianping.am.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.app.Environment;
import com.dianping.app.NovaActivity;
import com.dianping.app.TitleBar;
import com.dianping.monitor.MonitorService;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;
import com.dianping.util.ViewUtil;
import com.dianping.widget.LoadingErrorView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registered as the WebView's DownloadListener in initWebView, so any download the page starts
 * goes to onDownloadStart.
 */
public class NovaWebActivity extends NovaActivity implements DownloadListener{
	/**
	 * 标题栏按钮
	 */
	protected ImageButton rightIconTitleButton;
	/**
	 * Alternative to rightIconTitleButton; setRightTextBarItem and setRightIconBarItem each show
	 * one of the two and hide the other.
	 */
	protected TextView rightTextTitleButton;

	private static final String TAG = NovaWebActivity.class.getSimpleName();
	protected WebView webView;
	protected View titleBar;
	/**
	 * Holds the error layout; it is shown after a load error and hidden again on a successful
	 * finish or a retry.
	 */
	protected FrameLayout mask;
	private TextView titleView;
	private ProgressBar progressView;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setupView();
		initView();
		initWebView();
		initMask();
	}
	@Override
	protected TitleBar initCustomTitle() {
		return TitleBar.build(this, TitleBar.STYLE_NONE);
	}

	protected void setupView() {
		setContentView(R.layout.web);
	}

	/**
	 * Any lookup may return null if a subclass layout lacks that id, which is why the mask, title,
	 * progress and left-button users check for null. The left button finishes the activity
	 * outright rather than stepping back through page history.
	 */
	private void initView() {
		webView = (WebView) findViewById(R.id.webview);
		mask = (FrameLayout) findViewById(R.id.mask);
		titleBar = findViewById(R.id.web_title_bar);
		titleView = (TextView) findViewById(android.R.id.title);
		progressView = (ProgressBar) findViewById(R.id.progress);
		leftTitleButton = (ImageButton) findViewById(R.id.left_title_button);
		rightIconTitleButton = (ImageButton) findViewById(R.id.right_title_button);
		rightTextTitleButton = (TextView) findViewById(R.id.right_text_title_button);

		if (leftTitleButton != null) {
			leftTitleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}

	/**
	 * Steps back through the WebView history and finishes the activity only when there is no
	 * earlier page.
	 */
	private void goBack() {
		if (webView.canGoBack())
			webView.goBack();
		else
			finish();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initWebView() {
		final WebSettings settings = webView.getSettings();
		setupWebSettings(settings);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		WebChromeClient wcc = createWebChromeClient();
        webView.setWebChromeClient(wcc);
		WebViewClient wvc = createWebViewClient();
		webView.setWebViewClient(wvc);
		webView.setDownloadListener(this);
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * The view returned by inflate is checked for LoadingErrorView; when it matches, retry hides
	 * the mask and reloads the current page.
	 */
	private void initMask() {
		if (mask != null){
			mask.removeAllViews();
			View v = getLayoutInflater().inflate(R.layout.error_item, mask, true);
			if(v instanceof LoadingErrorView){
				LoadingErrorView errorView = (LoadingErrorView)v;
				errorView.setCallBack(new LoadingErrorView.LoadRetry(){
					@Override
					public void loadRetry(View v) {
						hideMask();
						webView.reload();
					}
				});
			}
		}
	}
	/**
	 * Picks the mask text: the "service unavailable" message by default, switched to "check your
	 * network" when there is no active network or it is not connected. Any exception from the
	 * connectivity lookup keeps the default. The mask must contain a TextView with id
	 * android.R.id.text1.
	 */
	private void resetMask() {
		if (mask != null) {
			String errorMsg = "服务暂时不可用，请稍候再试";
			try {
				ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectMgr.getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					errorMsg = "无法连接到服务，请检查网络连接是否可用";
				}
			} catch(Exception e) {
			}
			((TextView)mask.findViewById(android.R.id.text1)).setText(errorMsg);
		}
	}
	/**
	 * Protected so subclasses can adjust settings. In debug builds the static
	 * setWebContentsDebuggingEnabled is looked up by reflection and invoked with a null receiver;
	 * if the platform lacks it, the exception is printed and ignored.
	 */
	protected void setupWebSettings(final WebSettings settings) {
		settings.setBuiltInZoomControls(false);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(getDatabasePath("databases").getAbsolutePath());
		settings.setAppCacheEnabled(true);
		settings.setGeolocationEnabled(true);
		if(Environment.isDebug()){
			try {
				Method method = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
				method.invoke(null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected WebChromeClient createWebChromeClient() {
		return new DPWebChromeClient(this);
	}

	protected WebViewClient createWebViewClient() {
		return new DPWebViewClient();
	}

	/**
	 * Plain clients replace the custom ones before destroy, so a late callback cannot reach this
	 * activity's widgets.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.destroy();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if(titleView != null)
			titleView.setText(title);
	}

	protected void showProgress(){
		if(progressView != null)
			ViewUtil.showView(progressView);
	}

	protected void hideProgress(){
		if(progressView != null)
			ViewUtil.hideView(progressView, true);
	}

	protected void showMask(){
		if (mask != null){
			ViewUtil.showView(mask);
		}
	}

	protected void hideMask(){
		if (mask != null){
			ViewUtil.hideView(mask, true);
		}
	}

	/**
	 * The stored context is what the geolocation AlertDialog is built on.
	 */
	public class DPWebChromeClient extends WebChromeClient {
		Context context;
        public DPWebChromeClient(Context context) {
            this.context = context;
        }
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
	        super.onProgressChanged(view, newProgress);
	        if (newProgress < 100)
	        	showProgress();
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			setTitle(title);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("是否允许" + origin + "使用您当前的位置？")
			       .setCancelable(true)
			       .setPositiveButton("允许",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						callback.invoke(origin, true, false);
					}
				}).setNegativeButton("不允许",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						callback.invoke(origin, false, false);
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * startMillis and errorMillis are uptime timestamps shared across callbacks to time each load
	 * and to tell a finish that follows an error from a real success.
	 */
	public class DPWebViewClient extends WebViewClient {
		private long startMillis, errorMillis;
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i(TAG, "WEB: " + url);
			showProgress();
			startMillis = SystemClock.uptimeMillis();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 刚报告过错误（200ms 内）时不当作加载成功处理
			long ds = (SystemClock.uptimeMillis() - errorMillis);
			if (ds <= 0 || ds >= 200){
				setTitle(webView.getTitle());
				hideProgress();
				hideMask();
				ViewUtil.showView(webView);
				long elapse = SystemClock.uptimeMillis() - startMillis;
				doWebStatistics(url, elapse, null);

                Log.i(TAG, "WEB ELAPSE: " + elapse + "ms");
                // Successful loads are reported with a fixed code of 200 and the elapsed time cast
                // to int milliseconds.
                int code = 200;
                MonitorService ms = (MonitorService)getService("monitor");
                ms.pv(0, "all.h5", 0, 0, code, 0, 0, (int)elapse);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Stamped first so that an onPageFinished arriving within 200 ms is skipped.
			errorMillis = SystemClock.uptimeMillis();
			hideProgress();
			// The page is hidden so the mask stands in for it; resetMask refreshes the text before
			// showMask reveals it.
			ViewUtil.hideView(webView, false);
			resetMask();
			showMask();

			MonitorService ms = (MonitorService)getService("monitor");
			ms.pv(0, "all.h5", 0, 0, errorCode, 0, 0, (int)(errorMillis - startMillis));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean ret = true;

			if (url.startsWith("js://_")) {
				// 拦截 js://_ 链接，不加载
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				if (url.startsWith("http://maps.google.com/")
						|| url.startsWith("http://www.youtube.com/")
						|| url.startsWith("http://market.android.com/")
						){
					openExternalUrl(url);
				}else if(url.contains("&tag=external") || url.contains("?tag=external")){
					openExternalUrl(url);
				}else{
					ret = super.shouldOverrideUrlLoading(view, url);
				}
			} else {
				openExternalUrl(url);
			}
			return ret;
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
			if(url.startsWith("js://_"))
				view.stopLoading();
			else
				super.onLoadResource(view, url);
		}
	}

	/**
	 * Any failure, such as no matching app or a malformed URI, is caught; a toast with the URL
	 * appears only in debug builds.
	 */
	protected void openExternalUrl(final String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (final Exception e) {
			if (Environment.isDebug()) {
				Toast.makeText(NovaWebActivity.this, "无法打开链接\n" + url, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Records wurl and elapse, adding tag only when it is non-empty.
	 */
	private void doWebStatistics(String url, long elapse, String tag) {
		StatisticsService statistics = (StatisticsService)getService("statistics");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(10);
        params.add(new BasicNameValuePair("wurl", url));
        params.add(new BasicNameValuePair("elapse", String.valueOf(elapse)));
        if(!TextUtils.isEmpty(tag))
        	params.add(new BasicNameValuePair("tag", tag));
        statistics.record(params);
	}

	/**
	 * 判断链接是否来自自家服务器
	 */
	protected boolean isFromDP(final String url) {
		boolean result = false;
		if (Environment.isDebug()) {
			result = true;
		} else {
			try {
				Uri uri = Uri.parse(url);
				String host = uri.getHost().toLowerCase(Locale.getDefault());
				if (host.endsWith(".appmain.example")
						|| host.endsWith(".apptest.example")) {
					result = true;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	 /**
	  * Does nothing when the layout has no text button.
	  */
	 public void setRightTextBarItem(String text, View.OnClickListener onClickListener) {
		 if (rightTextTitleButton != null){
			 rightTextTitleButton.setText(text);
			 rightTextTitleButton.setVisibility(View.VISIBLE);
			 rightIconTitleButton.setVisibility(View.GONE);
			 rightTextTitleButton.setOnClickListener(onClickListener);
		 }
	 }

	 /**
	  * Only the name "icon_share" is recognised, shown with the more_options drawable; any other
	  * name leaves the bar unchanged.
	  */
	 public void setRightIconBarItem(String icon, View.OnClickListener onClickListener) {
		 if (rightIconTitleButton != null && "icon_share".equals(icon)){
			 rightIconTitleButton.setImageDrawable(getResources().getDrawable(R.drawable.more_options));
			 rightIconTitleButton.setVisibility(View.VISIBLE);
			 rightTextTitleButton.setVisibility(View.GONE);
			 rightIconTitleButton.setOnClickListener(onClickListener);
		 }
	 }

	 public void hideRightBarItem() {
		 rightTextTitleButton.setVisibility(View.GONE);
		 rightIconTitleButton.setVisibility(View.GONE);
	 }

	 @Override
	 public void onBackPressed() {
		 if(leftTitleButton != null){
			 leftTitleButton.performClick();
		 }else{
			 super.onBackPressed();
		 }
	 }
}
