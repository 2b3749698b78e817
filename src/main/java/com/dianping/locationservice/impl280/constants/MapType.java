/*
 * Integer codes for coordinate or map types, numbered 0 to 4, with plain GPS as 0.
 */
package com.dianping.locationservice.impl280.constants;

public class MapType {

    public static final int MAP_TYPE_GPS = 0;
    public static final int MAP_TYPE_GOOGLE = 1;
    public static final int MAP_TYPE_MAPBAR = 2;
    public static final int MAP_TYPE_BAIDU = 3;
    public static final int MAP_TYPE_AMAP = 4;
}
