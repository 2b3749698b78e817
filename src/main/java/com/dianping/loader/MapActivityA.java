/*
 * Shows a map screen whose fragment class is named in the launching intent and may come from a
 * downloaded code file. onCreate checks the intent and picks a class loader, recording an error
 * code on failure. createFragment then instantiates the class through getClassLoader, or reports
 * the failure and falls back to the parent's fragment. setResources swaps in the assets, resources
 * and theme that the getters return.
 */
package com.dianping.loader;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dianping.app.DPANMapActivity;
import com.dianping.app.Environment;
import com.dianping.loader.model.FileSpec;
import com.dianping.loader.model.SiteSpec;
import com.dianping.map.NVMapFragment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MapActivityA extends DPANMapActivity {

	/*
	 * 错误代码
	 * 250 - 未知原因错误
	 * 251 - 必须指定要加载的站点配置
	 * 252 - 必须指定要加载的碎版名称
	 * 255 - 碎版文件不存在
	 * 260 - 碎版文件载入错误
	 * 261 - 碎版类型异常
	 */
	private int error;

	private SiteSpec site;

	private String fragmentName;

	/**
	 * Set by onCreate when a usable class loader exists; createFragment clears it if instantiation
	 * throws, which sends it into the fallback path.
	 */
	private boolean loaded;

	@Override
	protected NVMapFragment createFragment() {
		Exception exception = null;
		if (loaded) {
			try {
				// Goes through the overridden getClassLoader. The class needs a public no-argument
				// constructor and must be an NVMapFragment, or the exception becomes error 261.
				Class<?> fragmentClass = getClassLoader().loadClass(fragmentName);
				Constructor<?> cons = fragmentClass.getConstructor();
				return (NVMapFragment) cons.newInstance();
			} catch (Exception exp) {
				exception = exp;

				loaded = false;

				this.error = 261;
			}
		}
		if (!loaded) {
			// An error of 0 means setup passed but loading failed, so it is shown and reported as
			// 250.
			String msg = "无法载入页面 #" + (error == 0 ? 250 : error);
			if (exception != null && Environment.isDebug()) {
				msg += "\n" + exception.toString();
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

			List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
			nvps.add(new BasicNameValuePair("error_code", String
					.valueOf(error > 0 ? error : 250)));
			StringBuilder sb = new StringBuilder();
			String className = getClass().getName();
			// error_msg is last-character-of-class-name|site-part|uri. For this class with site id
			// "shop", version "3" and no data URI it is "A|3|". The version is used only when set
			// and not already a suffix of the id.
			sb.append(className.charAt(className.length() - 1)).append('|');
			if (site != null) {
				if (site.version() != null && !site.id().endsWith(site.version()))
					sb.append(site.version());
				else
					sb.append(site.id());
			}
			sb.append('|');
			Uri uri = getIntent().getData();
			sb.append(uri == null ? "" : uri.toString());
			nvps.add(new BasicNameValuePair("error_msg", sb.toString()));
			if (exception != null) {
				nvps.add(new BasicNameValuePair("error_exception",
						exception.toString()));
			}
			statisticsService().record(nvps);
		}
		// Also reached after a failure, so the screen gets the parent's default fragment instead
		// of none.
		return super.createFragment();
	}

	/*
	 * 碎版类加载器
	 */
	private MyClassLoader classLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		/* 检查站点参数是否传入 */
		site = intent.getParcelableExtra("_site");
		if (site == null) {
			// 错误代码为251
			this.error = 251;
		} else {
			/* 检查碎版名称 */
			fragmentName = intent.getStringExtra("_fragment");
			if (TextUtils.isEmpty(fragmentName)) {
				// 错误代码为252
				this.error = 252;
			} else {
				/* 获取文件代码 */
				String code = intent.getStringExtra("_code");
				if (TextUtils.isEmpty(code)) {
					/* 沿用默认系统类加载器 */
					loaded = true;
				} else {
					FileSpec fs = site.getFile(code);
					if (fs == null) {
						// 错误代码为255
						this.error = 255;
					} else {
						classLoader = MyClassLoader.getClassLoader(site, fs);
						loaded = classLoader != null;
						if (!loaded) {
							// 错误代码为260
							this.error = 260;
						}
					}
				}
			}
		}
		// Every field createFragment reads is settled before this call, so a fragment created
		// during it sees the outcome.
		super.onCreate(savedInstanceState);
		// Reports setup failures at once, without error_exception since no exception exists at
		// this stage.
		if (!loaded && error > 0) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
			nvps.add(new BasicNameValuePair("error_code", String
					.valueOf(error)));
			StringBuilder sb = new StringBuilder();
			String className = getClass().getName();
			sb.append(className.charAt(className.length() - 1)).append('|');
			if (site != null) {
				if (site.version() != null && !site.id().endsWith(site.version()))
					sb.append(site.version());
				else
					sb.append(site.id());
			}
			sb.append('|');
			Uri uri = getIntent().getData();
			sb.append(uri == null ? "" : uri.toString());
			nvps.add(new BasicNameValuePair("error_msg", sb.toString()));
			statisticsService().record(nvps);
		}
	}

	@Override
	public ClassLoader getClassLoader() {
		// Returns the file-specific loader when onCreate built one, so classes resolve from that
		// file.
		return classLoader == null ? super.getClassLoader() : classLoader;
	}

	public SiteSpec getSite() {
		return site;
	}

	@Override
	public Intent urlMap(Intent intent) {
		Uri uri = intent.getData();
		// Only dplocal and dpinner links get the current site under "_site", the key onCreate
		// reads, so the next screen resolves files from the same site.
		if (uri != null && uri.getScheme() != null
				&& ("dplocal".equalsIgnoreCase(uri.getScheme()) || "dpinner".equalsIgnoreCase(uri.getScheme())))
			intent.putExtra("_site", site);
		return super.urlMap(intent);
	}

	private AssetManager assetManager;

	private Resources resources;

	private Theme theme;

	@Override
	public AssetManager getAssets() {
		// Each of these getters falls back to the inherited value while its field is null.
		return assetManager == null ? super.getAssets() : assetManager;
	}

	@Override
	public Resources getResources() {
		return resources == null ? super.getResources() : resources;
	}

	@Override
	public Theme getTheme() {
		return theme == null ? super.getTheme() : theme;
	}

	public void setResources(AssetManager asm, Resources res, Theme theme) {
		this.assetManager = asm;
		this.resources = res;
		this.theme = theme;
	}

}
