/*
 * Stores the canvas scale seen in the latest onRender so another thread can read it through
 * getScale.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * 记录自绘对象当前比例值的回调
 * 
 * 
 */
public class ScaleCanvasCallback implements CanvasCallback
{
	private float scale;

	/**
	 * 自绘回调方法
	 * 
	 * @param canvas
	 *            自绘对象
	 */
	@Override
	public void onRender(MapCanvas canvas)
	{
		// Both methods synchronize on this object, so a reader sees the last scale written.
		synchronized (this)
		{
			this.scale = canvas.getScale();
		}
	}

	/**
	 * 获取自绘对象当前比例值
	 * 
	 * @return 当前比例值
	 */
	public float getScale()
	{
		synchronized (this)
		{
			return this.scale;
		}
	}
}
