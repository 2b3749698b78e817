/*
 * Intersects the infinite lines through two point pairs using slope-intercept form; returns null
 * when either line is vertical or the two slopes are equal.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.PointF;

public class LineIntersection {
 
    public static PointF intersectLines(PointF start_A, PointF end_A, PointF start_B, PointF end_B) {

       if (end_A.x == start_A.x || end_B.x == start_B.x)
           return null;
       
       float k1 = (end_A.y - start_A.y) / (end_A.x - start_A.x);
       float k2 = (end_B.y - start_B.y) / (end_B.x - start_B.x);
       if (k1 == k2)
           return null;
       
       float b1 = (start_A.y * end_A.x - end_A.y * start_A.x) / (end_A.x - start_A.x);
       float b2 = (start_B.y * end_B.x - end_B.y * start_B.x) / (end_B.x - start_B.x);
       
       // Example: y = x and y = -x + 2 give ix = (2 - 0) / (1 - (-1)) = 1 and iy = 1.
       float ix = (b2 - b1) / (k1 - k2);
       float iy = k2 * ix + b2;
       
       PointF home = new PointF(ix, iy);
       return home;
    }
}
