/*
 * Shows a map screen whose fragment class comes from the launching intent, optionally loaded from
 * a downloaded code file. onCreate checks the site, fragment name and file code in turn and picks
 * a class loader, storing an error code when a step fails. createFragment builds the fragment
 * through that loader, or shows a toast, records statistics and falls back to the parent's
 * fragment. The resource getters return whatever setResources last supplied.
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

import com.dianping.app.DPGoogleMapActivity;
import com.dianping.app.Environment;
import com.dianping.loader.model.FileSpec;
import com.dianping.loader.model.SiteSpec;
import com.dianping.map.NVMapFragment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MapActivityG extends DPGoogleMapActivity {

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
	 * True only when onCreate found a usable class loader; createFragment resets it when
	 * instantiation throws, routing into the failure branch below.
	 */
	private boolean loaded;

	@Override
	protected NVMapFragment createFragment() {
		Exception exception = null;
		if (loaded) {
			try {
				// Uses the overridden getClassLoader. A missing public no-argument constructor, a
				// missing class or a type other than NVMapFragment all end here as error 261.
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
			// A code of 0 means onCreate succeeded but instantiation failed, so 250 is shown and
			// reported instead.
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
			// error_msg reads last-character-of-class-name|site-part|uri. With site id "shop",
			// version "3" and no data URI this class gives "G|3|". The id is used when there is no
			// version or the id already ends with it.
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
		// Reached on failure as well, so a default fragment is still shown.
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
		// Site, fragment name, loader and error are all fixed before the parent's onCreate, so a
		// fragment created inside that call sees them.
		super.onCreate(savedInstanceState);
		// Setup failures are reported here, with no error_exception entry since nothing has thrown
		// yet.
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
		// Returns the loader for the downloaded file when one was built, else the activity's own.
		return classLoader == null ? super.getClassLoader() : classLoader;
	}

	public SiteSpec getSite() {
		return site;
	}

	@Override
	public Intent urlMap(Intent intent) {
		Uri uri = intent.getData();
		// Local and inner links, matched case-insensitively, carry the current site under "_site"
		// for the next screen's onCreate.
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
		// Each getter returns the inherited value while its field is still null.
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
