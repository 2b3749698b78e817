/*
 * A contract for a scanner that exposes one scan call, which takes no arguments and returns
 * nothing.
 */
package com.dianping.locationservice.impl280.scan;

public interface Scanner {

	void scan();

}
