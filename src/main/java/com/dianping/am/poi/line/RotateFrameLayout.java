package com.dianping.am.poi.line;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The route map's frame: while it listens to the orientation sensor it turns its content against
 * the heading, so the way ahead points up; reset() turns it back to north up.
 */
public class RotateFrameLayout extends FrameLayout implements SensorEventListener {
	private float mAzimuth;

	public RotateFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void reset() {
		mAzimuth = 0;
		invalidate();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		mAzimuth = event.values[0];
		invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-mAzimuth, getWidth() / 2f, getHeight() / 2f);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
