/*
 * Clickable image view whose background swaps between two bitmaps while it is pressed; release
 * reverses that setup.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

public class LocationButton  extends ImageView{
	public LocationButton(Context mContex) {
		super(mContex);
        setClickable(true);
    }
	
	public void setStateImages(Context context,Bitmap bmpNormal,Bitmap bmpSelected){

		StateListDrawable stateDrawable = new StateListDrawable();
	    
	    Drawable normalDr = new BitmapDrawable(context.getResources(),bmpNormal);
	    Drawable selectedDr = new BitmapDrawable(context.getResources(),bmpSelected);
	    
	    // StateListDrawable uses the first entry whose states match, so the pressed entry must
	    // come first; otherwise the plain enabled entry would also match a pressed button and the
	    // selected bitmap would never show.
	    stateDrawable.addState(View.PRESSED_ENABLED_STATE_SET, selectedDr);
	    stateDrawable.addState(View.ENABLED_STATE_SET, normalDr);
	    	            
	    setBackgroundDrawable(stateDrawable);
	}
	
	public void release(){
		setClickable(false);
		
		Drawable drBack = getBackground();
		if(drBack != null){
			// Detaches the old drawable from this view before the background is removed.
			drBack.setCallback(null);
		}
		setBackgroundDrawable(null);
	}
}
