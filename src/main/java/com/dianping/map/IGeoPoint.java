/*
 * Map-neutral point in microdegrees (degrees times one million), with real() for the underlying
 * object.
 */
package com.dianping.map;

public interface IGeoPoint {
	int getLatitudeE6();

	int getLongitudeE6();

	Object real();
}
