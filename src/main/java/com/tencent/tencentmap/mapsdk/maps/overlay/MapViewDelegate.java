/*
 * Maps the SDK's camera, event and display calls onto one MapOverlayView, with a CameraController
 * doing the actual camera moves. moveCamera and animateCamera read a CameraUpdate's params, switch
 * on its type code, and route to private zoom, scroll and move helpers that differ only in whether
 * they animate and carry a callback. Fitting to bounds depends on the global TextureUtils screen
 * size: while that size is zero, the bounds and padding are parked on the view and replayed later
 * by pendingMoveCallback. Screen/geo conversion, the visible region and the camera readout all go
 * through the view's map controller. A static MapRenderManager is shared by all instances and
 * driven by the lifecycle hooks.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.map.gl.TextureUtils;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.OnMapContinuousDownloadListener;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;
import com.tencent.tencentmap.mapsdk.maps.model.VisibleRegion;

/**
 * 地图视图代理类, 负责地图视图的相机控制与事件设置
 */
public final class MapViewDelegate extends BaseMapView implements MapController, MapContainer, SizeChangeListener {
    /**
     * Static, so one render manager is shared by all delegates in the process; the first
     * constructor creates and starts it, and onPause, onResume and onDestroy on any delegate act
     * on that shared instance.
     */
    private static MapRenderManager renderManager = null;
    // 内部mapView
    private MapOverlayView mapView = null;
    /**
     * Passed on by the scale bar margin and control-scale calls; release sets it to null.
     */
    private Context context = null;

    // 初始化移动和缩放输入器
    private CameraController cameraAnimator = null;

    // 环境初始化控制器
    private VersionChecker environment = null;

    // 第一个坐标点
    private final GeoPoint firstGeo = null;

    // 第二个坐标点
    private final GeoPoint secondGeo = null;

    // 尺寸改变回调接口
    private final com.tencent.tencentmap.mapsdk.maps.overlay.MapViewDelegate.PendingMoveCallback pendingMoveCallback = new com.tencent.tencentmap.mapsdk.maps.overlay.MapViewDelegate.PendingMoveCallback() {
        // Replays a fit-to-bounds that moveToBounds or moveToBoundsInScreen deferred while the
        // screen size was zero. While the size is still zero it returns and stays registered.
        // Otherwise it unregisters itself before moving, so the replay happens once, then fits
        // southwest/northeast with the stored padding, always animated and with no callback.
        @Override
        public void onMoveSettled() {
            // 如果宽或高为0，不做操作
            if (TextureUtils.screenWidth == 0 || TextureUtils.screenHeight == 0) {
                return;
            }

            // 移除尺寸监听器
            mapView.setPendingMoveCallback((PendingMoveCallback) null);

            if (mapView.lastLatLng != null && mapView.targetLatLng != null) {
                // Fits to the global screen size, even when the deferral came from
                // moveToBoundsInScreen with its own width and height.
                CameraPosition camerPos = cameraAnimator.getCameraPositionForBounds(TextureUtils.screenWidth,
                        TextureUtils.screenHeight, mapView.mode, mapView.lastLatLng, mapView.targetLatLng);

                moveToPosition(camerPos, true, null);
            }
        }
    };

    /**
     * 构造函数
     *
     * @param views 容器视图
     * @param mCon  上下文
     */
    public MapViewDelegate(ViewGroup views, Context mCon) {
        context = mCon;

        // mapView is always null here because of its field initializer, so the environment check
        // and view creation run on each construction. The VersionChecker is initialised before the
        // view is built, and the CameraController below needs that initialised view.
        if (mapView == null) {
            environment = new VersionChecker();
            environment.initialize(mCon);

            // 初始化map view
            mapView = new com.tencent.tencentmap.mapsdk.maps.overlay.MapOverlayView(context);

            // 初始化mapview
            mapView.initView(context);
        }

        // 初始化移动和缩放输入器
        cameraAnimator = new CameraController(mapView);

        // 添加尺寸监听器
        mapView.addSizeChangedListener(this);

        // Only the first delegate creates and starts the static render manager; later delegates
        // reuse it without calling start.
        if (renderManager == null) {
            renderManager = new MapRenderManager();
            renderManager.start();
        }
    }

