/*
 * Access point to the camera controller, view host and engine; MapRenderer implements it.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface MapContext {
    MapCameraController getController();

    MapViewHost getMapView();

    MapEngine2 getEngine();
}
