/*
 * Receives encoded map parameter bytes; ActionQueue and MapRenderer implement it.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface MapParamListener {
	void onMapParam(byte[] data);
}
