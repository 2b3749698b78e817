/*
 * Frame target that also accepts a gesture listener.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface MapViewHost extends RenderListener {
    void attachLayer(GestureListener gl);
}
