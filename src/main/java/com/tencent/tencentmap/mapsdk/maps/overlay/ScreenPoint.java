/*
 * Mutable screen coordinate pair with value equality on the two doubles and a matching hash.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * 屏幕坐标点
 * 
 * 
 */
public class ScreenPoint
{
	// 屏幕坐标X
	public double screenX;
	// 屏幕坐标Y
	public double screenY;

	// 构造函数
	public ScreenPoint()
	{
	}

	/**
	 * 构造函数
	 * 
	 * @param dx
	 * @param dy
	 */
	public ScreenPoint(double dx, double dy)
	{
		screenX = dx;
		screenY = dy;
	}

	public void setPosition(double pixelX, double pixelY)
	{
		this.screenX = pixelX;
		this.screenY = pixelY;
	}

	@Override
	public boolean equals(Object object)
	{
		if (object instanceof ScreenPoint)
		{
			ScreenPoint point = (ScreenPoint) object;
			// Uses primitive double equality, so NaN never equals itself and 0.0 equals -0.0.
			return this.screenX == point.screenX && this.screenY == point.screenY;
		} else
			return false;
	}

	@Override
	public int hashCode()
	{
		// +0.0 and -0.0 compare equal above, so both hash alike
		long bitsX = Double.doubleToLongBits(screenX == 0.0 ? 0.0 : screenX);
		long bitsY = Double.doubleToLongBits(screenY == 0.0 ? 0.0 : screenY);
		// Folds each coordinate's 64 bits into an int, then combines the two as 31 * hashX +
		// hashY.
		int result = (int) (bitsX ^ (bitsX >>> 32));
		return 31 * result + (int) (bitsY ^ (bitsY >>> 32));
	}
}
