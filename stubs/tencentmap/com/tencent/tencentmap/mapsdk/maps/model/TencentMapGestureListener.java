// Stand-in for the Tencent map SDK public API (not served by any registry): plain Java, only the
// members the app calls, with real state; no map engine, no tiles.
package com.tencent.tencentmap.mapsdk.maps.model;

public interface TencentMapGestureListener {
    boolean onDoubleTap(float x, float y);

    boolean onDown(float x, float y);

    boolean onFling(float x, float y);

    boolean onLongPress(float x, float y);

    boolean onScroll(float x, float y);

    boolean onSingleTap(float x, float y);

    boolean onUp(float x, float y);
}
