/*
 * Draws a route as one stroked polyline over the map, reprojecting the geo points to screen pixels
 * on every draw so the line follows panning and zooming.
 */
package com.dianping.am.poi.line;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapView;
import com.dianping.map.NVMapFragment;
import com.dianping.map.NVOverlay;

import java.util.List;

/**
 * A line through route points, in one colour (an RGB value; drawn opaque).
 */
public class RouteOverlay extends NVOverlay {
	private List<IGeoPoint> mPoints;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteOverlay(NVMapFragment fragment, List<IGeoPoint> points, int color) {
		super(fragment);
		mPoints = points;
		// The top byte is forced to full alpha, so 0x3366FF draws as 0xFF3366FF.
		mPaint.setColor(0xFF000000 | color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
	}

	public void setPoints(List<IGeoPoint> points) {
		mPoints = points;
	}

	@Override
	public void draw(Canvas canvas, IMapView mapView, boolean shadow) {
		// Skips the shadow pass, and any point list too short to form a segment.
		if (shadow || mPoints == null || mPoints.size() < 2)
			return;
		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < mPoints.size(); i++) {
			mapView.getProjection().toPixels(mPoints.get(i), p);
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		canvas.drawPath(path, mPaint);
	}
}
