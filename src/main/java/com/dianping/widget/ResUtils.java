/*
 * Resolves a drawable reference of the form [package:]type/name, using the package part to choose
 * which Resources to load from.
 */
package com.dianping.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dianping.loader.MyResourceLoader;
import com.dianping.util.Log;

class ResUtils {

	public static Drawable getDrawable(Context context, String src) {

		Drawable drawable = null;
		if (!TextUtils.isEmpty(src)) {

			String packageName = null;
			String type = null;
			String name = null;
			// Example: "pkg:drawable/icon" gives i=3, packageName "pkg", type "drawable" and name
			// "icon"; "drawable/icon" has no colon, so packageName stays null.
			int i = src.lastIndexOf(':');
			if (i > 0) {
				packageName = src.substring(0, i);
				int j = src.indexOf('/', i + 1);
				if (j <= 0) {
					Log.e("loader", "malformed cross-package identifier: " + src);
					return drawable;
				}
				type = src.substring(i + 1, j);
				name = src.substring(j + 1);
			} else {
				int j = src.lastIndexOf('/');
				if (j <= 0) {
					Log.e("loader", "malformed cross-package identifier: " + src);
					return drawable;
				}
				type = src.substring(0, j);
				name = src.substring(j + 1);
			}
			if (!"drawable".equals(type)) {
				Log.e("loader", "cross-package identifier must be drawable: " + src);
			} else {
				Resources res = MyResourceLoader.getResources(context, packageName);
				if (res == null) {
					Log.e("loader", "package not found in cross-package identifier: " + src);
				} else {
					// The id is looked up under this context's package name, not the parsed one;
					// zero means no such resource.
					int id = res.getIdentifier(name, type, context.getPackageName());
					if (id == 0) {
						Log.e("loader", "illegal cross-package identifier: " + src);
					} else {
						try {
							drawable = res.getDrawable(id);
						} catch (Exception e) {
							Log.e("loader", "fail to load cross-package identifier drawable: " + src, e);
						}
					}
				}
			}
		}
		// Null for a null or empty src, and whenever parsing, the type check, the lookup or
		// loading fails.
		return drawable;
	}

}
