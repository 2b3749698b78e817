/*
 * Deletes a downloaded update APK once the installed version code has reached the version the APK
 * was saved for, then drops the three preference keys that track that download. The saved version
 * is read from the preferences named after the package. The file is expected in the app's files
 * directory as "<version>.apk".
 */
package com.dianping.locationservice.impl11v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.File;

public class VersionUpdateFix {
	public static void rmOldUpdateFiles(Context context) {
		if (context == null) {
			return;
		}
		final String PREFERENCE_FILENAME = "updateTemFileVersionCode";
		final String PREFERENCE_FILELENGTH = "updateTemFileLength";
		final String PREFERENCE_FILEOK = "updatefileok";
		
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_FILENAME)) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				int versionCode = info.versionCode;
				int updateFileVersion = preferences.getInt(PREFERENCE_FILENAME, 0);
				// A saved version of 0 counts as none. A saved 120 with 121 installed deletes
				// "120.apk", while a saved 122 is kept.
				if (updateFileVersion <= versionCode && updateFileVersion != 0) {
					deleteApkFile(context, updateFileVersion);
					SharedPreferences.Editor edit = preferences.edit();
					edit.remove(PREFERENCE_FILENAME);
					edit.remove(PREFERENCE_FILELENGTH);
					edit.remove(PREFERENCE_FILEOK);
					edit.commit();
				}
			} catch (Exception e) {
			}
		}
	}
	
	private static void deleteApkFile(Context context, int existVersionCode) {
		File temFile = new File(context.getFilesDir(), existVersionCode + ".apk");
		if (temFile.exists()) {
			// The result of delete is ignored, so the keys are removed even when the file stays.
			temFile.delete();
		}
	}
}
