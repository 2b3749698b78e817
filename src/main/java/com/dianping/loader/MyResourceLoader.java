/*
 * Builds and caches Resources for downloaded package files, so code can read resources from a file
 * other than the installed app. A lookup takes a context and a package name, finds the matching
 * file in the current site, resolves its dependencies and caches one loader per file id. The
 * AssetManager and Resources are built lazily in prepare.
 */
package com.dianping.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.loader.model.FileSpec;
import com.dianping.loader.model.SiteSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MyResourceLoader {

	static final HashMap<String, MyResourceLoader> loaders = 
			new HashMap<String, MyResourceLoader>();

	/**
	 * Plain string order of ids: a wildcard "foo*" over foo1, foo2 and foo10 returns foo2, the
	 * greatest string.
	 */
	private static final Comparator<FileSpec> comp = new Comparator<FileSpec>() {

		@Override
		public int compare(FileSpec lhs, FileSpec rhs) {
			return lhs.id().compareTo(rhs.id());
		}
		
	};
	
	AssetManager asm;

	Resources res;
	
	File path;
	
	boolean ready;
	
	MyResourceLoader(File path) {
		this.path = path;
	}
	
	MyResourceLoader(AssetManager asm, Resources res) {
		this.asm = asm;
		this.res = res;
		this.ready = true;
	}
	
	void prepare() {
		if (ready)
			return;

		try {
			AssetManager am = AssetManager.class.newInstance();
			// addAssetPath is called by reflection with the apk path, and the new Resources copy
			// the application's display metrics and configuration.
			am.getClass().getMethod("addAssetPath", String.class)
					.invoke(am, path.getAbsolutePath());
			Resources superRes = DPApplication.instance().getResources();
			Resources res = new Resources(am, superRes.getDisplayMetrics(),
					superRes.getConfiguration());
			this.asm = am;
			this.res = res;
		} catch (Exception exp) {
			// on failure asm and res stay unset
		}

		// Set even after a failure, so a broken file is not retried and the getters then return
		// null.
		ready = true;
	}
	
	public AssetManager getAssets() {
		prepare();
		return asm;
	}

	public Resources getResources() {
		prepare();
		return res;
	}

	public static MyResourceLoader getResourceLoader(SiteSpec site,
			FileSpec file) {
		MyResourceLoader rl = loaders.get(file.id());
		if (rl == null) {
			// Every dependency needs a spec and a loader, built and cached recursively, or no
			// loader is returned. The dependency loaders are not kept in this one.
			String[] deps = file.deps();
			if (deps != null) {
				for (int i = 0; i < deps.length; i++) {
					FileSpec pf = site.getFile(deps[i]);
					if (pf == null)
						return null;
					MyResourceLoader l = getResourceLoader(site, pf);
					if (l == null)
						return null;
				}
			}
			File dir = DPApplication.instance().getFilesDir();
			dir = new File(dir, "repo");
			if (!dir.isDirectory())
				return null;
			dir = new File(dir, file.id());
			// Expects files/repo/<id>/<md5>.apk, or 1.apk without an md5. Nothing is cached when
			// it is missing, so a later call checks again.
			File path = new File(dir, TextUtils.isEmpty(file.md5()) ? "1.apk": file.md5() + ".apk");
			if (!path.isFile())
				return null;
			rl = new MyResourceLoader(path);
			loaders.put(file.id(), rl);
		}

		return rl;
	}

	public static MyResourceLoader getResourceLoader(Context context, String packageName) {
		MyResourceLoader loader = null;
		if (TextUtils.isEmpty(packageName)) {
			// An empty package name wraps the application's own assets and resources in a new
			// ready loader on each call.
			loader = new MyResourceLoader(context.getApplicationContext().getAssets(), context.getApplicationContext().getResources());
		} else {
			SiteSpec site = null;
			if (context instanceof MainActivity) {
				site = ((MainActivity)context).getSite();
			} else if (context instanceof MapActivityA) {
				site = ((MapActivityA)context).getSite();
			} else if (context instanceof MapActivityG) {
				site = ((MapActivityG)context).getSite();
			}
			// Falls back to the application's current site when the context is none of the three
			// activities or has no site.
			if(site == null && context.getApplicationContext() instanceof DPApplication){
				SiteManager sm = ((DPApplication)context.getApplicationContext()).siteManager();
				site = sm.site();
			}
			if (site != null) {
				FileSpec f = search(site.files(), packageName);
				if (f != null) {
					loader = getResourceLoader(site, f);
				}
			}
		}
		return loader;
	}

	public static Resources getResources(Context context, String packageName){
		MyResourceLoader rl = getResourceLoader(context, packageName);
		return rl == null ? null : rl.getResources();
	}
	
	private static FileSpec search(FileSpec[] files, String packageName) {
		FileSpec spec = null;
		// A trailing * matches ids by prefix. Otherwise the first equal id wins, and null means no
		// match.
		if (packageName.endsWith("*")) {
			String prefix = packageName.substring(0, packageName.length() - 1);
			ArrayList<FileSpec> list = new ArrayList<FileSpec>();
			for (FileSpec f : files) {
				if (f.id().startsWith(prefix))
					list.add(f);
			}
			if (list.size() == 0)
				return spec;

			if (list.size() == 1)
				return list.get(0);

			Collections.sort(list, comp);
			return list.get(list.size() - 1);
		} else {
			for (FileSpec f : files) {
				if (f.id().equals(packageName)) {
					spec = f;
					break;
				}
			}
		}
		return spec;
	}

}
