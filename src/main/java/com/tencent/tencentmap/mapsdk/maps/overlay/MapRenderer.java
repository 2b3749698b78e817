/*
 * Ties the map view, the camera controller and one static MapEngine2 together, and does the
 * GL-thread work for each frame. The engine and TextureCache are static: the first renderer
 * creates them and later ones share them, each renderer adding one to the engine's ref count.
 * resume and pause switch engine downloads, the view's frame callbacks and traffic polling on and
 * off. onSurfaceCreated, onSurfaceChanged and onDrawFrame follow the GL surface lifecycle. Traffic
 * data flows from RouteRefresher through handleMessage into the engine, and onTimeout re-checks
 * the city under the map center.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.tencent.map.gl.TextureCache;
import com.tencent.map.gl.TextureUtils;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MapRenderer implements Handler.Callback, MapParamListener, TimeoutListener, MapContext {
    /**
     * Static: created by the first constructor call only and shared by all renderers in the
     * process.
     */
    private static MapEngine2 sEngine;
    private static TextureCache sTextureCache;

    private Context context;
    private MapViewHost mapView;
    private MapCameraController controller;
    private LayerManager layerManager;
    private TrafficRefresher trafficRefresher;
    private LineDrawer lineDrawer;

    private int viewHeight;
    private int viewWidth;

    private boolean trafficEnabled;

    private boolean streetRoadVisible;
    private ObjectEventListener snapshotRequest;
    private CanvasCallback snapshotOverlay;
    private MapMarkerInterface renderTarget;

    public MapRenderer(Context context, MapViewHost mapView) {
        this.context = context;
        this.mapView = mapView;

        controller = new MapCameraController(this);
        controller.addParamChangedListener(this);
        // Parameter changes reach onMapParam, which hands the bytes to the engine.
        controller.addCameraListener(this);

        trafficRefresher = new TrafficRefresher(this);
        if (sEngine == null) {
            sEngine = new MapEngine2(context);
            String mapDataPath = MapDataDirectory.getDataDir(context);
            String fontDir = MapDataDirectory.getRootDataDir(context);
            // On failure initEngine leaves handle 0, so prepareData returns false and no frames
            // are requested.
            sEngine.initEngine(context, mapDataPath, fontDir);
            sTextureCache = new TextureCache(100);
        }

        sEngine.adjustRefCount(true);
        layerManager = new LayerManager(this);
        lineDrawer = new LineDrawer(this, sTextureCache);
        renderTarget = controller;
    }

    public TextureCache getTextureCache() {
        return sTextureCache;
    }

    private Context getContext() {
        return context;
    }

    public void resume() {
        // Activates first so engine data requests are served again, then restores the frame target
        // and current parameters.
        sEngine.setActive(true);
        controller.resume();
        sEngine.setRenderer(mapView);
        // Pushes current camera parameters so drawFrame has something to draw even before any
        // camera change.
        sEngine.setMapParam(controller.getMapParamBytes());

        if (streetRoadVisible) {
            sEngine.showStreetRoad();
        }

        // Restarts traffic polling; pause stopped it, and RouteRefresher.stop blanked its city so
        // updateCity treats the same city as new.
        if (trafficEnabled) {
            setTrafficEnabled(true);
        }
    }

    public void pause() {
        controller.pause();
        trafficRefresher.stop();
        // Detaching the renderer stops RenderLoop frame requests; setActive(false) makes download
        // ignore requests.
        sEngine.setRenderer(null);
        sEngine.setActive(false);
    }

    public void invalidateTextures() {
        // The flag is acted on in onDrawFrame, on the GL thread, where GL objects can be deleted.
        sEngine.setResetTexture(true);
        sEngine.adjustRefCount(false);
    }

    @Override
    public MapCameraController getController() {
        return controller;
    }

    @Override
    public MapViewHost getMapView() {
        return mapView;
    }

    public LayerManager getLayers() {
        return layerManager;
    }

    @Override
    public MapEngine2 getEngine() {
        return sEngine;
    }

    public void onSurfaceCreated(GL10 gl) {
        sEngine.setGlVersion(getContext(), gl);
        // Resets both caches without issuing GL deletes; releaseTextures is the variant that
        // deletes through GL.
        sEngine.resetTextureCacheKeepGl();
        sTextureCache.clear();
    }

    private void releaseTextures(GL10 gl) {
        sEngine.resetTextureCache();
        sTextureCache.destroy(gl);
    }

    /**
     * Example: 1080x1920 gives halfScreenWidth 540, halfScreenHeight 960, boundsLeft -135,
     * boundsRight 1215, boundsTop -240 and boundsBottom 2160.
     */
    public void onSurfaceChanged(int w, int h) {
        TextureUtils.screenWidth = w;
        TextureUtils.screenHeight = h;
        TextureUtils.halfScreenWidth = w / 2;
        TextureUtils.halfScreenHeight = h / 2;
        TextureUtils.boundsLeft = -TextureUtils.halfScreenWidth / 4;
        TextureUtils.boundsRight = w - TextureUtils.boundsLeft;
        TextureUtils.boundsTop =  -TextureUtils.halfScreenHeight / 4;
        TextureUtils.boundsBottom = h - TextureUtils.boundsTop;
        // setViewport also resizes the engine's texture cache budgets; the controller is notified
        // only after all bounds are updated.
        TextureUtils.eyeDistance = sEngine.setViewport(w, h);
        controller.notifyRenderChanged();
    }

    public void onDrawFrame(GL10 gl) {
        if (sEngine.needsResetTexture()) {
            releaseTextures(gl);
            sEngine.setResetTexture(false);
        }
        // Keep redrawing while a camera action runs or the engine reports its frame is incomplete.
        boolean needDrawAgain = controller.isActionRunning();
        boolean mapNeedDraw = sEngine.drawFrame();
        needDrawAgain |= mapNeedDraw;

        lineDrawer.setGl(gl);
        // Layers draw on top of the base map in the same GL frame.
        layerManager.drawLayers(lineDrawer);

        // 底图绘制完成后截屏
        if (!mapNeedDraw && viewHeight > 0 && viewWidth > 0 && snapshotRequest != null) {
            // Capture needs a frame where the engine asks for no further redraw, a positive view
            // size and a pending request.
            captureSnapshot(gl);
        }

        if (needDrawAgain) {
            // requestRedraw starts the controller's action queue rather than drawing directly.
            requestRedraw();
        }
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enable) {
        trafficEnabled = enable;

        if (enable) {
            // Uses the city at the map center; startTrafficForCity may also zoom in first.
            startTrafficForCity(currentCityName());
        } else {
            trafficRefresher.stop();
        }
    }

    public String currentCityName() {
        Point p = controller.getCenterPoint();

        return sEngine.getCityName(p.x, p.y);
    }

    public String cityNameAt(GeoPoint geo) {

        Point p = controller.geoToScreenPoint(geo);
        return sEngine.getCityName(p.x, p.y);
    }

    private synchronized void captureSnapshot(GL10 gl) {
        int w = viewWidth;
        int h = viewHeight;

        int bufSize = viewWidth * viewHeight;
        int bufArray[] = new int[bufSize];
        int bufArray2[] = new int[bufSize];
        IntBuffer buf = IntBuffer.wrap(bufArray);
        buf.position(0);
        // Reads the view-sized block centered in the surface. Example: surface 1080x1920, view
        // 600x800 gives offsets 240 and 560.
        int paddingleft = (TextureUtils.screenWidth - viewWidth) / 2;
        int paddingTop = (TextureUtils.screenHeight - viewHeight) / 2;
        gl.glReadPixels(paddingleft, paddingTop, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
        // 交换R、B通道并上下翻转
        for (int i = 0; i < viewHeight; i++) {
            for (int k = 0; k < viewWidth; k++) {
                int pix = bufArray[i * viewWidth + k];
                // Example: 0xFF112233 becomes 0xFF332211, with alpha and green kept and the low
                // and third bytes swapped. Rows are reversed because GL rows start at the bottom.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bufArray2[(viewHeight - i - 1) * viewWidth + k] = pix1;
            }
        }

        // Stored as RGB_565, so alpha and the low color bits are dropped.
        Bitmap bmp = Bitmap.createBitmap(bufArray2, viewWidth, viewHeight, Bitmap.Config.RGB_565);
        snapshotRequest.onMessage(0, new CallbackBitmapPair(snapshotOverlay, bmp));

        // One-shot: the overlay is removed and the request cleared so later frames do not capture
        // again, then the camera is restored.
        layerManager.removeLayer(snapshotOverlay);

        snapshotOverlay = null;

        snapshotRequest = null;
        controller.restoreCamera();
    }

    private void requestRedraw() {
        controller.startActionQueue();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // RouteRefresher calls this directly on its worker thread, not through a Handler; its what
        // 3 for a failed fetch falls to default.
        switch (msg.what) {
        // 刷新路况线程停止
        case 1:
            refreshTrafficData(null, 0, false, "", false);
            break;

        // 刷新路况
        case 2: {
            byte[] bytes = (byte[]) msg.obj;
            // arg1 1 marks a full fetch made after a city change.
            boolean allRefresh = msg.arg1 == 1;
            int result = refreshTrafficData(bytes, bytes.length, true, currentCityName(), allRefresh);
            // A result of -1 makes the refresher's next fetch a full one and wakes its worker at
            // once.
            if (result == -1) {
                if (trafficRefresher != null) {
                    trafficRefresher.forceRefresh();
                }
            }
        }
                     break;

        default:
            break;
        }
        return false;
    }

    private int refreshTrafficData(byte[] data, int len, boolean bSwitch, String cityName, boolean bAllRefresh) {
        int result = sEngine.refreshTrafficData(data, len, bSwitch, cityName, bAllRefresh);

        // Each traffic update schedules a redraw.
        this.requestRedraw();
        return result;
    }

    @Override
    public void onMapParam(byte[] data) {
        sEngine.setMapParam(data);
    }

    private void startTrafficForCity(String city) {
        int zoom = controller.getScaleLevel();
        float scale = 0f;
        // Example: at level 9 the map animates to level 11 around the current center before
        // polling starts.
        if (zoom < 11) {
            scale = controller.getScaleForLevel(11);
            controller.animateToLocation(controller.getCenter(), scale, null, false);
        }

        trafficRefresher.setCity(city);
    }

    @Override
    public void onTimeout() {
        // updateCity ignores an unchanged name, so this restarts polling only when the center
        // moved into another city.
        if (isTrafficEnabled()) {
            String currentCity = currentCityName();
            trafficRefresher.setCity(currentCity);
        }
    }
}
