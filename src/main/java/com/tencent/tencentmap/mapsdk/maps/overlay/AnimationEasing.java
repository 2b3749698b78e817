package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * 动画变化
 */
public class AnimationEasing {
    /**
     * 匀速运动
     * @param duration 当前时间
     * @param begin 初始值
     * @param change 变化值
     * @param totalTime 总时间
     */
    public static double easeLinear(long duration, float begin, float change, long totalTime) {
        // A totalTime of 0 gives Infinity or NaN, not an exception.
        return begin + change * duration / totalTime;
    }

    public static double easeOutQuad(long duration, float begin, float change, long totalTime) {
        float t = (float) duration / totalTime;
        // With change 100: t=0.5 adds 75, and t=1 adds 100.
        return begin + -change * t * (t - 2);
    }
}