    // 释放资源
    public void release() {
        // After this, the camera helpers that test mapView for null do nothing until getView
        // builds a new view.
        if (mapView != null) {
            mapView.release();
            mapView = null;
        }

        if (context != null) {
            context = null;
        }
    }

    // 重写父类的getView(获取视图)
    @Override
    public View getView() {
        // A view recreated here skips initView and is not registered for size changes.
        // cameraAnimator still wraps the view it was built with.
        if (mapView == null) {
            mapView = new MapOverlayView(context);
        }

        return mapView;
    }

    // 放大(以地图中心点为圆心)
    private void zoomIn(boolean boAnimati, TencentMap.CancelableCallback callback) {
        if (cameraAnimator != null) {
            cameraAnimator.zoomIn(boAnimati, callback);
        }
    }

    // 缩小(以地图中心点为圆心)
    private void zoomOut(boolean animation, TencentMap.CancelableCallback cancelback) {
        if (cameraAnimator != null) {
            cameraAnimator.zoomOut(animation, cancelback);
        }
    }

    // 按固定级别缩放到新的地图级别上
    private void zoomBy(float fZoom, boolean boAminate, TencentMap.CancelableCallback cancelBack) {
        if (mapView != null) {
            cameraAnimator.zoomBy(fZoom, boAminate, cancelBack);
        }
    }

    // 缩放到指定的级别
    private void zoomTo(float fZoom, boolean boAnimate, TencentMap.CancelableCallback cancelBack) {
        if (mapView != null) {
            cameraAnimator.zoomTo(fZoom, boAnimate, cancelBack);
        }
    }

    private void moveToPosition(CameraPosition cameraPosition, boolean boAnimate, TencentMap.CancelableCallback callback) {
        // A null position, such as a type-6 update without one, is ignored. Animated moves hand
        // the callback to animateCamera, while immediate moves drop it.
        if (mapView == null || cameraPosition == null) {
            return;
        }

        if (boAnimate) {
            cameraAnimator.animateCamera(cameraPosition, callback);
        } else {
            cameraAnimator.moveCamera(cameraPosition);
        }
    }

    // 移动到指定的地理位置
    private void moveToLatLng(double dlat, double dlong, boolean boAnimate, TencentMap.CancelableCallback cancelBack) {
        if (mapView != null) {
            // Converts degrees to integer micro-degrees by scaling by 1E6 and truncating toward
            // zero. For example, 22.5 becomes 22500000 and -0.0000019 becomes -1, so precision
            // past six decimals is lost.
            GeoPoint geoPosition = new GeoPoint((int) (dlat * 1E6), (int) (dlong * 1E6));
            cameraAnimator.moveTo(geoPosition, boAnimate, cancelBack);
        }
    }

    // 移动到新的地图位置
    private void moveToBounds(LatLngBounds bounds, int padding, boolean boAnimate) {
        // Bounds missing either corner are ignored.
        if (bounds == null || bounds.northeast == null || bounds.southwest == null) {
            return;
        }

        // 如果宽或高为0，保存参数，待尺寸确定后再移动
        if (TextureUtils.screenWidth == 0 || TextureUtils.screenHeight == 0) {
            // The southwest corner is parked in lastLatLng and the northeast in targetLatLng, the
            // same order the callback passes them back; the requested animate flag is not kept.
            mapView.lastLatLng = bounds.southwest; // 保存地图状态
            mapView.targetLatLng = bounds.northeast;
            mapView.mode = padding;
            // 设置尺寸监听器
            mapView.setPendingMoveCallback(pendingMoveCallback);
        } else {
            // Clears any earlier pending fit so it cannot later override this immediate move.
            mapView.setPendingMoveCallback((PendingMoveCallback) null);
            // 尺寸正常情况下移动地图到新的地图位置
            CameraPosition camerPos = cameraAnimator.getCameraPositionForBounds(TextureUtils.screenWidth,
                    TextureUtils.screenHeight, padding, bounds.southwest, bounds.northeast);

            // Both branches pass no callback, so bounds updates from animateCamera do not pass on
            // its callback.
            if (boAnimate) {
                moveToPosition(camerPos, true, null);
            } else {
                moveToPosition(camerPos, false, null);
            }
        }
    }

