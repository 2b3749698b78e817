/*
 * Owns a native map engine handle and forwards drawing, viewport, traffic and line calls to it
 * through JNI. engineHandle stays 0 until initEngine succeeds, and prepareData returns false in
 * that state. It also serves the engine's data requests: download fetches blocks on AsyncTask
 * threads and writes the bytes back, but only while setActive(true) is in effect. A RenderLoop
 * thread polls prepareData every 100 ms and asks the current RenderListener for a frame when the
 * engine reports new data. drawFrame then applies the latest map parameter bytes before drawing.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.os.AsyncTask;

import com.tencent.map.gl.JNI;
import com.tencent.map.gl.MapCallbackHandler;

import javax.microedition.khronos.opengles.GL10;

public class MapEngine2 implements MapCallbackHandler.Downloader {
    private boolean resetTexture;
    /**
     * Native engine pointer; 0 means no engine.
     */
    private long engineHandle;
    private boolean active = false;

    private int refCount = 0;
    /**
     * Monitor for active and refCount.
     */
    private byte[] lock = new byte[0];
    /**
     * Latest encoded map parameters; drawFrame draws nothing until this is set.
     */
    private byte[] mapParam;

    private RenderLoop renderLoop;
    private UrlHistoryCache dataCache = new UrlHistoryCache();
    private JNI jni;

    public MapEngine2(Context context) {
        jni = new JNI();
        renderLoop = new RenderLoop(this);
    }

    public int initEngine(Context context, String assetsPath, String assetsDataPath) {
        // Re-initializing destroys the previous native engine first.
        if (engineHandle != 0L) {
            jni.nativeDestroyEngine(engineHandle);
        }

        // Out-parameter: the native call writes its error code into errCode[0], 0 meaning success.
        int[] errCode = new int[1];
        engineHandle = jni.nativeInitEngine(assetsPath, assetsDataPath, GeoUtils.density, 256, errCode);
        if (errCode[0] != 0) {
            // A failed init leaves handle 0 and does not start the render loop.
            engineHandle = 0;
            return errCode[0];
        } else {
            // Registers this object as the engine's Downloader, so its data requests arrive in
            // download.
            jni.initCallback(context, context.getResources(), this, engineHandle);
            jni.nativeSetTrafficColor(engineHandle, -14803236, -15611905, -11088785);
            // On re-init this does nothing while the loop thread is alive.
            renderLoop.start();
            return 0;
        }
    }

    public void setRenderer(RenderListener listener) {
        renderLoop.setRenderer(listener);
    }

    public void setResetTexture(boolean t) {
        resetTexture = t;
    }

    public boolean needsResetTexture() {
        return resetTexture;
    }

    public void setGlVersion(Context context, GL10 gl) {
        int version = GlUtil.getGlesVersion(context);
        String str = gl.glGetString(GL10.GL_EXTENSIONS);
        boolean nsup = false;
        // The extension name decides whether non-power-of-two textures are reported to the engine
        // as supported.
        if (str.contains("GL_APPLE_texture_2D_limited_npot")) {
            nsup = true;
        }

        jni.nativeSetGlVersion(engineHandle, version, nsup);
    }

    public void resetTextureCache() {
        jni.nativeResetTextureCache(engineHandle);
    }

    /**
     * Unlike resetTextureCache, this issues no GL deletes; MapRenderer uses it when a new surface
     * is created.
     */
    public void resetTextureCacheKeepGl() {
        jni.nativeResetTextureCacheButNoGLDelete(engineHandle);
    }

    public float setViewport(int width, int height) {
        // Cache budgets are sized before the native viewport changes; the returned value becomes
        // TextureUtils.eyeDistance in MapRenderer.
        updateTextureCacheSize(width, height);
        float density = jni.nativeSetViewport(engineHandle, 0, 0, width, height);
        return density;
    }

    /**
     * 根据屏幕尺寸设置瓦片纹理和文字纹理的缓存大小
     */
    private void updateTextureCacheSize(int sw, int sh) {
        // Example: 1080x1920 gives 1080*1920*80 = 165,888,000 for tiles and a fifth, 33,177,600,
        // for text. The product is computed in int before widening to long.
        long needMemory = sw * sh * 5 * 1 * 16 * 1;
        long textTextureMemory = needMemory / 5;
        jni.nativeSetTextureCacheSize(engineHandle, needMemory, textTextureMemory);
    }

    public boolean drawFrame() {
        if (mapParam == null) {
            return false;
        }

        // Parameters are pushed on every frame, so the value set most recently before this call is
        // the one drawn.
        jni.nativeSetMapParam(engineHandle, mapParam);
        boolean needRedraw = jni.nativeDrawFrame(engineHandle);

        // RouteRefresher.parseTimestamp reads MapDataDirectory.getVendorId() when choosing how to
        // parse traffic timestamps.
        MapDataDirectory.setVendorId(jni.nativeGetDataVersion(engineHandle));
        return needRedraw;
    }

    public void setMapParam(byte[] data) {
        mapParam = data;
    }

    public int refreshTrafficData(byte[] data, int length, boolean bRed, String cityName, boolean bAllRefresh) {
        return jni.nativeRefreshTrafficData(engineHandle, data, length, bRed, cityName, bAllRefresh);
    }

    public void showStreetRoad() {
        jni.nativeShowStreetRoad(engineHandle);
    }

    public String getCityName(int x, int y) {
        return jni.getCityName(engineHandle, x, y);
    }

    public int createLine(int[] xs, int[] ys, int pointCount, byte[][] tmcarray, int count, float lineWidth) {
        return jni.nativeCreateLine(engineHandle, xs, ys, pointCount, tmcarray, count, lineWidth);
    }

    public boolean prepareData() {
        // Called from the render loop every 100 ms; with no engine it reports nothing to draw.
        if (engineHandle == 0) {
            return false;
        } else {
            return jni.nativePrepareData(engineHandle);
        }
    }

    public void setActive(boolean a) {
        synchronized (lock) {
            active = a;
        }
    }

    public void adjustRefCount(boolean inc) {
        synchronized (lock) {
            if (inc) {
                refCount++;
            } else {
                refCount--;
            }
        }
    }

    /*
     * 引擎请求地图数据块时回调，下载后写回引擎
     */
    @Override
    public void download(final String url) {
        // Requests are dropped while paused, because MapRenderer.pause sets active to false.
        if (!active || dataCache == null) {
            return;
        }

        // dataCache.isNewUrl decides whether this URL starts a download; other requests stop here.
        final boolean boShouldDownload = dataCache.isNewUrl(url);
        if (boShouldDownload) {
            new AsyncTask<String, Void, Void>(){
                @Override
                protected Void doInBackground(String... params) {
                    String urlString = params[0];
                    String s = "";
                    // URLs ending in .jpg are fetched as given; all others get
                    // GeoUtils.getUrlSuffix() appended.
                    if(urlString.endsWith(".jpg")) {
                    }else
                        s =GeoUtils.getUrlSuffix();
                    urlString = urlString+s;
                    try {
                        byte[] bytes = GeoUtils.httpGet(urlString);
                        if (bytes == null || bytes.length == 0) {
                        }else {
                            // Only a non-empty reply is recorded in the cache.
                            dataCache.markDownloaded(url);

                        }
                        // The engine is answered under the original url, not the suffixed one, and
                        // gets the reply even when it is null or empty.
                        jni.nativeWriteMapDataBlock(engineHandle, url, bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failures still answer the engine, with null data.
                        jni.nativeWriteMapDataBlock(engineHandle, url, null);
                    }
                    return null;
                }
            }.execute(url);

        }
    }

    private static class RenderLoop implements Runnable {
        private Thread thread;
        private boolean running;

        private MapEngine2 engine;
        private RenderListener renderer;

        public RenderLoop(MapEngine2 engine) {
            this.engine = engine;
        }

        /**
         * Shares the monitor with the run loop, so once setRenderer(null) returns no further
         * onFrame is delivered.
         */
        public synchronized void setRenderer(RenderListener listener) {
            renderer = listener;
        }

        public void start() {
            if (thread != null && thread.isAlive()) {
                return;
            }
            running = true;
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // Polling interval; onFrame fires only when prepareData returns true and a
                    // renderer is set.
                    Thread.sleep(100);
                    boolean needRenderer = engine.prepareData();
                    synchronized (this) {
                        if (renderer != null && needRenderer) {
                            renderer.onFrame();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
