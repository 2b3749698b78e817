/*
 * Draws a filled, outlined circle overlay with OpenGL around a geographic center. setOptions
 * copies center, radius, stroke, fill, z-order and visibility into fields, and draw reads them on
 * each frame. draw projects the center through the map controller, moves the GL origin there and
 * scales a shape shared through LineRenderer by a length derived from the radius and the map's
 * world size. The fill is drawn first and the outline second.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Color;

import com.tencent.map.gl.TextureUtils;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLCircleOverlay circle在OpenGL层上PUSH的
 * 
 * 
 */
public class GLCircleOverlay extends GLOverlay
{
	/**
	 * The default center and a radius of 1000 hold until setOptions or the setters replace them.
	 */
	private GeoPoint center = new GeoPoint(39909230, 116397428);
	private double radius = 1000;
	/**
	 * Reused scratch point that draw writes the projected center into, so no new point is
	 * allocated per frame.
	 */
	private ScreenPoint screenCenter = new ScreenPoint();
	private MapOverlayView mapView = null;

	public GLCircleOverlay(MapOverlayView map)
	{
		mapView = map;
	}

	/**
	 * 设置属性
	 * 
	 * @param cirOpt
	 */
	public void setOptions(CircleOptions cirOpt)
	{
		// A null options object leaves every property unchanged.
		if (cirOpt != null)
		{
			LatLng latlngCenter = cirOpt.getCenter();
			// A null center in the options keeps the current center, while the other properties
			// are still applied.
			if (latlngCenter != null)
			{
				GeoPoint geoPt = GeoUtils.toGeoPoint(latlngCenter);
				setCenter(geoPt);
			}
			setRadius(cirOpt.getRadius());
			setStrokeWidth(cirOpt.getStrokeWidth());
			setStrokeColor(cirOpt.getStrokeColor());
			setFillColor(cirOpt.getFillColor());
			setZIndex(cirOpt.getZIndex());
			setVisible(cirOpt.isVisible());
		}
	}

	/**
	 * 设置中心位置
	 * 
	 * @param geo
	 */
	public void setCenter(GeoPoint geo)
	{
		if (geo != null)
		{
			// The center is null after release2, so it is recreated here. Otherwise it is updated
			// in place.
			if (center == null)
			{
				center = new GeoPoint(geo.getLatitudeE6(), geo.getLongitudeE6());
			} else
			{
				center.setLatitudeE6(geo.getLatitudeE6());
				center.setLongitudeE6(geo.getLongitudeE6());
			}
		}
	}

	/**
	 * 设置半径
	 * 
	 * @param radius
	 */
	public void setRadius(double radius)
	{
		this.radius = radius;
	}

	/**
	 * draw
	 * 
	 * @param gl
	 */
	@Override
	public void draw(GL10 gl)
	{
		boolean bvisible = isVisible();
		if (bvisible)
		{
			gl.glPushMatrix();
			// 把GeoPoint转换成屏幕Point
			mapView.getMapController().pixelToGeo(
					mapView.getMapController().geoToMapPixel(center, screenCenter), screenCenter);

			// Turns the projected point into an offset from the screen middle with y pointing up.
			// For example, with halfScreenWidth 540 and screenX 600, x becomes 60.
			double x = screenCenter.screenX - TextureUtils.halfScreenWidth, y = TextureUtils.halfScreenHeight
					- screenCenter.screenY;
			x *= mapView.getMapController().getGlScale();
			y *= mapView.getMapController().getGlScale();
			gl.glTranslatef((float) x, (float) y, 0.0f);

			// Divides the radius by the cosine of the center latitude, converted from E6 degrees
			// to radians. At 60° the cosine is 0.5, so a radius of 1000 becomes 2000.
			double asEqatorMeters = radius / Math.cos(center.getLatitudeE6() / 1E6 * Math.PI / 180);
			// Converts the adjusted radius into GL units: world size divided by 4.0076E7, times
			// the adjusted radius, times the GL scale.
			float glLen = (float) (mapView.getMapController().getWorldSize() / 4.0076E7 * asEqatorMeters * mapView
					.getMapController().getGlScale());

			// The inner push keeps the uniform scale separate from the translation, so the two
			// pops undo them in reverse order.
			gl.glPushMatrix();
			gl.glScalef(glLen, glLen, glLen);

			// 绘制填充色
			int iRed = Color.red(fillColor);
			int iGreen = Color.green(fillColor);
			int iBlue = Color.blue(fillColor);
			int iAlpha = Color.alpha(fillColor);
			gl.glColor4f(GeoUtils.toColorComponent(iRed), GeoUtils.toColorComponent(iGreen),
					GeoUtils.toColorComponent(iBlue), GeoUtils.toColorComponent(iAlpha));
			LineRenderer.getInstance().drawFill(gl);

			// 绘制边线
			iRed = Color.red(strokeColor);
			iGreen = Color.green(strokeColor);
			iBlue = Color.blue(strokeColor);
			iAlpha = Color.alpha(strokeColor);
			gl.glColor4f(GeoUtils.toColorComponent(iRed), GeoUtils.toColorComponent(iGreen),
					GeoUtils.toColorComponent(iBlue), GeoUtils.toColorComponent(iAlpha));
			gl.glLineWidth(strokeWidth);
			LineRenderer.getInstance().drawOutline(gl);

			// Resets the color to opaque white so overlays drawn later are not tinted by the
			// stroke color.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glPopMatrix();

			gl.glPopMatrix();
		}
	}

	/**
	 * onTap
	 * 
	 * @return always false
	 */
	@Override
	public boolean onTap(float x, float y)
	{
		return false;
	}

	/**
	 * 是否可见
	 * 
	 * @return 可见 true
	 * @return 不可见 false
	 */
	@Override
	public boolean isVisible()
	{
		return visible;
	}

	@Override
	public void release()
	{

	}

	/**
	 * 1.置中心位置 screen中心位置 为NULL
	 * 
	 * 
	 */
	@Override
	public void release2()
	{
		// Clears the center and the scratch point. A later setCenter recreates the center.
		center = null;
		screenCenter = null;
	}

	/**
	 * 改变可见状态
	 * 
	 * @param isVisible
	 *            可见与否
	 */
	@Override
	public void setVisible(boolean isVisible)
	{
		this.visible = isVisible;
	}
}