    // 按指定的屏幕尺寸移动地图到新的地理范围上
    private void moveToBoundsInScreen(LatLngBounds bounds, int padding, int iScreenWidth, int iScreenHigh,
                                      boolean boAnimate) {
        if (bounds == null || bounds.northeast == null || bounds.southwest == null) {
            return;
        }

        // A zero requested width or height drops the update entirely, before any deferral is
        // considered.
        if (iScreenWidth == 0 || iScreenHigh == 0) {
            return;
        }
        // 如果宽或高为0，保存参数，待尺寸确定后再移动
        if (TextureUtils.screenWidth == 0 || TextureUtils.screenHeight == 0) {
            mapView.lastLatLng = bounds.southwest; // 保存地图状态
            mapView.targetLatLng = bounds.northeast;
            mapView.mode = padding;

            // 设置尺寸监听器
            mapView.setPendingMoveCallback(pendingMoveCallback);

        } else {
            mapView.setPendingMoveCallback((PendingMoveCallback) null);

            // Fits to the caller's width and height; the global screen size only decides whether
            // to defer.
            CameraPosition camerPos = cameraAnimator.getCameraPositionForBounds(iScreenWidth, iScreenHigh, padding,
                    bounds.southwest, bounds.northeast);

            if (boAnimate) {
                moveToPosition(camerPos, true, null);
            } else {
                moveToPosition(camerPos, false, null);
            }
        }
    }

    // 移动地图视角
    private void scrollBy(float ixPixel, float iyPixel, boolean boAnimation, TencentMap.CancelableCallback callback) {
        // Returns only when both offsets are zero, so (0, 12) still scrolls by 12 vertically.
        if (mapView == null || (ixPixel == 0 && iyPixel == 0)) {
            return;
        }

        cameraAnimator.scrollBy(ixPixel, iyPixel, boAnimation, callback);
    }

    // 以指定的屏幕点为中心进行级别缩放
    private void zoomAroundPoint(float fZoom, float x, float y, boolean boAnimate, TencentMap.CancelableCallback cancelBack) {
        if (mapView != null) {
            cameraAnimator.zoomAtPixel(fZoom, x, y, boAnimate, cancelBack);
        }
    }

    @Override
    public void attachToContainer(ViewGroup mapv) {

    }

    //转换画布坐标到地图经纬度
    @Override
    public LatLng screenToLatLng(Point f) {
        // Wraps the integer point in a ScreenPoint, maps it to a GeoPoint through the view's
        // controller, and converts that to LatLng with GeoUtils.
        ScreenPoint doublePt = new ScreenPoint(f.x, f.y);
        GeoPoint geoPt = mapView.getMapController().screenToGeo(doublePt, (GeoPoint) null);
        return GeoUtils.toLatLng(geoPt);
    }

    //转换地理坐标到屏幕坐标
    @Override
    public Point latLngToScreen(LatLng latlng) {
        // Returns null when the view has no controller yet. Otherwise it projects geo to map
        // pixels and then to the rotated screen, so the result reflects map rotation.
        MapCameraController mapControler = mapView.getMapController();
        if (mapControler == null) {
            return null;
        }

        GeoPoint geoPt = GeoUtils.toGeoPoint(latlng);
        ScreenPoint pixelPt = mapControler.mapPixelToRotatedScreen(mapControler.geoToMapPixel(geoPt, null),
                null);
        Point pt = new Point();
        // Math.round rounds half up and returns a long that is narrowed to int. For example, 10.5
        // becomes 11 and -10.5 becomes -10.
        pt.x = (int) (Math.round(pixelPt.screenX));
        pt.y = (int) (Math.round(pixelPt.screenY));

        return pt;
    }

    /**
     * 获取屏幕可视区域范围
     */
    @Override
    public VisibleRegion getVisibleRegion() {
        // Near corners lie on the bottom edge (y = screen height) and far corners on the top edge
        // (y = 0). All four are unprojected and included in the bounds, so a rotated or tilted
        // view stays enclosed. With a zero screen size, all four points are (0, 0).
        Point ptNearLeft = new Point(0, TextureUtils.screenHeight);
        Point ptNearRight = new Point(TextureUtils.screenWidth, TextureUtils.screenHeight);
        Point ptFarLeft = new Point(0, 0);
        Point ptFarRight = new Point(TextureUtils.screenWidth, 0);

        LatLng geoNearLeft = screenToLatLng(ptNearLeft);
        LatLng geoNearRight = screenToLatLng(ptNearRight);
        LatLng geoFarLeft = screenToLatLng(ptFarLeft);
        LatLng geoFarRight = screenToLatLng(ptFarRight);
        LatLngBounds geoBounds = LatLngBounds.builder().include(geoNearLeft).include(geoNearRight).include(geoFarLeft)
                .include(geoFarRight).build();

        VisibleRegion region = new VisibleRegion(geoNearLeft, geoNearRight, geoFarLeft, geoFarRight, geoBounds);

        return region;
    }

