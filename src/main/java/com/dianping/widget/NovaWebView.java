/*
 * Web view that rewrites the start of each URL passed to either loadUrl overload before loading
 * it, but only while Environment.isDebug() is true. The source and target prefixes come from two
 * strings in the "com.dianping.mapidebugagent" shared preferences. Outside debug, or when either
 * string is empty, the URL loads unchanged.
 */
package com.dianping.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dianping.app.Environment;

import java.util.Map;

public class NovaWebView extends WebView {

	public NovaWebView(Context context) {
		super(context);
	}

	public NovaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NovaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    
    private String replaceUrl(String oriUri){
    	String replaceUri=oriUri;
    	if(Environment.isDebug()&&!TextUtils.isEmpty(oriUri)){
    		String web_url_from_domin=getContext().getSharedPreferences("com.dianping.mapidebugagent", Context.MODE_PRIVATE).getString("web_url_from_string_dianping", "");
    		String web_url_to_domin=getContext().getSharedPreferences("com.dianping.mapidebugagent", Context.MODE_PRIVATE).getString("web_url_to_string_dianping", "");
    		
    		if(!TextUtils.isEmpty(web_url_from_domin) && !TextUtils.isEmpty(web_url_to_domin) && oriUri.startsWith(web_url_from_domin)){
    			replaceUri = oriUri.replaceFirst(web_url_from_domin, web_url_to_domin);
    		}
    	}
    	return replaceUri;
    }
    
    
    @Override
    public void loadUrl(String url) {
    	super.loadUrl(replaceUrl(url));
    }
    
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    	super.loadUrl(replaceUrl(url), additionalHttpHeaders);
    }
    
}
