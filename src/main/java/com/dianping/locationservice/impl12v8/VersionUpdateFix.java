/*
 * Cleans up state left by a downloaded update APK, using keys in the preferences file named after
 * the package. rmOldUpdateFiles is the entry point. It first runs two one-off fixes, then removes
 * an update APK whose version is no newer than the installed one, along with the three update
 * keys. Package lookups that fail are swallowed, leaving the preferences untouched. getSha1Str is
 * a separate helper that turns a SHA-1 digest into lowercase hex.
 */
package com.dianping.locationservice.impl12v8;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dianping.configservice.ConfigService;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 临时更新解决 对之前版本的更新进行清除
 */
public class VersionUpdateFix {
	/**
	 * A null context does nothing. Example: installed 540 and stored 535 deletes files/535.apk and
	 * the keys. A stored 545, or a stored 0, keeps everything.
	 */
	public static void rmOldUpdateFiles(Context context){
		if(context == null)
			return;
		fixTuanPhoneNumberBug(context);
		fixUpdatedApkCanNotBeInstall(context);
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		if(sp != null && sp.contains("updateTemFileVersionCode")){
			try {
				int existVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				int updateFileVersion = sp.getInt("updateTemFileVersionCode", 0);
				if(updateFileVersion <= existVersionCode && updateFileVersion != 0){
					deleteApkFile(context, updateFileVersion);
					Editor ed = sp.edit();
					ed.remove("updateTemFileVersionCode");
					ed.remove("updateTemFileLength");
					ed.remove("updatefileok");
					ed.commit();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes the "version" marker only when the key is absent and the installed versionCode is
	 * exactly 530. Once the marker is present it is never rewritten.
	 */
	private static void fixTuanPhoneNumberBug(Context context){
		if(context == null)
			return;
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		if(sp != null && !sp.contains("version")){
			try {
				int existVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				if(530 == existVersionCode){
					Editor ed = sp.edit();
					ed.putString("version", "fix_tuan_phone_number_bug");
					ed.commit();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Deletes files/<code>.apk inside the app files directory, and does nothing if it is absent.
	 * Callers pass the update file's version here.
	 */
	private static void deleteApkFile(Context context , int existVersionCode){
		File temFile = new File(context.getFilesDir(), existVersionCode + ".apk");
		if (temFile.exists()) {
			temFile.delete();
		}
	}
	
	/**
	 * Acts only when "updatefileok" is true and the installed version is at most 531; a failed
	 * lookup also returns early. If the stored update version is newer but its APK is gone, the
	 * three update keys are cleared.
	 */
	private static void fixUpdatedApkCanNotBeInstall(Context context){
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		if(sp != null && sp.contains("updatefileok") && sp.getBoolean("updatefileok", false)){
			// Declared before the try so the comparison after it can read the value.
			int existVersionCode = 0;
			try{
				existVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				if(existVersionCode > 531)
					return;
			}catch(Exception e){
				return;
			}
			int updateFileVersion = sp.getInt("updateTemFileVersionCode", 0);
			if(updateFileVersion > existVersionCode){
				File updatedFile = new File(context.getFilesDir(), updateFileVersion + ".apk");
				if(!updatedFile.exists()){
					Editor ed = sp.edit();
					ed.remove("updateTemFileVersionCode");
					ed.remove("updateTemFileLength");
					ed.remove("updatefileok");
					ed.commit();
				}else{
					try{
						Method method = context.getClass().getMethod("getService", String.class);
						ConfigService cs = (ConfigService)method.invoke(context, "config");
					}catch(Exception e){
					}
				}
			}
		}
	}
	
	/**
	 * Returns 40 lowercase hex characters. A missing SHA-1 provider is rethrown unchecked.
	 */
	public static String getSha1Str(byte[] byteArray){
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("sha-1");
			md.update(byteArray);
			byte[] sha1 = md.digest();
			result = byte2hex(sha1);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("getSha1Str NoSuchAlgorithmException", e);
		}
		return result;
	}
	
	/**
	 * Masking with 0xFF turns negative bytes into 0 to 255, and single digits are zero-padded. For
	 * example (byte)10 gives "0a" and (byte)-1 gives "ff". An empty array gives "".
	 */
	private static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs;
	}
}
