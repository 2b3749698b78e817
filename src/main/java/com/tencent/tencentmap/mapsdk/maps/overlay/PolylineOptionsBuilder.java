/*
 * Collects polyline settings through chained setters: points, segment start indexes, colors, arrow
 * flag and line width. The line width defaults to 12.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;

/**
 *  折线参数的Builder类
 *  
 */
public class PolylineOptionsBuilder
{
	ArrayList<GeoPoint> points; //经纬度点数组
	float lineWidth = 12;	//! 线宽，默认为12
	int[] startIndexes; //Polyline点中，每段Polyline的起始点索引
	int[] colors;
	boolean hasArrow;	// ! 是否带箭头
	
	/**
	 * @Description 设置点数组
	 * @param points 经纬度点数组
	 */
	public PolylineOptionsBuilder setPoints(ArrayList<GeoPoint> points)
	{
		// Rejects null or fewer than two points. The list is copied, so later changes to the
		// caller's list do not affect it.
		if (points == null || points.size() < 2)
			throw new IllegalArgumentException("参数points不能小于2!");
		this.points = new ArrayList<GeoPoint>(points.size());
		this.points.addAll(points);
		return this;
	}
	
	/**
	 * @Description 设置段起始点索引数组
	 * @param startIndexes
	 */
	public PolylineOptionsBuilder setStartIndexes(int[] startIndexes)
	{
		// Null or empty arrays throw. The array itself is stored, not copied, so later writes by
		// the caller show through.
		if (startIndexes == null || startIndexes.length < 1)
			throw new IllegalArgumentException("参数startIndexes不能为空!");
		this.startIndexes = startIndexes;
		return this;
	}
	
	/**
	 * @Description 设置颜色数组
	 * @param colors
	 */
	public PolylineOptionsBuilder setColors(int[] colors)
	{
		// Colors follow the same rule: null or empty throws, and the array is kept by reference.
		if (colors == null || colors.length < 1)
			throw new IllegalArgumentException("参数colors不能为空!");
		this.colors = colors;
		return this;
	}
	
	/**
	 * @Description 设置是否带箭头
	 * @param hasArrow true:带箭头；false:不带箭头
	 */
	public PolylineOptionsBuilder setArrow(boolean hasArrow)
	{
		this.hasArrow = hasArrow;
		return this;
	}
	
	/**
	 * @Description 设置宽度
	 * @param lineWidth
	 */
	public PolylineOptionsBuilder setLineWidth(float lineWidth)
	{
		this.lineWidth = lineWidth;
		return this;
	}
}
