package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * double监听
 */
public interface DoubleValueListener {
    /**
     * 当前值
     * @param value
     */
    void onValue(double value);
}
