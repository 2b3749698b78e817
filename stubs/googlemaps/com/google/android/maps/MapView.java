// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the members the app calls.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view with no tiles: it keeps its centre and zoom, draws its overlays through a Web Mercator
 * projection, pans when dragged, hands taps to its overlays and places child views at map points.
 */
public class MapView extends ViewGroup {
	/**
	 * Fixed at 19 in this stub; in Google Maps v1, getMaxZoomLevel depends on the map mode and the
	 * area in view.
	 */
	private static final int MAX_ZOOM = 19;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 12;
	private boolean mBuiltInZoomControls;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragged;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public GeoPoint point;
		public int alignment;
		public int mode = MODE_MAP;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapController getController() {
		return new MapController(this);
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setBuiltInZoomControls(boolean on) {
		// This stub only stores the flag and shows no zoom controls, unlike Google Maps v1, which
		// adds them to the view.
		mBuiltInZoomControls = on;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return new Projection(mCenter, mZoom, viewWidth(), viewHeight());
	}

	void moveTo(GeoPoint center, int zoom) {
		mCenter = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
		mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	protected int viewWidth() {
		return getWidth() > 0 ? getWidth() : 256;
	}

	protected int viewHeight() {
		return getHeight() > 0 ? getHeight() : 256;
	}

	/** The map point a child view stands at, or null for one placed at the view's top left. */
	protected GeoPoint anchorOf(ViewGroup.LayoutParams lp) {
		return lp instanceof LayoutParams ? ((LayoutParams) lp).point : null;
	}

	protected int alignmentOf(ViewGroup.LayoutParams lp) {
		return lp instanceof LayoutParams ? ((LayoutParams) lp).alignment : Gravity.TOP | Gravity.LEFT;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			GeoPoint anchor = anchorOf(child.getLayoutParams());
			// This stub ignores the params' mode; in Google Maps v1, a MODE_VIEW child is placed
			// at pixel x and y, not at a map point.
			Point p = anchor == null ? new Point(0, 0) : projection.toPixels(anchor, null);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int align = alignmentOf(child.getLayoutParams());
			int x = (align & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? p.x - w / 2
					: (align & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? p.x - w : p.x;
			int y = (align & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? p.y - h
					: (align & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? p.y - h / 2 : p.y;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays))
			overlay.draw(canvas, this, true);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays))
			overlay.draw(canvas, this, false);
	}

	/** A drag pans the map; a touch that does not move is a tap for the overlays, top one first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			mDragged |= Math.abs(event.getX() - mDownX) + Math.abs(event.getY() - mDownY) > 8;
			if (mDragged) {
				GeoPoint c = getProjection().fromPixels(viewWidth() / 2 - (int) (event.getX() - mLastX),
						viewHeight() / 2 - (int) (event.getY() - mLastY));
				mLastX = event.getX();
				mLastY = event.getY();
				moveTo(c, mZoom);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragged) {
				GeoPoint tap = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = mOverlays.size() - 1; i >= 0; i--)
					if (mOverlays.get(i).onTap(tap, this))
						break;
				performClick();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
