package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.InfoWindowAnimationManager;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Animation;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerListener;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

/**
 * MarkerProxy类用于Marker的管理。
 */
public class MarkerProxy {
    /**
     * Null after release(). Every call then does nothing or returns null/false.
     */
    private MarkerDelegate delegate = null;

    /**
     * 构造函数
     *
     * @param dele 传入的MarkerDelegate
     */
    public MarkerProxy(MarkerDelegate dele) {
        // All per-marker calls below pass the marker id string straight through to this delegate.
        delegate = dele;
    }

    /**
     * 资源回收
     */
    public void release() {
        // There is no way to attach a new delegate afterwards, so a released proxy stays inert.
        if (delegate != null) {
            delegate = null;
        }
    }

    /**
     * 添加Marker对象
     *
     * @param options          MarkerOptions对象
     * @param markCollectionId 所属的MarkerProxy
     * @return 被添加的Marker对象
     */
    public final Marker addMarker(MarkerOptions options, MarkerProxy markCollectionId) {
        // Returns null once released, so callers must check the result before using the marker.
        if (delegate != null) {
            return delegate.addMarker(options, markCollectionId);
        }

        return null;
    }

    /**
     * 删除Marker对象
     *
     * @param strId Marker对象的id
     */
    public final void removeMarker(String strId) {
        // Has no effect after release; the marker stays on the map.
        if (delegate != null) {
            delegate.removeMarker(strId);
        }
    }

    /**
     * 设置新的锚点
     *
     * @param strId   Marker对象的id
     * @param anchorU 锚点的横向比例
     * @param anchorV 锚点的纵向比例
     */
    public final void setMarkerAnchor(String strId, float anchorU, float anchorV) {
        // The anchor ratios are forwarded unchanged; no range is checked here.
        if (delegate != null) {
            delegate.setMarkerAnchor(strId, anchorU, anchorV);
        }
    }

    /**
     * 设置Marker的可拖动性
     *
     * @param strId     Marker对象的id
     * @param draggable 是否可拖动
     */
    public final void setMarkerDraggable(String strId, boolean draggable) {
        if (delegate != null) {
            delegate.setMarkerDraggable(strId, draggable);
        }
    }

    /**
     * 设置Marker的图标
     *
     * @param strId Marker对象的id
     * @param icon  新图标对象
     */
    public final void setMarkerIcon(String strId, BitmapDescriptor icon) {
        if (delegate != null) {
            delegate.setMarkerIcon(strId, icon);
        }
    }

    /**
     * 设置Marker的位置
     *
     * @param strId  Marker对象的id
     * @param latlng 位置坐标值
     */
    public final void setMarkerPosition(String strId, LatLng latlng) {
        if (delegate != null) {
            delegate.setMarkerPosition(strId, latlng);
        }
    }

    /**
     * 为Marker指定描述性文本
     *
     * @param strId   Marker对象的id
     * @param snippet 信息窗口中的描述性文本
     */
    public final void setMarkerSnippet(String strId, String snippet) {
        if (delegate != null) {
            delegate.setMarkerSnippet(strId, snippet);
        }
    }

    /**
     * 为Marker指定标题
     *
     * @param strId Marker对象的id
     * @param title 信息窗口中的标题文本
     */
    public final void setMarkerTitle(String strId, String title) {
        if (delegate != null) {
            delegate.setMarkerTitle(strId, title);
        }
    }

    /**
     * 显示/隐藏Marker
     *
     * @param strId   Marker对象的id
     * @param visible true为显示/false为隐藏
     */
    public final void setMarkerVisible(String strId, boolean visible) {
        if (delegate != null) {
            delegate.setMarkerVisible(strId, visible);
        }
    }

    /**
     * 将标题和描述性文本展示在地图上
     *
     * @param strId Marker对象的id
     */
    public final void showInfoWindow(String strId) {
        if (delegate != null) {
            delegate.showInfoWindow(strId);
        }
    }

    /**
     * 将标题和描述性文本从地图上去掉
     *
     * @param strId Marker对象的id
     */
    public final void hideInfoWindow(String strId) {
        if (delegate != null) {
            delegate.hideInfoWindow(strId);
        }
    }

    /**
     * 查看标题和描述性文本是否正在地图上显示
     *
     * @param strId Marker对象的id
     * @return true为正在显示，false为隐藏
     */
    public final boolean isInfoWindowShown(String strId) {
        // Reports false after release even if the window was shown before.
        if (delegate != null) {
            return delegate.isInfoWindowShown(strId);
        }
        return false;
    }

    /**
     * 清除地图上所有的Marker
     */
    public final void clearAll() {
        // Clears every marker held by the delegate, not only those added through this proxy.
        if (delegate != null) {
            delegate.clearAll();
        }
    }

    /**
     * InfoWindowAdapter设置
     *
     * @param infowindowadapter InfoWindowAdapter对象
     */
    public final void setInfoWindowAdapter(TencentMap.InfoWindowAdapter infowindowadapter) {
        if (delegate != null) {
            delegate.setInfoWindowAdapter(infowindowadapter);
        }
    }

    /**
     * InfoWindow动画管理器
     *
     * @return InfoWindowAnimationManager对象
     */
    public final InfoWindowAnimationManager getInfoWindowAnimationManager() {
        // Returns null once released.
        return delegate == null ? null : delegate.getInfoWindowAnimationManager();
    }

    /**
     * 设置Marker拖动事件响应回调
     *
     * @param onmarkerdraglistener OnMarkerDragListener接口实例对象
     */
    public final void setOnMarkerDragListener(TencentMap.OnMarkerDragListener onmarkerdraglistener) {
        if (delegate != null) {
            delegate.setOnMarkerDragListener(onmarkerdraglistener);
        }
    }

    /**
     * 设置Marker的旋转角度
     *
     * @param strId      Marker对象的id
     * @param fRotateral 旋转角度
     */
    public final void setMarkerRotation(String strId, float fRotateral) {
        if (delegate != null) {
            delegate.setMarkerRotation(strId, fRotateral);
        }
    }

    /**
     * 设置Marker是否贴合地图
     *
     * @param strId  Marker对象的id
     * @param boFlat 是否贴合地图
     */
    public final void setMarkerFlat(String strId, boolean boFlat) {
        if (delegate != null) {
            delegate.setMarkerFlat(strId, boFlat);
        }
    }

    /**
     * 为Marker设置动画效果
     *
     * @param strId     Marker对象的id
     * @param animation 定义的动画
     */
    public void setMarkerAnimation(String strId, Animation animation) {
        if (delegate != null) {
            delegate.setMarkerAnimation(strId, animation);
        }
    }

    /**
     * 查看Marker的可见性
     *
     * @param strId Marker对象的id
     * @return true为可见，false为不可见
     */
    public boolean isMarkerVisible(String strId) {
        // Reports false after release, regardless of the marker's actual state.
        return delegate == null ? false : delegate.isMarkerVisible(strId);
    }

    /**
     * Registers a listener for one marker id; ignored once released.
     */
    public void setMarkerListener(String strId, MarkerListener listener) {
        if (delegate != null) {
            delegate.setMarkerListener(strId, listener);
        }
    }

    /**
     * 设置Marker的alpha值
     *
     * @param strId Marker对象的id
     * @param alpha alpha值
     */
    public void setMarkerAlpha(String strId, float alpha) {
        // The alpha value is forwarded unchanged; no range is checked here.
        if (delegate != null) {
            delegate.setMarkerAlpha(strId, alpha);
        }
    }
}