    // 重写获取当前的地图状态
    @Override
    public CameraPosition getCameraPosition() {
        // Centre, rotation and skew come from the view's controller, while zoom comes from
        // cameraAnimator; rotation becomes bearing and skew becomes tilt.
        GeoPoint geoCenter = mapView.getMapController().getCenter();
        LatLng mLatlng = GeoUtils.toLatLng(geoCenter);

        //获取地图旋转角度
        float fRotate = mapView.getMapController().getRotateAngle();

        //获取地图倾斜角度
        float fSkew = mapView.getMapController().getSkewAngle();

        //获取地图缩放级别
        float fZoom = cameraAnimator.getZoom();

        return CameraPosition.builder().zoom(fZoom).target(mLatlng).bearing(fRotate).tilt(fSkew).build();
    }

    //重写获取地图支持的最小缩放级别
    @Override
    public float getMinZoomLevel() {
        return mapView.getMapController().getMinLevel();
    }

    //重写获取地图支持的最大缩放级别
    @Override
    public float getMaxZoomLevel() {
        return mapView.getMapController().getMaxLevel();
    }

    // 重写移动地图到指定的状态
    @Override
    public void moveCamera(CameraUpdate cameraupdate) {
        if (cameraupdate == null) {
            return;
        }

        CameraParams mcamerPara = cameraupdate.getParams();
        if (mcamerPara == null) {
            return;
        }

        // The cases below map type codes as follows: 0 zoom in, 1 zoom out, 2 scroll, 3 zoom to
        // level, 4 zoom by amount, 5 zoom around a screen point, 6 full camera position, 7 centre
        // on a LatLng, 8 centre and zoom, 9 fit bounds, 10 fit bounds to a given size. Unknown
        // codes do nothing, and every case here runs unanimated with no callback.
        switch (mcamerPara.type) {
            case 0: {
                // 放大
                zoomIn(false, null);
            }
            break;
            case 1: {
                // 缩小
                zoomOut(false, null);
            }
            break;
            case 2: {
                float ixpixel = mcamerPara.scrollX;
                float iypixel = mcamerPara.scrollY;
                // 进行视角移动
                scrollBy(ixpixel, iypixel, false, null);
            }
            break;

            case 3: {
                float fZoomLevel = mcamerPara.zoomToLevel;
                zoomTo(fZoomLevel, false, null);
            }
            break;

            case 4: {
                float fZoom = mcamerPara.zoomByAmount;
                zoomBy(fZoom, false, null);
            }
            break;

            case 5: {
                float fZoom = mcamerPara.zoomByPointAmount;
                float iX = mcamerPara.zoomByPoint.x;
                float iY = mcamerPara.zoomByPoint.y;
                zoomAroundPoint(fZoom, iX, iY, false, null);
            }
            break;

            case 6: {
                moveToPosition(mcamerPara.cameraPosition, false, null);
            }
            break;

            case 7: {
                double dlat = mcamerPara.latLng.latitude;
                double dlong = mcamerPara.latLng.longitude;
                // 进行位置移动
                moveToLatLng(dlat, dlong, false, null);
            }
            break;

            case 8: {
                double dlat = mcamerPara.latLngZoomTarget.latitude;
                double dlong = mcamerPara.latLngZoomTarget.longitude;
                float fZoom = mcamerPara.latLngZoomLevel;
                LatLng mlatlng = new LatLng(dlat, dlong);

                // Only target and zoom are set on the builder; the other fields are left to its
                // defaults.
                CameraPosition camerPos = CameraPosition.builder().target(mlatlng).zoom(fZoom).build();
                moveToPosition(camerPos, false, null);
            }
            break;

            case 9: {
                // Although animate is false, a fit deferred for a zero screen size is later
                // replayed with animation by pendingMoveCallback.
                moveToBounds(mcamerPara.bounds, mcamerPara.boundsPadding, false);
            }
            break;

            case 10: {
                moveToBoundsInScreen(mcamerPara.sizedBounds, mcamerPara.sizedBoundsPadding,
                        mcamerPara.sizedBoundsWidth, mcamerPara.sizedBoundsHeight, false);
            }
            break;

            default:
                break;

        }
    }

