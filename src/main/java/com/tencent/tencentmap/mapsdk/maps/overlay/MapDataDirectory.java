/*
 * Resolves and creates the map data folders on disk, namely a shared satellite cache, a
 * config-based data/v2 folder and a root data/v2 folder, and adds or removes drawing layers on the
 * MapRenderer it is given. Every path comes from the StorageLocator singleton, and vendorId is a
 * static setting shared by all instances.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;

import java.io.File;

/**
 * ctrl map element
 */
public class MapDataDirectory {

    private MapRenderer mapEngine;
    private static int vendorId = 1;

    /**
     * 卫星地图缓存目录
     */
    public static File satelliteDir;

    public MapDataDirectory(Context mcontext, MapRenderer mapEngine) {
        this.mapEngine = mapEngine;
        initSatelliteDir(mcontext);
    }

    /**
     * 初始化卫星地图缓存目录
     *
     * @param mcontext
     */
    public static void initSatelliteDir(Context mcontext) {
        // The satellite directory is chosen once per process, so later contexts reuse the first
        // choice even if storage has changed since.
        if (satelliteDir == null) {
            satelliteDir = new File(StorageLocator.getInstance().getMapDataDir(mcontext).getAbsoluteFile(), "/sat");
            if (!satelliteDir.exists()) {
                satelliteDir.mkdirs();
            }
        }
    }

    public static String getDataDir(Context mcontext) {
        File localFile = new File(StorageLocator.getInstance().getConfigDir(mcontext), "data/v2");

        if (!localFile.exists()) {
            localFile.mkdirs();
        }

        // Returned paths always end with the separator, so callers can append file names directly.
        return localFile.getAbsolutePath() + File.separator;
    }

    public static String getRootDataDir(Context mcontext) {
        File packageDir = StorageLocator.getInstance().getTypedSubDir(mcontext, 3, "");
        String rootDir = packageDir.getAbsolutePath() + "/";

        File localFile = new File(rootDir, "data/v2/");

        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return localFile.getAbsolutePath() + File.separator;
    }

    public static int getVendorId() {
        return vendorId;
    }

    public static void setVendorId(int vendorId) {
        MapDataDirectory.vendorId = vendorId;
    }
    

    public void addElement(CanvasCallback callback) {
        mapEngine.getLayers().addLayer(callback);
    }

    public void removeElement(CanvasCallback callback) {
        mapEngine.getLayers().removeLayer(callback);
    }
}
