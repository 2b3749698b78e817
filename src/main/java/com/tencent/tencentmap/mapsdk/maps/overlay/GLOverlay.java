/*
 * Base for map objects drawn with OpenGL that can also handle touch, with a string id defaulting
 * to "-1" and a release2 each subclass implements.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.map.gl.TouchableDrawable;

/**
 *
 * GLOverlay在OpenGL层上绘制的东西
 *
 *
 */
public abstract class GLOverlay extends BaseGLObject implements TouchableDrawable {

    public String overlayId = "-1";

    public void onAttach() {
    }

    public abstract void release2();
}
