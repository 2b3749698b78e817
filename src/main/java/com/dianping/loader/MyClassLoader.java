package com.dianping.loader;

import com.dianping.app.DPApplication;
import com.dianping.loader.model.FileSpec;
import com.dianping.loader.model.SiteSpec;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;

/**
 * The class loader of a site file's code: files/repo/&lt;id&gt;/&lt;md5&gt;.apk (1.apk without md5),
 * one per file id, on top of the loaders of the files it depends on.
 */
public class MyClassLoader extends DexClassLoader {

	static final HashMap<String, MyClassLoader> loaders = new HashMap<String, MyClassLoader>();

	MyClassLoader[] depLoaders = new MyClassLoader[0];

	MyClassLoader(String dexPath, String optimizedDirectory, ClassLoader parent) {
		super(dexPath, optimizedDirectory, null, parent);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (MyClassLoader dep : depLoaders) {
			try {
				return dep.loadClass(name);
			} catch (ClassNotFoundException e) {
			}
		}
		return super.findClass(name);
	}

	/** Null when the file, a dependency or its apk is missing. */
	public static MyClassLoader getClassLoader(SiteSpec site, FileSpec file) {
		MyClassLoader cl = loaders.get(file.id());
		if (cl != null)
			return cl;
		ClassLoader parent = MyClassLoader.class.getClassLoader();
		String[] deps = file.deps();
		MyClassLoader[] depLoaders = new MyClassLoader[deps == null ? 0 : deps.length];
		if (deps != null) {
			int i = 0;
			for (String dep : deps) {
				FileSpec pf = site.getFile(dep);
				if (pf == null || (depLoaders[i++] = getClassLoader(site, pf)) == null)
					return null;
			}
		}
		File dir = new File(DPApplication.instance().getFilesDir(), "repo/" + file.id());
		File apk = new File(dir, file.md5() == null || file.md5().length() == 0 ? "1.apk" : file.md5() + ".apk");
		if (!apk.isFile())
			return null;
		File odex = new File(dir, "dexout");
		odex.mkdirs();
		cl = new MyClassLoader(apk.getAbsolutePath(), odex.getAbsolutePath(), parent);
		cl.depLoaders = depLoaders;
		loaders.put(file.id(), cl);
		return cl;
	}
}