    //以动画形式移动地图到指定状态
    @Override
    public void animateCamera(CameraUpdate cameraupdate, TencentMap.CancelableCallback callback) {
        if (cameraupdate == null) {
            return;
        }

        CameraParams mcamerPara = cameraupdate.getParams();
        if (mcamerPara == null) {
            return;
        }

        // Same dispatch as moveCamera but animated; the callback reaches cases 0 to 8 only, since
        // the bounds helpers take none.
        switch (mcamerPara.type) {
            case 0: {
                // 放大
                zoomIn(true, callback);
            }
            break;

            case 1: {
                // 缩小
                zoomOut(true, callback);
            }
            break;

            case 2: {
                float ixpixel = mcamerPara.scrollX;
                float iypixel = mcamerPara.scrollY;
                // 进行视角移动
                scrollBy(ixpixel, iypixel, true, callback);
            }
            break;

            case 3: {
                float fZoomLevel = mcamerPara.zoomToLevel;
                zoomTo(fZoomLevel, true, callback);

            }
            break;

            case 4: {
                float fZoom = mcamerPara.zoomByAmount;
                zoomBy(fZoom, true, callback);

            }
            break;

            case 5: {
                float fZoom = mcamerPara.zoomByPointAmount;
                float iX = mcamerPara.zoomByPoint.x;
                float iY = mcamerPara.zoomByPoint.y;
                zoomAroundPoint(fZoom, iX, iY, true, callback);
            }
            break;

            case 6: {
                moveToPosition(mcamerPara.cameraPosition, true, callback);
            }
            break;

            case 7: {
                double dlat = mcamerPara.latLng.latitude;
                double dlong = mcamerPara.latLng.longitude;
                moveToLatLng(dlat, dlong, true, callback);
            }
            break;

            case 8: {
                double dlat = mcamerPara.latLngZoomTarget.latitude;
                double dlong = mcamerPara.latLngZoomTarget.longitude;
                float fZoom = mcamerPara.latLngZoomLevel;
                LatLng mlatlng = new LatLng(dlat, dlong);

                CameraPosition camerPos = CameraPosition.builder().target(mlatlng).zoom(fZoom).build();
                moveToPosition(camerPos, true, callback);
            }
            break;

            case 9: {
                moveToBounds(mcamerPara.bounds, mcamerPara.boundsPadding, true);
            }
            break;

            case 10: {
                // 移动地图到新的区域上
                moveToBoundsInScreen(mcamerPara.sizedBounds, mcamerPara.sizedBoundsPadding,
                        mcamerPara.sizedBoundsWidth, mcamerPara.sizedBoundsHeight, true);

            }
            break;

            default:
                break;

        }
    }

    @Override
    public void stopAnimation() {
        cameraAnimator.stopAnimations();
    }

    //设置地图显示类型
    @Override
    public void setMapType(int iMapType) {
        // Only codes 1 and 2 change anything: 2 turns high resolution on and 1 turns it off, while
        // any other value leaves the current setting unchanged.
        if (iMapType == 2) {
            mapView.getMapController().setHighResEnabled(true);
        } else if (iMapType == 1) {
            mapView.getMapController().setHighResEnabled(false);
        }
    }

    //获取当前显示的地图类型
    @Override
    public int getMapType() {
        // Reports only 1 or 2, derived from the controller's high-resolution flag rather than from
        // the last code passed to setMapType.
        boolean boSatellite = mapView.getMapController().isHighRes();
        if (boSatellite) {
            return 2;
        }

        return 1;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (width != 0 && height != 0 && firstGeo != null && secondGeo == null) {
        }
    }

    //设置交通路况开关
    @Override
    public void setTrafficEnabled(boolean boTrafficEnable) {
        // Traffic state lives in the map engine, not the controller, and isTrafficEnabled reads it
        // back from there.
        mapView.getMapEngine().setTrafficEnabled(boTrafficEnable);
    }

    //获取交通路况开关
    @Override
    public boolean isTrafficEnabled() {
        return mapView.getMapEngine().isTrafficEnabled();
    }

