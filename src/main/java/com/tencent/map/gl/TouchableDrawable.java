/*
 * Contract for GL-drawn items that answer taps, report visibility and can be released.
 */
package com.tencent.map.gl;

import javax.microedition.khronos.opengles.GL10;

public interface TouchableDrawable {
    public void draw(GL10 gl);
    public boolean onTap(float x, float y);
    public boolean isVisible();
    public void release();
}
