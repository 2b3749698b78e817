/*
 * Thin wrapper that returns a MapContainer's container view and attaches it to a parent; after
 * release it drops the container, getView returns null and attachTo does nothing.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;
import android.view.ViewGroup;

public class MapViewHolder {

	private MapContainer viewDelegate = null;
	
	public MapViewHolder(MapContainer viewDel){
		viewDelegate = viewDel;
	}
	
	public void release(){
		if(viewDelegate != null){
			viewDelegate = null;
		}
	}
	
  
	public View getView() {
		return viewDelegate == null ?  null : viewDelegate.getContainerView();
	}
	
	public void attachTo(ViewGroup view){
		if(viewDelegate != null){
			viewDelegate.attachTo(view);
		}		
	} 
}
