package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * 给外部提供消息回调
 */
public interface ObjectEventListener {
    /**
     * 消息回调方法
     * @param msg 消息Id
     * @param param 携带参数
     */
    void onMessage(int msg, Object param);
}
