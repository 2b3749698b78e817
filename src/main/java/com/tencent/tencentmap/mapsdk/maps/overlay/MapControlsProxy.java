package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Forwards control settings to a MapControlsBase. After release() the setters do nothing and every
 * getter reports false, not the last state.
 */
public class MapControlsProxy {	

	
	private MapControlsBase controls = null;

	public MapControlsProxy(MapControlsBase dele){
		controls = dele;
	}
	
	/**
	 * Must run before setZoomControlsVisible reaches ZoomAndLocationControl, which uses the zoom
	 * view created in its init().
	 */
	public void init(){
		if(controls != null){
			controls.init();
		}
	}

	/**
	 * Drops the reference only. The controls object itself is not destroyed here.
	 */
	public void release(){
		if(controls != null){
			controls = null;
		}
	}
	
	
	/**
	 * 设置是否显示缩放按钮
	 * 
	 * @param flag true显示，false隐藏
	 * 
	 * @see #isZoomControlsVisible()
	 */

	public void setZoomControlsVisible(boolean flag) {
		if(controls != null){
			controls.setZoomControlsVisible(flag);
		}
	}

	/**
	 * 设置是否允许缩放手势
	 * 
	 * @param flag 为true表示启用缩放手势。否则，为false。
	 * 
	 * @see #isZoomGesturesEnabled()
	 */

	public void setZoomGesturesEnabled(boolean flag) {
		if(controls != null){
			controls.setZoomGesturesEnabled(flag);
		}
	}

	/**
	 * 设置是否在地图界面打开定位按钮
	 * 
	 * @param flag true显示，false隐藏
	 * 
	 * @see #isLocationButtonVisible()
	 */
	public void setLocationButtonVisible(boolean flag) {
		if(controls != null){
			controls.setLocationButtonVisible(flag);
		}
	}

	/**
	 * 设置是否可以拖动地图
	 * 
	 * @param flag 为true表示启用拖动地图。否则，为false。
	 * 
	 * @see #isScrollGesturesEnabled()
	 */
	public void setScrollGesturesEnabled(boolean flag) {
		if(controls != null){
			controls.setScrollGesturesEnabled(flag);
		}
	}

	/**
	 * 设置是否允许用旋转手势旋转地图
	 * 
	 * @param flag 为true表示启用旋转手势。否则，为false。
	 * 
	 * @see #isRotateGesturesEnabled()
	 */
	public void setRotateGesturesEnabled(boolean flag) {
		if(controls != null){
			controls.setRotateGesturesEnabled(flag);
		}
	}

	/**
	 * 设置是否可以倾斜地图.
	 * 
	 * @param flag 为true表示启用倾斜地图.否则，为false。
	 * 
	 * @see #isTiltGesturesEnabled()
	 */
	public void setTiltGesturesEnabled(boolean flag) {
		if(controls != null){
			controls.setTiltGesturesEnabled(flag);
		}
	}
	
	/**
	 * 设置是否可以显示指南针
	 * 
	 * @param flag 为true表示显示指南针.否则，为false。
	 * 
	 * @see #isCompassEnabled()
	 */
	public void setCompassEnabled(boolean flag) {
		if(controls != null){
			controls.setCompassEnabled(flag);
		}
	}

	/**
	 * 设置是否可以使用所有手势
	 * 
	 * @param flag 为ture时表示可操作。否则，为false。
	 */
	public void setAllGesturesEnabled(boolean flag) {
		// In ZoomAndLocationControl this covers scroll, rotate, tilt and compass, but not zoom
		// gestures.
		if(controls != null){
			controls.setAllGesturesEnabled(flag);
		}
	}

	/**
	 * 获得缩放图标的可用性
	 * 
	 * @return 缩放图标的可用性
	 * 
	 * @see #setZoomControlsVisible(boolean)
	 */
	public boolean isZoomControlsVisible() {
		// False here can also mean the proxy was released, not that the controls are hidden.
		return controls != null ? controls.isZoomControlsVisible() : false;
	}

	/**
	 * 获取指示缩放是否启用的标志
	 * 
	 * @return 指示缩放是否启用的标志
	 * 
	 * @see #setZoomGesturesEnabled(boolean)
	 */
	public boolean isZoomGesturesEnabled() {
		return controls != null ? controls.isZoomGesturesEnabled() : false;
	}

	/**
	 * 获取"我的位置"按钮是否可显示的标志
	 * 
	 * @return ture表示我的位置按钮已启用; false表示我的位置按钮未启用。
	 * 
	 * @see #setLocationButtonVisible(boolean)
	 */
	public boolean isLocationButtonVisible() {
		return controls != null ? controls.isLocationButtonVisible() : false;
	}

	/**
	 * 获取指示平移地图手势是否启用的标志
	 * 
	 * @return 指示平移地图手势是否启用的标志
	 * 
	 * @see #setScrollGesturesEnabled(boolean)
	 */
	public boolean isScrollGesturesEnabled() {
		return controls != null ? controls.isScrollGesturesEnabled() : false;
	}

	/**
	 * 获取指示旋转手势是否启用的标志
	 * 
	 * @return 指示旋转手势是否启用的标志
	 * 
	 * @see #setRotateGesturesEnabled(boolean)
	 */
	public boolean isRotateGesturesEnabled() {
		return controls != null ? controls.isRotateGesturesEnabled() : false;
	}

	/**
	 * 获取指示地图是否可被倾斜的标志
	 * 
	 * @return 指示地图是否可被倾斜的标志
	 * 
	 * @see #setTiltGesturesEnabled(boolean)
	 */
	public boolean isTiltGesturesEnabled() {
		return controls != null ? controls.isTiltGesturesEnabled() : false;
	}
	
	/**
	 * 获取指示地图是否可被显示指南针的标志
	 * 
	 * @return 指示地图是否可被显示指南针的标志
	 * 
	 * @see #setCompassEnabled(boolean)
	 */
	public boolean isCompassEnabled(){
		return controls != null ? controls.isCompassEnabled() : false;
	}
}
