/*
 * Builds arrays of intermediate values for stepping from initScale to initScale + scale, with the
 * last element exactly at the target; symmetricCurve eases in and out, accelerateCurve only speeds
 * up.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class CurveGenerator {
    /**
     * Example: initScale 0, scale 9, steps 6 gives counts 3, dd 1 and [0.5, 2, 4.5, 7, 8.5, 9],
     * increments 0.5, 1.5, 2.5, 2.5, 1.5, 0.5. Odd steps lose one element; steps below 2 give
     * index -1 and throw.
     */
    public static double[] symmetricCurve(double initScale, double scale, int steps) {
        double dscale = 0.0d;
        double d2 = initScale + scale;
        int counts = steps >> 1;
        int result = counts << 1;
        double[] perDs = new double[result];
        perDs[counts - 1] = (scale / 2.0d) + initScale;
        perDs[result - 1] = d2;
        double dd = scale / ((double) counts) / ((double) counts);
        double dc = dd / 2.0d;
        perDs[0] = dc + initScale;
        perDs[result - 2] = d2 - dc;
        int i = 1;
        while (i < counts - 1) {
            dscale = dc + (((double) i) * dd);
            perDs[i] = perDs[i - 1] + dscale;
            perDs[(result - 2) - i] = perDs[(result - 1) - i] - dscale;
            i++;
        }
        return perDs;
    }

    /**
     * Example: initScale 0, scale 9, steps 3 gives dd 2 and [1, 4, 9]; steps 0 throws on index -1.
     */
    public static double[] accelerateCurve(double initScale, double scale, int steps) {
        double dscale = 0.0d;
        double d2 = initScale + scale;
        int counts = steps;
        double[] perDs = new double[counts];
        double dd = (2.0d * scale) / ((double) counts) / ((double) counts);
        double dc = dd / 2.0d;
        perDs[counts - 1] = d2;
        perDs[0] = dc + initScale;
        int i = 1;
        while (i < counts - 1) {
            dscale = dc + (((double) i) * dd);
            perDs[i] = perDs[i - 1] + dscale;
            i++;
        }
        return perDs;
    }
}
