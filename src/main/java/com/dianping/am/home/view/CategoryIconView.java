/*
 * Maps a category icon URL to one of the icons bundled with the app and shows it locally. It falls
 * back to the network load of NetworkImageView only when no bundled icon matches the file name.
 */
package com.dianping.am.home.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dianping.am.R;
import com.dianping.am.widget.NetworkImageView;

public class CategoryIconView extends NetworkImageView {
	/**
	 * The context is kept for the resource lookup in setImage.
	 */
	Context mContext;
	
	public CategoryIconView(Context context) {
        super(context);
        mContext = context;
    }
	
	public CategoryIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CategoryIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    @Override
    public void setImage(String url) {
    	// A URL without any slash is ignored and leaves the current image unchanged.
    	int i = url.lastIndexOf("/");
    	if (i >= 0) {
    		// Takes the file name after the last slash, removes ".png" and lower-cases it, so
    		// "a/b/Icon_ATM.png" gives "icon_atm". The removal runs before lower-casing, so
    		// "Icon_ATM.PNG" becomes "icon_atm.png", matches nothing and goes to the network.
    		String icon = url.substring(i + 1).replace(".png", "").toLowerCase();
    		int resId = 0;
    		// The suffix checks run in order and the first match wins; a resId of 0 means no
    		// match.
    		if (icon.endsWith("bankcourter")) {
    			resId = R.drawable.icon_home_bankcourter;
    	    } else if (icon.endsWith("all")) {
    	    	resId = R.drawable.icon_home_all;
    	    } else if (icon.endsWith("atm")) {
    	    	resId = R.drawable.icon_home_atm;
    	    } else if (icon.endsWith("bank")) {
    	    	resId = R.drawable.icon_home_bank;
    	    } else if (icon.endsWith("bar")) {
    	    	resId = R.drawable.icon_home_bar;
    	    } else if (icon.endsWith("cinema")) {
    	    	resId = R.drawable.icon_home_cinema;
    	    } else if (icon.endsWith("coffee")) {
    	    	resId = R.drawable.icon_home_coffee;
    	    } else if (icon.endsWith("dishes")) {
    	    	resId = R.drawable.icon_home_dishes;
    	    } else if (icon.endsWith("gasstation")) {
    	    	resId = R.drawable.icon_home_gasstation;
    	    } else if (icon.endsWith("hospital")) {
    	    	resId = R.drawable.icon_home_hospital;
    	    } else if (icon.endsWith("hotel")) {
    	    	resId = R.drawable.icon_home_hotel;
    	    } else if (icon.endsWith("ktv")) {
    	    	resId = R.drawable.icon_home_ktv;
    	    } else if (icon.endsWith("more")) {
    	    	resId = R.drawable.icon_home_more;
    	    } else if (icon.endsWith("parking")) {
    	    	resId = R.drawable.icon_home_parking;
    	    } else if (icon.endsWith("pharmacy")) {
    	    	resId = R.drawable.icon_home_pharmacy;
    	    } else if (icon.endsWith("relax")) {
    	    	resId = R.drawable.icon_home_relax;
    	    } else if (icon.endsWith("snack")) {
    	    	resId = R.drawable.icon_home_snack;
    	    } else if (icon.endsWith("store")) {
    	    	resId = R.drawable.icon_home_store;
    	    } else if (icon.endsWith("subway")) {
    	    	resId = R.drawable.icon_home_subway;
    	    } else if (icon.endsWith("history")) {
    	    	resId = R.drawable.icon_home_history;
    	    }
    		
    		if (resId != 0) {
    			Resources r = mContext.getResources();
    			Drawable drawable = r.getDrawable(resId);
            	setImageDrawable(drawable);
            } else {
            	super.setImage(url);
            }
    	} 
    }
}
