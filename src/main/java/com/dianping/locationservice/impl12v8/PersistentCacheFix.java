/*
 * Clears the API service's persistent cache once per install. A flag in the "fix" shared
 * preferences makes later calls do nothing. The cache is reached by calling non-public methods
 * through reflection, and any failure is logged and swallowed.
 */
package com.dianping.locationservice.impl12v8;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.dataservice.mapi.impl.MApiCacheService;
import com.dianping.util.Log;

import java.lang.reflect.Method;

public class PersistentCacheFix {
	public static void clearPersistentCacheOnce() {
		try {
			MApiService mapi = DPApplication.instance().mapiService();
			SharedPreferences prefs = DPApplication.instance().getSharedPreferences("fix", Context.MODE_PRIVATE);
			boolean fixed = prefs.getBoolean("persistentCacheFixed_20120815", false);
			if (!fixed) {
				// Reflection chain: the service's cache() gives the cache wrapper, and its
				// cache0() gives the persistent store. If the service is not a DefaultMApiService,
				// invoke throws and the catch handles it.
				Method m = DefaultMApiService.class.getDeclaredMethod("cache");
				m.setAccessible(true);
				Object mapiCache = m.invoke(mapi);
				m = MApiCacheService.class.getDeclaredMethod("cache0");
				m.setAccessible(true);
				CacheService persistentCache = (CacheService) m.invoke(mapiCache);
				persistentCache.clear();
				Log.i("fix", "persistent cache cleared");
				// The flag is written only after clear() returns, so a failed attempt runs again
				// on the next call.
				prefs.edit().putBoolean("persistentCacheFixed_20120815", true).commit();
			}
		} catch (Throwable e) {
			Log.e("fix", "failed to clear persistent cache fix", e);
		}
	
	}
}
