/*
 * Callback interface that receives a single angle value as a double.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface AngleListener {
    void onAngle(double angle);
}
