/*
 * Map-neutral layout parameters that pin a child view to a geographic point.
 */
package com.dianping.map;

public interface IMapViewLayoutParams {

	/**
	 * 0x51 equals Gravity.BOTTOM | CENTER_HORIZONTAL. The values -1 and -2 match
	 * ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT.
	 */
	int BOTTOM_CENTER = 0x51;
	int MATCH_PARENT = -1;
	int WRAP_CONTENT = -2;

	public abstract int getAlignment();

	public abstract int getHeight();

	public abstract int getMode();

	public abstract IGeoPoint getPoint();

	public abstract int getWidth();

	Object real();

	public abstract void setPoint(IGeoPoint point);

}
