package com.dianping.map.impl.autonavi;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.Projection;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IProjection;

/**
 * Adapts AutoNavi Projection. wrap re-points this instance, so results depend on the projection
 * most recently wrapped.
 */
public class ANProjection implements IProjection
{

    Projection real;

    public ANProjection wrap(Projection projection)
    {
	real = projection;
	return this;
    }

    @Override
    public Projection real()
    {
	return real;
    }

    /**
     * 将屏幕上的像素点坐标转成经纬度坐标
     * 
     * @param x
     *            按屏幕左上角为原点的x坐标
     * @param y
     *            按屏幕左上角为原点的y坐标
     * @return 代表地理位置的地理坐标点
     */
    @Override
    public IGeoPoint fromPixels(int x, int y)
    {
	// Each call allocates its own point, unlike ANMapView.getMapCenter.
	return new ANGeoPoint().wrap(real.fromPixels(x, y));
    }

    @Override
    public float metersToPixels(float meters)
    {
	// Uses the scale at the equator for the current zoom. Away from the equator, real ground
	// distances map to more pixels.
	return real.metersToEquatorPixels(meters);
    }

    /**
     * 将地图上米单位的长度转换为像素单位的长度。
     * 
     * @param meters
     *            地图上米单位的长度
     * @param zoom
     *            地图缩放级别(此实现中未使用)
     * @return 地图上像素单位的长度
     */
    @Override
    public float metersToPixels(float meters, byte zoom)
    {
	return real.metersToEquatorPixels(meters);
    }

    /**
     * 获取一个地理坐标点所对应的屏幕坐标。
     * 
     * @param geoPoint
     *            地理坐标点
     * @param point
     *            指定的屏幕坐标
     * @return 屏幕像素坐标
     */
    @Override
    public Point toPixels(IGeoPoint geoPoint, Point point)
    {
	// The result may be the passed-in point, filled in, rather than a new object.
	return real.toPixels((GeoPoint) geoPoint.real(), point);
    }

    /**
     * 获取一个地理坐标点所对应的屏幕坐标。
     * 
     * @param geoPoint
     *            地理坐标点
     * @param reuse
     *            指定的屏幕坐标
     * @param zoom
     *            地图缩放级别(此实现中未使用)
     * @return 屏幕像素坐标
     */
    @Override
    public Point toPoint(IGeoPoint geoPoint, Point reuse, byte zoom)
    {
	// Same conversion as toPixels. zoom has no effect.
	return real.toPixels((GeoPoint) geoPoint.real(), reuse);
    }

}
