package com.dianping.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that will reverse the visibility of two views at an
 * interpolation time of 0.5. For the first half of the animation, {@code
 * fromView} will be seen; and for the second half, {@code toView} will. The
 * views flip (rotate in 3D space) around the center the X and Y point specified
 * in the constructor.
 */
public class FlipAnimator extends Animation {
	private Camera mCamera;

	private View mFromView;
	private View mToView;
	private float mCenterX;
	private float mCenterY;
	private boolean mForward = true;
	private boolean mVisibilitySwapped;

	/**
	 * Creates a 3D flip animation between two views.
	 *
	 * @param fromView
	 *            First view in the transition.
	 * @param toView
	 *            Second view in the transition.
	 * @param centerX
	 *            The center of the views in the x-axis.
	 * @param centerY
	 *            The center of the views in the y-axis.
	 */
	public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
		mFromView = fromView;
		mToView = toView;
		mCenterX = centerX;
		mCenterY = centerY;

		setDuration(600);
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Swaps the two views and flips in the opposite rotation direction.
	 */
	public FlipAnimator reverse() {
		mForward = false;
		View temp = mToView;
		mToView = mFromView;
		mFromView = temp;
		return this;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		// Maps time 0..1 to 0..180 degrees; for example t = 0.25 gives 45.
		final double radians = Math.PI * interpolatedTime;
		float degrees = (float) (180.0 * radians / Math.PI);
		// From the halfway point toView takes over at -90 and turns back to 0, so it ends facing
		// front and not mirrored. For example, t = 0.5 gives 90 - 180 = -90.
		if (interpolatedTime >= 0.5f) {
			degrees -= 180.f;

			// The flag makes the visibility swap happen only once.
			if (!mVisibilitySwapped) {
				mFromView.setVisibility(View.GONE);
				mToView.setVisibility(View.VISIBLE);
				mVisibilitySwapped = true;
			}
		}
		// The sign sets the spin direction, and reverse() clears mForward to flip it.
		if (mForward)
			degrees = -degrees;

		final Matrix matrix = transformation.getMatrix();

		mCamera.save();
		// Depth is 0 at both ends and peaks at 150 when t = 0.5, pushing the edge-on view back.
		mCamera.translate(0, 0, (float) (150.0 * Math.sin(radians)));
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Moves the pivot to the given center, rotates, then moves back.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
};