    /**
     * 获取当前设置的Context
     *
     * @return 返回当前设置的Context
     */
    public Context getContext() {
        return context;
    }

    // 尺寸变化回调接口
    public interface PendingMoveCallback {
        /**
         * Implemented by pendingMoveCallback, which the bounds helpers register on the view and
         * which unregisters itself once the move runs.
         */
        void onMoveSettled();
    }

    // 简单回调接口
    public interface SimpleCallback {
        void onAction();
    }

    @Override
    void onCreate() {

    }

    @Override
    void onResume() {
        // Resumes the view and then restarts the shared static render manager, which also serves
        // any other delegate.
        mapView.onResume();
        renderManager.start();
    }

    @Override
    void onStart() {

    }

    @Override
    void onStop() {

    }

    @Override
    void onPause() {
        // Pauses this view and the shared render manager used by all delegates.
        mapView.onPause();
        renderManager.pause();
    }

    @Override
    void onDestroy() {
        // Destroys the shared render manager before this delegate's view.
        renderManager.destroy();
        mapView.destroy();
    }

    @Override
    void setOnMapClickListener(TencentMap.OnMapClickListener onmapclicklistener) {
        // This and the following setters store the listener straight into a field on the view, so
        // a later call, including with null, replaces the earlier one.
        mapView.mapClickListener = onmapclicklistener;
    }

    @Override
    void setOnMapLongClickListener(TencentMap.OnMapLongClickListener onmaplongclicklistener) {
        mapView.mapLongClickListener = onmaplongclicklistener;
    }

    @Override
    void setOnMarkerClickListener(TencentMap.OnMarkerClickListener onmarkerclicklistener) {
        mapView.markerClickListener = onmarkerclicklistener;
    }

    @Override
    void setOnInfoWindowClickListener(TencentMap.OnInfoWindowClickListener oninfowindowclicklistener) {
        mapView.infoWindowClickListener = oninfowindowclicklistener;
    }

    @Override
    void setOnCameraChangeListener(TencentMap.OnCameraChangeListener oncamerachangelistener) {
        mapView.cameraChangeListener = oncamerachangelistener;
        boolean bEnable = (oncamerachangelistener == null);
        mapView.setCameraListenerEnabled(bEnable);
    }

    @Override
    void animateToNaviPosition(LatLng mLocation, float fRotate, float fTitle) {
        // A null location leaves the centre null, and it is passed on to animateCameraTo as such,
        // with the last two arguments fixed at 0 and true.
        GeoPoint geoNewCenter = null;
        if (mLocation != null) {
            geoNewCenter = GeoUtils.toGeoPoint(mLocation);
        }

        GeoUtils.trace("animateToNaviPosition");
        mapView.getMapController().animateCameraTo(fRotate, fTitle, geoNewCenter, 0, true);
    }

    @Override
    void animateToNaviPositionAndLevel(LatLng mLocation, float fRotate, float fTitle,
                                       float fDestLevel) {
        animateToNaviPosition(mLocation, fRotate, fTitle);

        if (mapView == null) {
            return;
        }

        // 不设置级别属性
    }

    private float calculateZoomLevel(int iScreenWidth, int iScreenHigh, GeoPoint geoLeft, GeoPoint geoRight,
                                     boolean boWaiting) {
        // Projects both corners to world pixels and takes absolute differences, so corner order
        // does not matter. The spans are scaled by the GL scale, compared with the screen size as
        // log2 ratios, and the larger ratio is kept so both axes fit. For example, a scaled width
        // of 2048 on 1024 gives 1 and a height of 300 on 600 gives -1, so the result is 20 - 1 =
        // 19.
        ScreenPoint ptLeftUp = mapView.getMapController().geoToWorldPixel(geoLeft, null);
        ScreenPoint ptRightDown = mapView.getMapController().geoToWorldPixel(geoRight, null);
        double fWidthDist = ptRightDown.screenX - ptLeftUp.screenX;
        if (fWidthDist < 0) {
            fWidthDist = Math.abs(fWidthDist);
        }

        // 高的差值
        double fHighDist = ptRightDown.screenY - ptLeftUp.screenY;
        if (fHighDist < 0) {
            fHighDist = Math.abs(fHighDist);
        }

        // 获取放大系数
        double fMapScale = mapView.getMapController().getGlScale();
        fWidthDist *= fMapScale;
        fHighDist *= fMapScale;

        double dWidthLog = (fWidthDist / iScreenWidth);
        // A zero span, as when both corners project to the same x, gives a ratio of 0, and the
        // method returns -1.
        if (dWidthLog <= 0) {
            return -1;
        }

        double dXRate = (Math.log(dWidthLog) / Math.log(2));
        double dHighLog = (fHighDist / iScreenHigh);
        if (dHighLog <= 0) {
            return -1;
        }

        double dYRate = (Math.log(dHighLog) / Math.log(2));
        double dRate = Math.max(dXRate, dYRate);
        // Each doubling of the span relative to the screen lowers the result by one level below
        // 20, and the result is not clamped to the min or max zoom.
        int iMaxLevel = 20;
        double iDestiLevel = iMaxLevel - dRate;

        return (float) iDestiLevel;

    }

