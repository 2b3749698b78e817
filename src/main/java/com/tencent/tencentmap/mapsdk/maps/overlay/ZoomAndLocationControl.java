/*
 * Places a location button and zoom buttons over a MapOverlayView inside a container and forwards
 * gesture and compass switches to that view. The constructor puts the map view in the container
 * and registers zoomStateUpdater with the map controller. init then creates the widgets, binds
 * their clicks and subscribes to size changes. Each size change runs layoutControls, which builds
 * the control panel once, pins it to the bottom-right corner and reapplies both visibility flags.
 * init must run before setZoomControlsVisible or destroy, since both use its widgets without a
 * null check.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

public class ZoomAndLocationControl  extends MapControlsBase implements SizeChangeListener{
	private ViewGroup container = null;
	
    private MapOverlayView mapView = null;
    private LocationClickListener locationListener = null;
    
    private LocationButton locationButton = null;
    private ZoomControls zoomControls = null;
    
    private View controlsLayout = null;
    
    /**
     * The flags are stored so they can be applied to widgets that do not exist yet; layoutControls
     * reapplies them on every size change.
     */
    private boolean zoomControlsVisible = true;
    private boolean locationButtonVisible = false;

    private float smallLeftRate = 0.02f;
    private float mediumLeftRate = 0.022f;
    private float largeLeftRate = 0.0185f;
    
    private float smallRightRate = 0.6675f;
    private float mediumRightRate = 0.6730f;
    private float largeRightRate = 0.6853f;
    
    private float smallBottomRate = 0.012f;
    private float mediumBottomRate = 0.0125f;
    private float largeBottomRate = 0.0104f;
    
    private Runnable zoomStateUpdater = new Runnable() {
        @Override
        public void run() {
        	// destroy sets mapView to null, and this check turns any later callback run into a
        	// no-op.
        	if(mapView != null){
        		// Mirrors the controller's zoom-in and zoom-out availability onto the two buttons,
        		// so zoom-in is disabled when the controller reports it is not enabled.
        		boolean boZoomInEnable = mapView.getMapController().isZoomInEnabled();
        		boolean boZoomOutEnable = mapView.getMapController().isZoomOutEnabled();
        		
        		zoomControls.setIsZoomInEnabled(boZoomInEnable);
        		zoomControls.setIsZoomOutEnabled(boZoomOutEnable);
        	}
        }
    };
    
    public void destroy() {
        // Removes every child of the container, the map view added by the constructor included,
        // before the click listeners are unhooked and references dropped.
        container.removeAllViews();
        zoomControls.setOnZoomInClickListener(null);
        zoomControls.setOnZoomOutClickListener(null);
        locationButton.setOnClickListener(null);
        locationButton.release();

        if (locationListener != null) {
            locationListener = null;
        }

        locationButton = null;
        mapView = null;
        container = null;
    }

    public ZoomAndLocationControl(ViewGroup container, View view) {
	    this.container = container;
	    this.mapView = (MapOverlayView) view;
	
	    // Adds the map view only when it is missing, at index 0 with MATCH_PARENT size, so it
	    // fills the container and draws beneath the control panel added later.
	    if (this.container.indexOfChild(mapView) < 0) {
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	        this.container.addView(mapView, 0, params);
	        this.container.requestLayout();
	    }
	    
	    mapView.getMapController().setLevelChangeCallback(zoomStateUpdater);
	}

	
    @Override
    void init() {
        // Both widgets must exist before the icons are set and clicks bound; registering for size
        // changes is what triggers the first layout.
        locationButton = new LocationButton(container.getContext());
        zoomControls = new ZoomControls(container.getContext());
        
        setupLocationIcons();

        mapView.addSizeChangedListener(this);
        
        bindClickListeners();
    }

    public void setLocationListener(LocationClickListener locControler) {
        this.locationListener = locControler;
    }

    private void bindClickListeners() {
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mapView.getEngine().getController().animateZoomInOneLevel();
            }
        });

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mapView.getEngine().getController().animateZoomOutOneLevel();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set or replaced after init;
                // with none set, clicks are ignored.
                if (locationListener != null) {
                    locationListener.onLocationClick();
                }
            }
        });
    }

    private void setupLocationIcons() {
        Bitmap bmpLocation = GeoUtils.loadBitmap(container.getContext(), "location_enable.png");
		bmpLocation = GeoUtils.adjustBitmap(bmpLocation);
        Bitmap bmpNormalState = GeoUtils.loadBitmap(container.getContext(), "location_state_normal.png");
        bmpNormalState = GeoUtils.adjustBitmap(bmpNormalState);
        Bitmap bmpSelectedState = GeoUtils.loadBitmap(container.getContext(), "location_state_selected.png");
        bmpSelectedState = GeoUtils.adjustBitmap(bmpSelectedState);
        
        // The location icon is drawn unscaled and centered as the image, while the two state
        // bitmaps form the background, so pressing swaps only the background behind the same icon.
        locationButton.setScaleType(ImageView.ScaleType.CENTER);
        locationButton.setImageBitmap(bmpLocation);
        locationButton.setStateImages(container.getContext(), bmpNormalState, bmpSelectedState);
    }

    private View createControlLayout(Context mContex) {
        LinearLayout viewParent = new LinearLayout(mContex);
        viewParent.setOrientation(LinearLayout.VERTICAL);
        viewParent.setGravity(Gravity.RIGHT);

        LinearLayout.LayoutParams paraLocation = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewParent.addView(locationButton, paraLocation);

        LinearLayout.LayoutParams paraZoomIn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paraZoomIn.topMargin = MapLogo.bottomMargin;
        viewParent.addView(zoomControls, paraZoomIn);

        return viewParent;
    }

    private void layoutControls(int mapWidth, int mapHigh) {
        // Zero or negative sizes are skipped, so nothing is built until the map has real
        // dimensions.
        if (mapWidth > 0 && mapHigh > 0) {
            // The panel is built once and reused; later size changes only update its layout
            // params.
            if (controlsLayout == null) {
                controlsLayout = createControlLayout(container.getContext());
            }

            if (controlsLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // This gravity takes effect when the container is a FrameLayout; the panel is
                // anchored bottom-right with 5-pixel margins.
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                params.bottomMargin = 5;
                params.rightMargin = 5;
                
                if (container.indexOfChild(controlsLayout) < 0) {
                    container.addView(controlsLayout, params);
                } else {
                    container.updateViewLayout(controlsLayout, params);
                }
                
                if(zoomControlsVisible){
            		zoomControls.setVisibility(View.VISIBLE);
                }
                else{
                	// INVISIBLE rather than GONE keeps the hidden control's space, so the other
                	// control does not move when one is toggled.
                	zoomControls.setVisibility(View.INVISIBLE);
                }
                
                if(locationButtonVisible){
                	locationButton.setVisibility(View.VISIBLE);
                }
                else{
                	locationButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
	@Override
	void setZoomControlsVisible(boolean flag){
	    // Acts only on a real change; passing the current value does nothing.
	    if(zoomControlsVisible != flag){
	    	zoomControlsVisible = flag;

	    	if(zoomControlsVisible){
	    		zoomControls.setVisibility(View.VISIBLE);
	    	}
	    	else{
	    		zoomControls.setVisibility(View.INVISIBLE);
	    	}
	    }
	}

	@Override
	void setZoomGesturesEnabled(boolean flag){
		mapView.setGestureEnabled(flag);
	}

	@Override
	void setLocationButtonVisible(boolean flag){
	    if(locationButtonVisible != flag){
	    	locationButtonVisible = flag;
	    	
	    	// The null check lets this run before init; layoutControls applies the stored flag
	    	// later.
	    	if(locationButton != null){
	    		if(locationButtonVisible){
	    			locationButton.setVisibility(View.VISIBLE);
	    		}
	    		else{
	    			locationButton.setVisibility(View.INVISIBLE);
	    		}
	    	}
	    }
	}

	@Override
	void setScrollGesturesEnabled(boolean flag){
		mapView.setScrollEnabled(flag);
	}

	@Override
	void setRotateGesturesEnabled(boolean flag){
		mapView.setRotateEnabled(flag);
	}

	@Override
	void setTiltGesturesEnabled(boolean flag){
		mapView.setTiltEnabled(flag);
	}
	
	@Override
	void setCompassEnabled(boolean flag){
		mapView.setCompassEnabled(flag);
	}
	
	@Override
	void setAllGesturesEnabled(boolean flag){
		// Covers scroll, rotate, tilt and compass; zoom gestures keep their own setting and change
		// only through setZoomGesturesEnabled.
		setScrollGesturesEnabled(flag);
		setRotateGesturesEnabled(flag);
		setTiltGesturesEnabled(flag);
		setCompassEnabled(flag);
	}
	
	@Override
	boolean isZoomControlsVisible(){
		// The two visibility getters return stored flags, while the gesture and compass getters
		// ask the map view each time.
		return zoomControlsVisible;
	}

	@Override
	boolean isZoomGesturesEnabled(){
		return mapView.isGestureEnabled();
	}	

	@Override
	boolean isLocationButtonVisible(){
		return locationButtonVisible;
	}
	
	@Override
	boolean isScrollGesturesEnabled(){
		return mapView.isScrollEnabled();
	}
	
	@Override
	boolean isRotateGesturesEnabled(){
		return mapView.isRotateEnabled();
	}
	
	@Override
	boolean isTiltGesturesEnabled(){
		return mapView.isTiltEnabled();
	}
	
	@Override
	boolean isCompassEnabled(){
		return mapView.isCompassEnabled();
	}

	@Override
	public void onSizeChanged(int width, int heigh) {
		// init registers this listener on the map view, so every size change of the map view lays
		// out the controls again.
		layoutControls(width,heigh);
	}

	public interface LocationClickListener {

        public void onLocationClick();
    }

}
