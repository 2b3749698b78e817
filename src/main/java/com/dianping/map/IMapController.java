/*
 * Map-neutral camera control: move or animate to a point, set the zoom, or fit a span.
 */
package com.dianping.map;

public interface IMapController {
	void animateTo(IGeoPoint point);

	void setCenter(IGeoPoint value);

	int setZoom(int zoomlevel);

	void zoomToSpan(int latspan, int lonspan);
}
