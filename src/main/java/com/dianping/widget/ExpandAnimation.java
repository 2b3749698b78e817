package com.dianping.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view in a LinearLayout open or shut by its bottom margin: a view held out of sight by
 * a negative bottom margin expands to margin 0; an open one (margin 0 or more) contracts to minus
 * its own height. The listeners hear when it starts and ends and, for an expansion, get the view
 * once it is open.
 */
public class ExpandAnimation extends Animation {

	public interface OnExpendActionListener {
		void onExpendAction(View view);
	}

	public interface OnExpendAnimationListener {
		void onAnimationStart();

		void onAnimationEnd();
	}

	private final View target;
	private final LinearLayout.LayoutParams params;
	private final int marginStart;
	private final int marginEnd;
	private OnExpendActionListener onExpendActionListener;
	private OnExpendAnimationListener onAnimationListener;

	public ExpandAnimation(View target, int duration) {
		this.target = target;
		params = (LinearLayout.LayoutParams) target.getLayoutParams();
		marginStart = params.bottomMargin;
		marginEnd = marginStart < 0 ? 0 : -target.getHeight();
		setDuration(duration);
		setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (onAnimationListener != null) {
					onAnimationListener.onAnimationStart();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (onAnimationListener != null) {
					onAnimationListener.onAnimationEnd();
				}
				if (marginEnd == 0 && onExpendActionListener != null) {
					onExpendActionListener.onExpendAction(ExpandAnimation.this.target);
				}
			}
		});
	}

	public void setOnExpendActionListener(OnExpendActionListener listener) {
		onExpendActionListener = listener;
	}

	public void setOnAnimationListener(OnExpendAnimationListener listener) {
		onAnimationListener = listener;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		params.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
		target.requestLayout();
	}
}
