package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * 自绘接口
 *
 *
 */
public interface CanvasCallback {
    /**
     * 自绘回调方法
     *
     * @param canvas
     *            自绘对象
     */
    public void onRender(MapCanvas canvas);
}
