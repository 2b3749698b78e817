/*
 * Base overlay contract; real() exposes the provider's own overlay object.
 */
package com.dianping.map;

public interface IOverlay {
	Object real();
}
