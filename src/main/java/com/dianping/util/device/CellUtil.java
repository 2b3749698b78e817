package com.dianping.util.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dianping.app.DPApplication;
import com.dianping.locationservice.impl11v1.CdmaCellInfo;
import com.dianping.locationservice.impl11v1.CellInfoManager;

/**
 * The phone's cell and SIM facts for the device report.
 */
public class CellUtil {

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) DPApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The serving and neighbouring GSM cells, or the CDMA base station, in the locate form's
	 * format; "" when there is neither.
	 */
	public static String getCellInfo() {
		CellInfoManager manager = new CellInfoManager(DPApplication.instance());
		if (manager.isCdma()) {
			CdmaCellInfo cdma = manager.getCdmaCell();
			return cdma == null ? "" : cdma.getInfoString();
		}
		return manager.getGsmCells().getInfoString();
	}

	public static String getOperatorName() {
		return getTelephonyManager().getNetworkOperatorName();
	}

	public static int getNetworkType() {
		return getTelephonyManager().getNetworkType();
	}

	public static int getSimState() {
		return getTelephonyManager().getSimState();
	}

}
