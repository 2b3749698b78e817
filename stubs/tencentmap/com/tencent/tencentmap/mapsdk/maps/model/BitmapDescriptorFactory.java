// Stand-in for the Tencent map SDK public API (not served by any registry): plain Java, only the
// members the app calls, with real state; no map engine, no tiles.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
