/*
 * Clears the persistent cache behind the app's MApi service on first use, then records a flag in a
 * private SharedPreferences file so later calls do nothing. The cache is reached through two
 * private accessors invoked by reflection. Any Throwable is logged and not rethrown, which leaves
 * the flag unset, so the next call tries again.
 */
package com.dianping.locationservice.impl11v1;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.dataservice.mapi.impl.MApiCacheService;
import com.dianping.util.Log;

import java.lang.reflect.Method;

public class PersistentCacheFix{
	/**
	 * Clears all persistent caches of the MApi service, only once.
	 */
	public static void clearPersistentCacheOnce(){
		try {
			// reaches into private members of the MApi service by reflection
			Method m;
			Object o;
			MApiService mapi = DPApplication.instance().mapiService();
			
			SharedPreferences p = DPApplication.instance().getSharedPreferences("fix", Context.MODE_PRIVATE);
			boolean b = p.getBoolean("persistentCacheFixed_20120815", false);
			if(!b){
				// Requires mapiService() to return a DefaultMApiService; any other type makes
				// invoke throw, which the catch logs.
				m = DefaultMApiService.class.getDeclaredMethod("cache");
				m.setAccessible(true);
				o = m.invoke(mapi);
				
				m = MApiCacheService.class.getDeclaredMethod("cache0");
				m.setAccessible(true);
				CacheService persistentCache = (CacheService)m.invoke(o);
				
				persistentCache.clear();
				
				Log.i("fix", "persistent cache cleared");
				// The flag is written only after clear() returned, so a failed clear is retried on
				// the next call.
				p.edit().putBoolean("persistentCacheFixed_20120815", true).commit();
			}
		} catch (Throwable e) {
			Log.e("fix", "failed to clear persistent cache fix", e);
		}
	}
}
