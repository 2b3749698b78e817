/*
 * Shows web pages in a WebView with a progress title bar, an error mask and load-time statistics.
 * onCreateView finds the WebView and a mask FrameLayout. onViewCreated applies settings and
 * installs the chrome and view clients from overridable factory methods; a null return keeps the
 * WebView's current client. DPWebChromeClient drives the title-bar progress and title.
 * DPWebViewClient times each load from onPageStarted to onPageFinished, covers the page with a
 * retry mask on errors, and sends non-web or marked links to an external app.
 */
package com.dianping.am.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.widget.CustomTitleView;
import com.dianping.am.widget.CustomWebTitleView;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * web显示fragment
 * 
 */
public class AMWebFragment extends AMFragment {

	private static final String LOG_TAG = AMWebFragment.class.getSimpleName();
	protected FrameLayout mMask;
	protected WebView mWebView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	/**
	 * 创建定制navigation bar
	 * 
	 * @return
	 */
	@Override
	protected CustomTitleView creatCustomTitleView() {
		// The root of layout_progress_with_text must be a CustomWebTitleView or this cast throws;
		// showProgress and hideProgress cast the title view the same way.
		CustomWebTitleView titleView = (CustomWebTitleView) LayoutInflater.from(getActivity())
				.inflate(R.layout.layout_progress_with_text, null);
		titleView.setTitle(getActivity().getTitle());
		// The back button in the title bar routes to onBackPressed.
		titleView.setBackClickLitener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		return titleView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web, container, false);
		mWebView = (WebView) view.findViewById(R.id.webview);
		mMask = (FrameLayout) view.findViewById(R.id.mask);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		WebSettings settings = mWebView.getSettings();
		setupWebSettings(settings);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebChromeClient wcc = createWebChromeClient();
		if (wcc != null) {
			mWebView.setWebChromeClient(wcc);
		}
		WebViewClient wvc = createWebViewClient();
		if (wvc != null) {
			mWebView.setWebViewClient(wvc);
		}
	}

	/**
	 * Overridable defaults: JavaScript and zoom controls on, form data and password saving off,
	 * and pages laid out with a wide viewport, zoomed out to fit.
	 */
	protected void setupWebSettings(WebSettings settings) {
		settings.setBuiltInZoomControls(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
	}

	protected WebChromeClient createWebChromeClient() {
		return new DPWebChromeClient();
	}

	protected WebViewClient createWebViewClient() {
		return new DPWebViewClient();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Swapping in plain clients detaches the inner-class clients, which reference this
		// fragment, so late WebView callbacks no longer reach its progress, title and mask code.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
	}

	/**
	 * 显示进度条
	 * 
	 * @param percent
	 *            进度
	 */
	protected void showProgress(int percent) {
		((CustomWebTitleView) getTitleView()).showProgress(percent);
	}

	protected void hideProgress() {
		((CustomWebTitleView) getTitleView()).hideProgress();
	}

	/**
	 * 打开外部浏览器链接
	 * 
	 * @param url
	 */
	protected void openExternalUrl(String url) {
		// Non-http schemes, or URLs no installed app can open, make startActivity throw; the user
		// then sees a short toast with the message and the URL.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(
					getActivity(),
					new StringBuilder(getString(R.string.prompt_website_unenable)).append("\n").append(url)
							.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Records one statistics entry with the page URL and load time in milliseconds, adding a tag
	 * only when tag is non-empty; onPageFinished passes null, so it sends no tag.
	 */
	private void doWebStatistics(String url, long elapse, String tag) {
		StatisticsService statistics = (StatisticsService) getService("statistics");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(10);
		params.add(new BasicNameValuePair("wurl", url));
		params.add(new BasicNameValuePair("elapse", String.valueOf(elapse)));
		if (!TextUtils.isEmpty(tag)) {
			params.add(new BasicNameValuePair("tag", tag));
		}
		statistics.record(params);
	}

	public class DPWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress is shown only below 100, because completion hides the bar in
			// onPageFinished; the title is refreshed on every tick.
			if (newProgress < 100) {
				// 显示进度
				showProgress(newProgress);
			}
			setTitle(view.getTitle());
		}
	}

	public class DPWebViewClient extends WebViewClient {
		/**
		 * Uptime stamps. errorMillis stays 0 until the first error, so before any error the finish
		 * check sees the whole uptime as the gap.
		 */
		private long startMillis = 0;
		private long errorMillis = 0;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shows progress with -1 at load start, before the chrome client reports real
			// percentages.
			showProgress(-1);
			startMillis = SystemClock.uptimeMillis();
			Log.i(LOG_TAG, "WEB: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A finish arriving within 200 ms after an error is treated as the end of the failed
			// load and skipped, so the error mask stays up. Example: an error at uptime 5000 and a
			// finish at 5120 give ds 120, which is skipped; a finish at 5300 gives 300 and
			// restores the page. ds of 0 also passes.
			long ds = SystemClock.uptimeMillis() - errorMillis;
			if (ds <= 0 || ds >= 200) {
				setTitle(mWebView.getTitle());
				hideProgress();
				// The mask is checked for null here; when present, its error content is cleared
				// and it is hidden.
				if (mMask != null) {
					mMask.setVisibility(View.GONE);
					mMask.removeAllViews();
				}
				mWebView.setVisibility(View.VISIBLE);
				// Load time is measured from the latest onPageStarted on this client.
				long elapse = SystemClock.uptimeMillis() - startMillis;
				doWebStatistics(url, elapse, null);
				Log.i(LOG_TAG, "WEB ELAPSE: " + elapse + "ms");
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Recorded so that an onPageFinished following this error within 200 ms is ignored.
			errorMillis = SystemClock.uptimeMillis();
			hideProgress();
			mWebView.setVisibility(View.INVISIBLE);
			mMask.removeAllViews();

			// The mask is cleared first, so each error inflates exactly one error layout into it
			// (attachToRoot true).
			LayoutInflater.from(getActivity()).inflate(R.layout.list_item_error, mMask, true);
			// Retry hides the mask and reloads; the WebView becomes visible again only in the next
			// accepted onPageFinished.
			mMask.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMask.setVisibility(View.GONE);
					mWebView.reload();
				}
			});

			// Defaults to the service message and switches to the network message when no
			// connected network is active; any failure in this lookup keeps the service message.
			String errorMsg = getString(R.string.prompt_service_unenable);
			try {
				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
						Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni == null || !ni.isConnected()) {
					errorMsg = getString(R.string.prompt_network_unenable);
				}
			} catch (Exception e) {
			}
			((TextView) mMask.findViewById(android.R.id.text1)).setText(errorMsg);
			mMask.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means the URL was handled here and the WebView will not load it. Only
			// the last branch defers to the default, so ordinary http and https links load in
			// place.
			boolean r = true;
			// Checks run in order: any scheme other than http or https, such as tel or mailto,
			// opens externally; so do the three listed site prefixes, and links carrying
			// tag=external as either the first (?) or a later (&) query parameter.
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				// 交给浏览器处理
				openExternalUrl(url);
			} else if (url.startsWith("http://maps.google.com/") || url.startsWith("http://www.youtube.com/")
					|| url.startsWith("http://market.android.com/")) {
				// 处理google map、youtube、market链接
				openExternalUrl(url);
			} else if (url.contains("&tag=external") || url.contains("?tag=external")) {
				// 处理外部浏览器
				openExternalUrl(url);
			} else {
				r = super.shouldOverrideUrlLoading(view, url);
			}
			return r;
		}
	}
}
