/*
 * Reads the phone's cell environment from TelephonyManager. getGsmCells builds a list of the
 * serving GSM cell and its neighbours, and getCdmaCell builds one CDMA station record; both fill
 * in mcc and mnc from the IMSI or the operator string. A PhoneStateListener registered in the
 * constructor stores the latest signal strength in asu, which becomes the serving cell's strength.
 * Values that may be missing on a device are read by reflection, and a failing step yields an
 * empty list, null or zero instead of an exception.
 */
package com.dianping.locationservice.impl11v1;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class CellInfoManager {
	private TelephonyManager tel;
	private Context context;
	/**
	 * Last signal strength reported by the listener; it stays 0 until the first callback arrives.
	 */
	private int asu;
	/**
	 * Captured once in the constructor, while isGsm() and isCdma() query the phone type on every
	 * call.
	 */
	public final boolean isGsm;
	
	private final PhoneStateListener listener = new PhoneStateListener() {
	    public void onSignalStrengthChanged(int asu) {
	    	CellInfoManager.this.asu = asu;
	    }
	    public void onCellLocationChanged(CellLocation location) {
	    }
	};
	
	/**
	 * @param ctx the context!
	 */
	public CellInfoManager(Context ctx){
		context = ctx;
		tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// A failed registration is swallowed, so asu may never change from 0.
			tel.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH | 
					PhoneStateListener.LISTEN_CELL_LOCATION);
		} catch (Exception e) {
		}
		isGsm = isGsm();
	}
	
	public boolean isGsm(){
		return tel.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
	}
	
	public boolean isCdma(){
		return tel.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
	}
	
	/**
	 * Tries two agent classes loaded by name, then the subscriber id, and returns the first result
	 * that does not throw, or "" if all three throw. A source that returns null ends the search
	 * with null, and getGsmCells then falls back to the operator string.
	 */
	@SuppressWarnings("rawtypes")
	private String imsi(){
		{
			try {
				Class cls = context.getClassLoader().loadClass("com.dianping.env.DPEnv");
				Method mtd = cls.getDeclaredMethod("agent");
				Object agent = mtd.invoke(null);
				mtd = agent.getClass().getMethod("imsi");
				return (String)mtd.invoke(agent);
			} catch (Exception e) {
			}
		}
		{
			try {
				Class cls = context.getClassLoader().loadClass("com.dianping.m.net.Agent");
				Object agent = cls.newInstance();
				Method mtd = agent.getClass().getMethod("imsi");
				return (String)mtd.invoke(agent);
			} catch (Exception e) {
			}
		}
		try {
			return tel.getSubscriberId();
		}
		catch(Exception e){
		}
		return "";
	}
	
	public GsmCellInfoList getGsmCells(){
		if(!isGsm()){
			return new GsmCellInfoList();
		}
		GsmCellInfoList cl = new GsmCellInfoList();
		int lastMcc = 0, lastMnc = 0;
		{
			CellLocation l = tel.getCellLocation();
			if(l instanceof GsmCellLocation){
				try {
					GsmCellLocation gL = (GsmCellLocation)l;
					int id = gL.getCid();
					// Cell ids of zero or less and 0xffff are treated as no cell, so nothing is
					// added.
					if(id > 0 && id != 0xffff){
						String imsi = imsi();
						// An IMSI of at least 5 chars starting with 460 or 461 gives mcc from its
						// first three digits and mnc from the next two, so "46001…" gives 460 and
						// 1. Otherwise the network operator string is used, then the SIM's, when
						// it has 5 or 6 chars, so "310260" gives 310 and 260.
						if(imsi != null && imsi.length() >= 5 && (imsi.startsWith("460") || imsi.startsWith("461"))){
							lastMcc = Integer.parseInt(imsi.substring(0, 3));
							lastMnc = Integer.parseInt(imsi.substring(3, 5));
						}else {
							String operator;
							operator = tel.getNetworkOperator();
							if(operator == null || (operator.length() != 5 && operator.length() != 6)){
								operator = tel.getSimOperator();
							}
							if(operator.length() == 5 || operator.length() == 6){
								lastMcc = Integer.parseInt(operator.substring(0, 3));
								lastMnc = Integer.parseInt(operator.substring(3, operator.length()));
							}
						}
						GsmCellInfo ci = new GsmCellInfo(lastMcc, lastMnc, gL.getLac(), id, asu);
						cl.add(ci);
					}
				} catch (Exception e) {
				}
			}
		}
		// Without a serving cell whose codes were parsed, the result is empty and neighbours are
		// not read, since they would inherit those codes.
		if(lastMcc == 0 && lastMnc == 0){
			return new GsmCellInfoList();
		}
		try {
			List<NeighboringCellInfo> ncl = orEmpty(tel.getNeighboringCellInfo());
			Method gLac;
			try {
				// getLac is looked up reflectively since it may be missing
				gLac = NeighboringCellInfo.class.getMethod("getLac");
			} catch (Exception e) {
				gLac = null;
			}
			for(NeighboringCellInfo ncell : ncl){
				int id = ncell.getCid();
				// A lac of 0 is used when getLac cannot be found or invoked.
				int lac = gLac == null ? 0 : invokeLac(gLac, ncell);
				if(id <= 0 || id == 0xffff) continue;
				// Neighbours reuse the serving cell's mcc and mnc and carry their getRssi value as
				// asu.
				GsmCellInfo ci = new GsmCellInfo(lastMcc, lastMnc, lac, id, ncell.getRssi());
				cl.add(ci);
			}
		} catch (Exception e) {
		}
		return cl;
	}
	
	private List<NeighboringCellInfo> orEmpty(List<NeighboringCellInfo> d){
		if(d == null){
			return Collections.emptyList();
		}
		return d;
	}
	
	/**
	 * Returns 0 on any reflection or unboxing failure.
	 */
	private int invokeLac(Method m, NeighboringCellInfo cell){
		try {
			return (Integer)m.invoke(cell);
		} catch (Exception e) {}
		return 0;
	}
	
	/**
	 * Returns null when the phone is not CDMA or when any step throws. The getters are looked up
	 * by name on the runtime class of the cell location, so a location without them ends in null.
	 */
	public CdmaCellInfo getCdmaCell(){
		if(!isCdma()){
			return null;
		}
		CellLocation l = tel.getCellLocation();
		int lastMcc = 0, lastMnc = 0;
		try {
			{
				String operator;
				operator = tel.getNetworkOperator();
				if(operator == null || (operator.length() != 5 && operator.length() != 6)){
					operator = tel.getSimOperator();
				}
				if(operator.length() == 5 || operator.length() == 6){
					lastMcc = Integer.parseInt(operator.substring(0, 3));
					lastMnc = Integer.parseInt(operator.substring(3, operator.length()));
				}
			}
			final Class cls = l.getClass();
			Method bid = cls.getMethod("getBaseStationId");
			Method sid = cls.getMethod("getSystemId");
			Method nid = cls.getMethod("getNetworkId");
			int bNum = (Integer)bid.invoke(l);
			int sNum = (Integer)sid.invoke(l);
			int nNum = (Integer)nid.invoke(l);
			Method lat = cls.getMethod("getBaseStationLatitude");
			Method lng = cls.getMethod("getBaseStationLongitude");
			int lat_i = (Integer)lat.invoke(l);
			int lng_i = (Integer)lng.invoke(l);
			return new CdmaCellInfo(lastMcc, lastMnc, sNum, nNum, bNum, lat_i, lng_i);
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Maps asu 0..31 to -113 + 2·asu, so 10 gives -93. Any other value gives 0.
	 */
	public static int dBm(int asu){
		if(asu >= 0 && asu <= 31){
			return (-113 + 2 * asu);
		}
		return 0;
	}
}
