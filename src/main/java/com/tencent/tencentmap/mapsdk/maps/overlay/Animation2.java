/*
 * Time-driven animation base. start stamps the uptime clock and marks the animation running. Each
 * later update call turns the elapsed time into a fraction of durationMillis and passes it, with
 * the interpolator, to the subclass's applyFrame. Once that fraction passes 1, one last frame is
 * applied, running is cleared and onAnimationEnd fires, so later update calls do nothing until
 * start is called again.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import javax.microedition.khronos.opengles.GL10;

public abstract class Animation2 {

	public static interface AnimationListener {
		public void onAnimationStart();

		public void onAnimationEnd();
	}

	// 动画播放时间变量
	protected int durationMillis = 1500;
	private boolean running = false;
	protected long startTime = 0L;
	private Interpolator interpolator = new LinearInterpolator();
	protected AnimationListener listener = null;

	public void setListener(AnimationListener animationListener) {
		listener = animationListener;
	}

	public void setInterpolator(Interpolator interpolatoe) {
		interpolator = interpolatoe;
	}

	public Interpolator getInterpolator() {
		return interpolator;
	}

	private long currentTime() {
		return SystemClock.uptimeMillis();
	}

	public void setDuration(int iDurationTime) {
		durationMillis = iDurationTime;
	}

	/**
	 * A duration of zero or less refuses to start and returns false, leaving running unchanged;
	 * otherwise the clock is restamped, so calling this again restarts the animation.
	 */
	public boolean start(GeoPoint geoFrom, GeoPoint getTo) {
		if (durationMillis <= 0) {
			return false;
		}
		startTime = currentTime();
		running = true;
		if (listener != null) {
			listener.onAnimationStart();
		}
		return true;
	}

	public boolean isRunning() {
		return running;
	}

	public void update(GL10 gl,GeoPoint geoCurrent) {
		if (running) {
			long ltimeCurrent = currentTime();
			long ltimeSpan = ltimeCurrent - startTime;
			// For example, 750 ms into the default 1500 ms gives 0.5. The check below is strictly
			// greater than 1, so the final frame usually receives a rate slightly above 1, such as
			// 1.01.
			float fTimeRate = ltimeSpan / (float) durationMillis;
			if (fTimeRate > 1.0f) {
				running = false;
				applyFrame(gl,fTimeRate, geoCurrent, interpolator);
				if (listener != null) {
					listener.onAnimationEnd();
				}
				return;
			}
			applyFrame(gl,fTimeRate, geoCurrent, interpolator);
		}
	}

	protected abstract void applyFrame(GL10 gl ,float timeEclipseRate, GeoPoint geoCurrent,
			Interpolator inter);

}
