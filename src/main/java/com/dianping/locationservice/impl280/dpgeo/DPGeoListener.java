/*
 * Callback that receives either an address object on success or a failure call.
 */
package com.dianping.locationservice.impl280.dpgeo;

import com.dianping.archive.DPObject;

public interface DPGeoListener {
	public void onLocateFinish(DPObject address);
	public void onLocateFail();
}
