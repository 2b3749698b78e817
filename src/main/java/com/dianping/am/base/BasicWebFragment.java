/*
 * Shows one web page in the fragment's WebView, taking its address, title and two flags from the
 * launching intent. onCreate reads them from the query parameters of the intent's data URI or, if
 * there is no URI, from intent extras, and closes the activity when no address is found.
 * onViewCreated then loads that address and sets the title. The web view client reads the shared
 * external-mode flag and start address on every navigation, and Home walks back through WebView
 * history.
 */
package com.dianping.am.base;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.app.AMWebFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BasicWebFragment extends AMWebFragment {

    private String mUrl;
    private String mTitle;
    private boolean mTitleStatic;
    private boolean mOpenexternal;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (getActivity().getIntent().getData() != null) {
            mUrl = getActivity().getIntent().getData().getQueryParameter("url");
            mTitle = getActivity().getIntent().getData().getQueryParameter("title");
            String tc = getActivity().getIntent().getData().getQueryParameter("titlestatic");
            // Only the exact strings "1" or "true" turn the flag on; "TRUE", "yes" or a missing
            // parameter leave it false.
            mTitleStatic = "1".equals(tc) || "true".equals(tc);
            String oe = getActivity().getIntent().getData().getQueryParameter("openexternal");
            mOpenexternal = "1".equals(oe) || "true".equals(oe);
            if (mUrl != null) {
                try {
                    // The address is URL-decoded with UTF-8 after being read; if decoding throws,
                    // the value as read is kept.
                    mUrl = URLDecoder.decode(mUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
        } else {
            // On the extras path the title-static flag is not read, so it stays false, and the
            // extra key is spelled openExternal rather than openexternal.
            mUrl = getActivity().getIntent().getStringExtra("url");
            mTitle = getActivity().getIntent().getStringExtra("title");
            mOpenexternal = getActivity().getIntent().getBooleanExtra("openExternal", false);
        }

        if (mUrl == null) {
            getActivity().finish();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // With a static title, the title passed in is ignored and the one from the intent is shown
        // every time.
        if (mTitleStatic) {
            super.setTitle(mTitle);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView.loadUrl(mUrl);
        setTitle(mTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes back one page while the WebView has history; either way the item is
                // then handed to the superclass and its result returned.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    return super.onOptionsItemSelected(item);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new MyWebViewClient();
    }

    public class MyWebViewClient extends DPWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // In external mode only the start page loads in-app; other links go outside
            if (mOpenexternal) {
                if (url.equals(mUrl)) {
                    return false;
                } else {
                    openExternalUrl(url);
                    return true;
                }
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
