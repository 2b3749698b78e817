package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

/**
 * 自绘回调与纹理缓存容器
 * 
 * 
 */
public class CallbackBitmapPair
{
	/**
	 * Public fields, set directly from the constructor arguments without copying.
	 */
	public CanvasCallback callback;
	public Bitmap bitmap;

	/**
	 * 构造函数
	 * 
	 * @param element
	 *            自绘对象
	 * @param snapshot
	 *            纹理缓存
	 */
	public CallbackBitmapPair(CanvasCallback element, Bitmap snapshot)
	{
		this.callback = element;
		this.bitmap = snapshot;
	}
}
