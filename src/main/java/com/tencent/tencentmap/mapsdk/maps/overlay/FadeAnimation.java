/*
 * Fades by blending: each frame maps the interpolated time fraction onto the range fromAlpha to
 * toAlpha and writes that value into all four GL color components.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.animation.Interpolator;

import javax.microedition.khronos.opengles.GL10;

public class FadeAnimation extends Animation2 {

	private float fromAlpha = 0f;
	private float toAlpha = 0f;

	public FadeAnimation(float fromAlpha, float toAlpha) {
			this.fromAlpha = fromAlpha;
			this.toAlpha = toAlpha;
	}

	@Override
	protected void applyFrame(GL10 gl ,float timeEclipseRate, GeoPoint geoCurrent,Interpolator inter)
	{
		float fAlphaSpan = toAlpha - fromAlpha;
		float fInterValue = inter.getInterpolation(timeEclipseRate);
		// For example, from 0 to 1 at an interpolation of 0.25 gives 0.25.
		float cur = fromAlpha + fAlphaSpan * fInterValue;
		gl.glColor4f(cur, cur, cur, cur);
	}
}
