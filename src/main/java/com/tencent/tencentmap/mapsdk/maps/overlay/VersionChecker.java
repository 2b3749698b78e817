/*
 * Prepares on-disk map data at startup. initialize() reads a version file to set the static
 * needMigrate and needUpdate flags. It deletes the old v1 data directory when migration is needed
 * and copies bundled asset files into the config and map data directories. The flags decide both
 * the deletion and whether existing asset copies are overwritten, so the check must run before
 * copyAssets.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VersionChecker {
	
	// version
	// v1 老版本
	// v2 新版本
	public static boolean needMigrate = false;
	public static boolean needUpdate = false;

	private void checkVersionFile(Context context) {
		needMigrate = false;
		needUpdate = false;
		String appVersionName = getVersionName();
		try {
			File cfgDir = StorageLocator.getInstance().getConfigDir(context);
			if (!cfgDir.exists()) {
				cfgDir.mkdirs();
			}
			File version = new File(cfgDir, "version.dat");
			if(!version.exists()){
				// 没有，说明是新安装的版本或者是第一次升级，按照需要迁移
				needMigrate = true;
				needUpdate= true;
			}else{
				// 版本文件存在，根据格式解析版本号
				// v1 old version
				// v2 new version
				// 格式为 v<number>@version name
				InputStream is = null;
				is = new FileInputStream(version);
				byte[] buf = FileUtils.readAllBytes(is);
				is.close();
				String ver = new String(buf);
				String[] fields = ver.split("@");
				needMigrate = !fields[0].equals("v2");
				needUpdate = fields.length != 2 
						|| !fields[1].equals(appVersionName); 
			}
			// Rewriting the file with the current marker means the next start with the same app
			// version finds nothing to migrate or update.
			if(needMigrate || needUpdate){
				// 更新版本文件
				OutputStream os = new FileOutputStream(version, false);
				byte[] buf = ("v2@" + appVersionName).getBytes();
				os.write(buf);
				os.flush();
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getVersionName() {
		return "1.5.1.38";
	}
	
	public void initialize(Context context){
		prepare(context);
	}


	private void prepare(Context context){
		checkVersionFile(context);
		if(needMigrate){
			// 删除旧版本 v1 的数据目录
			String oldVerion = "v1";
			// This path from getMapDataDir is kept only when getMapDataDirOrThrow throws
			// FileNotFoundException.
			File lowerVesion = new File(StorageLocator.getInstance()
					.getMapDataDir(context).getAbsolutePath(),oldVerion);

			try {
				lowerVesion = new File(StorageLocator.getInstance()
						.getMapDataDirOrThrow(context).getAbsolutePath(),
						oldVerion);
			} catch (FileNotFoundException e) {}
			FileUtils.deleteRecursively(lowerVesion);
		}
		copyAssets(context);
	}
	
	private void copyAssets(Context context){
		File cfgDir = StorageLocator.getInstance().getConfigDir(context);
		if (!cfgDir.exists()) {
			cfgDir.mkdirs();
		}
		// copy assets
		String cfgAssets = "sdk_city_ver.json";
		copyIfMissing(context, cfgDir, cfgAssets, cfgAssets);
		String mapPath = MapDataDirectory.getDataDir(context);
		File mappath = new File(mapPath); 
		cfgAssets = "mapconfig.dat";
		copyIfMissing(context, mappath, cfgAssets, cfgAssets);
		cfgAssets = "rttcfg.dat";
		copyIfMissing(context, mappath, cfgAssets, cfgAssets);
		
		File resPath = new File(mappath, "/TencentMapSDK/map_vector2/resource");
		if(!resPath.exists()){
			resPath.mkdirs();
		}
		
		cfgAssets = "poi_icon";
		// The target file is named poi_icon while the asset read is poi_icon.png.
		copyIfMissing(context, resPath, cfgAssets, cfgAssets+".png");
		
	}

	/**
	 * Copies when the target is absent, or always when needUpdate is set, so a version change
	 * refreshes every asset.
	 */
	private void copyIfMissing(Context context, File parentDir, String name, String assetsName){
		File file = new File(parentDir, name);
		if(!file.exists() || needUpdate){
			copyFile(context, parentDir, name, assetsName);
		}
	}

	/**
	 * Streams the asset in 1 KB chunks until read returns zero or less; if an IOException occurs
	 * after the output file was opened, that partial file is deleted.
	 */
	private void copyFile(Context context, File parentDir, String filename, String assetsName) {

		InputStream is = null;
		OutputStream os = null;
		try {
			is = GeoUtils.openAssetStream(context, assetsName);
			File file = new File(parentDir, filename);
			os = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			do {
				len = is.read(buf);
				if(len > 0){
					os.write(buf, 0, len);
				}				
			} while (len > 0);
		} catch (IOException e) {
			e.printStackTrace();
			if (os != null) {
				new File(parentDir, filename).delete();
			}
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	}

}
