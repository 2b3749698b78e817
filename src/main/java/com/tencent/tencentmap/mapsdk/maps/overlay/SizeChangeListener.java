/*
 * Receives a view's new width and height when its size changes.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * 尺寸变换接口
 */
public interface SizeChangeListener {
    public void onSizeChanged(int width, int height);
}