    @Override
    float getZoomLevelForBounds(LatLng leftUpper, LatLng rightDown) {
        // Uses the same micro-degree truncation as moveToLatLng and fits against the global screen
        // size.
        GeoPoint geoLeftUpper = new GeoPoint((int) (leftUpper.latitude * 1E6), (int) (leftUpper.longitude * 1E6));
        GeoPoint geoRightDown = new GeoPoint((int) (rightDown.latitude * 1E6), (int) (rightDown.longitude * 1E6));
        float fTargetZoom = calculateZoomLevel(TextureUtils.screenWidth, TextureUtils.screenHeight,
                geoLeftUpper, geoRightDown, false);

        return fTargetZoom;
    }

    @Override
    void animateToRotatedPosition(LatLng mLocation, float rotateAngle, float tileAngle) {
        GeoPoint geoNewCenter = null;
        if (mLocation != null) {
            geoNewCenter = GeoUtils.toGeoPoint(mLocation);
        }
        // Same camera call as animateToNaviPosition, without the trace.
        mapView.getMapController().animateCameraTo(rotateAngle, tileAngle, geoNewCenter, 0, true);
    }

    @Override
    void setRenderHandler(Handler handler, Bitmap.Config config) {
        // Hands the handler and bitmap config to the view as a snapshot request.
        mapView.requestSnapshot(handler, config);
    }

    //设置图标位置
    @Override
    public void setLogoAnchor(int ianchor) {
        // Logo anchor, logo margin and scale margin settings all go to the view's scale bar.
        mapView.scaleBar.setLogoAnchor(ianchor);
    }

    // 设置地图下载的监听器
    @Override
    public void setOnMapContinuousDownloadListener(OnMapContinuousDownloadListener listener) {
        // The download listener is held by cameraAnimator, not by the view.
        cameraAnimator.setContinuousDownloadListener(listener);
    }

    @Override
    void setLogoMargin(int iPixels) {
        mapView.scaleBar.setLogoMargin(iPixels, context);
    }

    @Override
    void setScaleMargin(int iPixels) {
        mapView.scaleBar.setScaleMargin(iPixels, context);
        mapView.getMapController().startActionQueue();
    }

    //根据LatLng地理经纬度转换为关键字符串
    @Override
    String formatLatLng(LatLng mlatlng) {
        // The string is produced entirely by cameraAnimator.encodeLatLng.
        return cameraAnimator.encodeLatLng(mlatlng);
    }

    @Override
    void setScaleVisible(boolean visible) {
        if (mapView != null) {
            mapView.setScaleVisible(visible);
        }
    }

    @Override
    void setOnGestureListener(TencentMapGestureListener listner) {
        if (mapView != null) {
            mapView.setGestureListener(listner);
        }
    }

    // 设置罗盘是否可见
    @Override
    void setCompassVisible(boolean boVisible) {
        if (mapView != null) {
            // Compass visibility is applied through the view's setOverlayTapAll.
            mapView.setOverlayTapAll(boVisible);
        }
    }

    @Override
    void setControlScale(int itype, float frate) {
        if (mapView != null) {
            mapView.scaleBar.setControlScale(itype, frate, getContext());
            mapView.getMapController().startActionQueue();
        }
    }

    @Override
    float getControlScale(int itype) {
        if (mapView == null || mapView.scaleBar == null) {
            // Returns 0 when the view or its scale bar is absent, instead of dereferencing null.
            return 0.0F;
        }

        return mapView.scaleBar.getControlScale(itype);
    }

}
