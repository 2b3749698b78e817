/*
 * Frame request callback, called by RenderLoop and LayerManager.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface RenderListener {
    void onFrame();
}
