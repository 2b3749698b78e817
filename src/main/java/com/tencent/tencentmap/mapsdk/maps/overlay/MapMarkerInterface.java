/*
 * Empty interface with no members; implementing it adds no behaviour.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface MapMarkerInterface {
}
