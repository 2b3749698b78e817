/*
 * Picks a directory for map data, preferring writable external or secondary storage with more than
 * 150 MB free and falling back to the package's internal files folder. As a process-wide singleton
 * it remembers the last chosen root in currentPath and caches per-path write probes in
 * writableStates, so results depend on earlier calls. getWritableDir drives the choice: it
 * classifies the current root with getStorageState, may pick a new root through getWritablePaths
 * or getDefaultPath, then creates and checks the requested subfolder. Volume lists and states come
 * from StorageManager by reflection, with /proc/mounts as a fallback.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class StorageLocator {
    /**
     * Root chosen by earlier getWritableDir calls; while it is empty getStorageState reports
     * STORAGE_UNKNOWN.
     */
    private String currentPath;
    private StorageLocator(){
        currentPath = "";
        writableStates = new HashMap<String, Integer>();
    }
    private static StorageLocator instance = null;
    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized StorageLocator getInstance(){
        if (instance == null)
        {
            instance = new StorageLocator();
        }
        return instance;
    }

    public File getStorageDir(Context mcontext, int pattern) {
        return getStorageDirWithListener(mcontext, pattern, null);
    }

    /**
     * Pattern 1 uses internal storage; pattern 2 tries only the writable-dir search and returns
     * null if it throws; any other value tries the search and falls back to internal storage when
     * it throws.
     */
    public File getStorageDirWithListener(Context mcontext, int pattern, StorageListener listener) {
        File ret = null;
        switch (pattern) {
            case 1:
                ret = getPackageSubDir(mcontext, "");
                break;
            case 2:
                try {
                    ret = getWritableDir(mcontext, "", listener);
                } catch (FileNotFoundException e) {
                }
                break;
            default:
                try {
                    ret = getWritableDir(mcontext, "", listener);
                } catch (FileNotFoundException e) {
                    ret = getPackageSubDir(mcontext, "");
                }
                break;
        }
        return ret;
    }
    
    /**
     * subDir is appended to the fixed SDK folder name; no folder is created for it here.
     */
    public File getTypedSubDir(Context mcontext, int pattern, String subDir) {
        return new File(getStorageDir(mcontext, pattern), "/TencentMapSDK/map_vector2/" + subDir);
    }
    
    /**
     * Uses pattern 3, so the result may be external or internal; the data folder itself is not
     * created here.
     */
    public File getMapDataDir(Context mcontex) {
        return new File(getStorageDir(mcontex, 3), "/TencentMapSDK/map_vector2/data/");
    }

    public File getConfigDir(Context mcontex) {
        return getPackageSubDir(mcontex, "config/");
    }

    /**
     * Unlike getMapDataDir, this creates the data subfolder under the chosen root and throws
     * instead of falling back to internal storage.
     */
    public File getMapDataDirOrThrow(Context mcontex) throws FileNotFoundException {
        return getWritableDir(mcontex, "/TencentMapSDK/map_vector2/data/", null);
    }

    /**
     * Free bytes as block size times available blocks; any exception from StatFs reports 0, which
     * also makes the path count as too small.
     */
    public long getAvailableSize(String dir) {
        long result = 0;
        try {
            StatFs stats = new StatFs(dir);
            long blockSize = stats.getBlockSize();
            long availableBlocks = stats.getAvailableBlocks();
            result = blockSize * availableBlocks;
        } catch (Exception e) {
        }
        return result;
    }

    public long getTotalSize(String dir) {
        long result = 0;
        try {
            StatFs stats = new StatFs(dir);
            long blockSize = stats.getBlockSize();
            long totalBlocks = stats.getBlockCount();
            result = blockSize * totalBlocks;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The threshold is 150 × 1024 × 1024 = 157286400 bytes and must be exceeded, not just reached.
     */
    public boolean isSizeSufficient(String path) {
        return getAvailableSize(path) > (150 * 1024 * 1024);
    }
    
    /**
     * Builds the path from the system data directory and the package name, creating the files
     * folder if absent but not subDir.
     */
    public File getPackageSubDir(Context mcontex, String subDir) {
        File localFile = new File(Environment.getDataDirectory(), "/data/" + mcontex.getPackageName() + "/files");

        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return new File(localFile, subDir);
    }

    /**
     * Unmounted and read-only states only notify the listener and keep the old root; bad removal
     * switches to getDefaultPath; a missing SDK folder or an unknown state takes the first
     * non-empty writable path, else the default.
     */
    private synchronized File getWritableDir(Context mcontext, String subDir, StorageListener listener) throws FileNotFoundException {
        // 根据当前存储状态选择存储路径，再在其下创建子目录
        int status = getStorageState(mcontext);
        switch (status) {
            case STORAGE_UNMOUNTED:
                if (listener != null) {
                    listener.onUnmounted();
                }
                break;
            case STORAGE_BAD_REMOVAL:
                currentPath = getDefaultPath(mcontext);
                break;
            case STORAGE_MOUNT_DIR_ERROR:
            // getWritablePaths skips the current root, so a root that is already set stays in use
            // when no other writable path exists; only an empty root falls back to getDefaultPath.
            case STORAGE_UNKNOWN: {
                List<String> paths = getWritablePaths(mcontext);
                if (paths != null && paths.size() > 0) {
                    for (String p : paths) {
                        if (!p.equals("")) {
                            currentPath = p;
                            break;
                        }
                    }
                }
                if (currentPath.equals("")) {
                    currentPath = getDefaultPath(mcontext);
                }
                break;
            }
            case STORAGE_READ_ONLY:
                if (listener != null) {
                    listener.onReadOnly();
                }
                break;
            default:
                break;
        }

        // subDir is joined without a separator, so callers pass it with a leading slash.
        File dataDir = new File(currentPath + subDir);

        // A new folder must be creatable, and an existing one must be writable with a root that
        // passes the probe; otherwise FileNotFoundException tells callers to fall back.
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                throw new FileNotFoundException();
            }
        } else {
            if (!dataDir.canWrite() || !isWritable(currentPath)) {
                throw new FileNotFoundException();
            }
        }

        return dataDir;
    }
    
    
    /**
     * Per-path probe results; entries are never removed, so a path found read-only stays that way
     * for the life of the process.
     */
    private HashMap<String, Integer> writableStates;
    private static final int WRITABLE_STATE_UNDEFINED = 0;
    private static final int WRITABLE_STATE_READ_ONLY = 1;
    private static final int WRITABLE_STATE_WRITABLE = 2;


    /**
     * Writes one character to a test file and deletes it, caching the verdict per path; null or
     * empty paths count as unwritable without a probe, and any exception marks the path read-only.
     */
    public synchronized boolean isWritable(String path) {
        boolean result = false;
        if (path != null && path.length() > 0) {
            final String fileName = "test.txt";
            int state = WRITABLE_STATE_UNDEFINED;
            if (writableStates.containsKey(path)) {
                state = writableStates.get(path);
            }

            switch (state) {
                case WRITABLE_STATE_READ_ONLY:
                    break;
                case WRITABLE_STATE_WRITABLE:
                    result = true;
                    break;
                case WRITABLE_STATE_UNDEFINED:
                default: {
                    FileWriter fr = null;
                    BufferedWriter bw = null;
                    try {
                        File testfile = new File(path, fileName);
                        // A test file left from an earlier probe is removed first so that
                        // createNewFile starts fresh.
                        if (testfile.exists()) {
                            testfile.delete();
                        }
                        testfile.createNewFile();
                        fr = new FileWriter(testfile, true);
                        bw = new BufferedWriter(fr);
                        bw.write("1");
                        bw.flush();
                        result = true;
                        testfile.delete();
                        writableStates.put(path, WRITABLE_STATE_WRITABLE);
                    } catch (Exception ex) {
                        writableStates.put(path, WRITABLE_STATE_READ_ONLY);
                    } finally {
                        try {
                            if (bw != null) {
                                bw.close();
                            }
                            if (fr != null) {
                                fr.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Prefers primary external storage; if it has 150 MB or less free or fails the probe, takes
     * the roomiest writable other volume, then the current root, and otherwise returns the primary
     * path anyway.
     */
    private String getDefaultPath(Context mcontex) {
        String defaultPath = Environment.getExternalStorageDirectory().getPath();

        if (!isSizeSufficient(defaultPath) || !isWritable(defaultPath)) {
            String bestPath = findBestPath(mcontex);
            if (!bestPath.equals("")) {
                defaultPath = bestPath;
            } else {
                if (!currentPath.equals("")) {
                    defaultPath = currentPath;
                }
            }
        }
        return defaultPath;
    }

    private String findBestPath(Context mcontex) {
        String bestPath = "";
        List<String> paths = getAllStoragePaths(mcontex);
        if (paths != null) {
            // Starting just above the threshold lets only volumes with more than 150 MB free win,
            // and each winner raises the bar to its own free space; volumes with 200 MB and 500 MB
            // free return the 500 MB one if it is writable.
            long curMax = 150 * 1024 * 1024 + 1;
            for (String p : paths) {
                long availableSpace = getAvailableSize(p);
                if (availableSpace > curMax) {
                    if (isWritable(p)) {
                        curMax = availableSpace;
                        bestPath = p;
                    }
                }
            }
        }
        return bestPath;
    }

    /**
     * Candidates are the primary mount path first, then the other volumes; the current root is
     * skipped, and each kept path must pass the probe and allow the SDK folder, which is created
     * here as a side effect.
     */
    public List<String> getWritablePaths(Context mcontex) {
        String mainPath = getExternalMountPath();
        List<String> paths = getAllStoragePaths(mcontex);
        paths.add(0, mainPath);
        List<String>WritablePaths = new ArrayList<String>();
        for (String path : paths) {
            if(!path.equals(currentPath))
            {
                if (isWritable(path)) {
                    File localFile = new File((new StringBuilder(path)).append("/TencentMapSDK/map_vector2/").toString());
                    localFile.mkdirs();
                    if (localFile.exists() && localFile.canWrite()) {
                        WritablePaths.add(path);
                    }
                }
            }
        }
        return WritablePaths;
    }

    private static final int STORAGE_MOUNTED = 4;
    private static final int STORAGE_UNMOUNTED = 5;
    private static final int STORAGE_BAD_REMOVAL = 6;
    private static final int STORAGE_MOUNT_DIR_ERROR = 7;
    private static final int STORAGE_READ_ONLY = 8;
    private static final int STORAGE_UNKNOWN = 9;

    /**
     * Maps the volume state of the current root to the constants above, splitting mounted roots
     * into too small (reported as read-only), missing SDK folder, or mounted; reflection failure,
     * or an older platform, uses the primary storage state instead.
     */
    public int getStorageState(Context mcontex) {
        if (!currentPath.equals("")) {
            String state = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    state = getVolumeState(mcontex, currentPath);
                } catch (Exception e) {
                    state = Environment.getExternalStorageState();
                }
            } else {
                state = Environment.getExternalStorageState();
            }
            // For example, a removed card returns STORAGE_BAD_REMOVAL, which makes getWritableDir
            // switch to getDefaultPath.
            if (state.equals("bad_removal") || state.equals("removed")) {
                return STORAGE_BAD_REMOVAL;
            } else if (state.equals("unmounted") || state.equals("shared")) {
                return STORAGE_UNMOUNTED;
            } else if (state.equals("mounted")) {
                if (!isSizeSufficient(currentPath)) {
                    return STORAGE_READ_ONLY;
                } else {
                    File dataDir = new File(currentPath + "/TencentMapSDK/map_vector2/");
                    if (!dataDir.exists()) {
                        return STORAGE_MOUNT_DIR_ERROR;
                    }
                }
                return STORAGE_MOUNTED;
            }
            return STORAGE_UNKNOWN;
        } else {
            return STORAGE_UNKNOWN;
        }
    }

    /**
     * Returns an empty string when primary external storage isn't mounted.
     */
    public String getExternalMountPath() {
        String state = Environment.getExternalStorageState();
        if (state != null && state.equals("mounted")) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return "";
    }

    /**
     * Lists secondary volumes only: any path judged the same volume as primary storage is dropped,
     * as is any path that isn't an existing writable directory.
     */
    public List<String> getAllStoragePaths(Context mcontex) {
        List<String> paths = new ArrayList<String>();
        String mainPath = Environment.getExternalStorageDirectory().getPath();
        
        List<String> allPaths;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                allPaths = getVolumePaths(mcontex);
            } catch(Exception e) {
                allPaths = getProcMountPaths();
            }
        } else {
            allPaths = getProcMountPaths();
        }

        if (allPaths != null) {
            for (String path : allPaths) {
                File localFile = new File(path);
                // isSameVolume also treats equal total sizes as one volume, so a distinct card of
                // the same size is excluded, and two paths whose sizes can't be read both report 0
                // and match.
                if (isSameVolume(mainPath, path)) {
                    continue;
                }
                if (localFile.exists() && localFile.isDirectory() && localFile.canWrite()) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    private boolean isSameVolume(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return true;
        }
        boolean theSameName = path1.equals(path2);
        boolean theSameSize = StorageLocator.getInstance().getTotalSize(path1) == StorageLocator.getInstance().getTotalSize(path2);
        return theSameName || theSameSize;
    }

    /**
     * Takes the mount point, the second space-separated field, of each vold block-device line in
     * /proc/mounts, skipping primary storage; on error it returns whatever was gathered so far.
     */
    private List<String> getProcMountPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        String mainPath = Environment.getExternalStorageDirectory().getPath();
        Scanner localScanner = null;
        try {
            localScanner = new Scanner(new File("/proc/mounts"));
            while (localScanner.hasNext()) {
                String line = localScanner.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    String[] pars = line.split(" ");
                    String p = pars[1];
                    if (!p.equals(mainPath)) {
                        paths.add(p);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return paths;
        } finally {
            if (localScanner != null) {
                localScanner.close();
            }
        }
        return paths;
    }

    /**
     * Calls StorageManager's getVolumePaths by reflection; any failure propagates so that the
     * caller can read /proc/mounts instead.
     */
    private List<String> getVolumePaths(Context mcontex) throws Exception {
        StorageManager localStorageManager = (StorageManager) mcontex
                .getSystemService("storage");
        Method getVolumePaths = localStorageManager.getClass().getMethod(
                "getVolumePaths");
        String[] volumePaths = (String[]) getVolumePaths
                .invoke(localStorageManager);
        return Arrays.asList(volumePaths);
    }

    /**
     * Reflection failure propagates to getStorageState, which then uses the primary external
     * storage state.
     */
    private String getVolumeState(Context mcontex, String path) throws Exception {
        StorageManager localStorageManager = (StorageManager) mcontex
                .getSystemService("storage");
        Method localMethodVolumeState = localStorageManager.getClass().getMethod(
                "getVolumeState", new Class[] {
                        String.class
                });

        Object ret = localMethodVolumeState.invoke(localStorageManager,
                new Object[] {
                        path
                });
        return (String) ret;
    }
    
    /**
     * Called from getWritableDir when the current root is unmounted or mounted with too little
     * space; neither call stops the directory check that follows.
     */
    public static interface StorageListener {
        void onUnmounted();

        void onReadOnly();
    }
}
