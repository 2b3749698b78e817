/*
 * Contract with a single method, release(), that takes and returns nothing.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface Releasable {

	public abstract void release();
}
