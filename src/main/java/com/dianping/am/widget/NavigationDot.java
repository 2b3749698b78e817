package com.dianping.am.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A row of page dots, the current page's one filled; it follows a flipper through moveToNext and
 * moveToPrevious, wrapping round at the ends.
 */
public class NavigationDot extends View {
	private static final int RADIUS = 4, GAP = 8;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final boolean mCircular;
	private int mTotal;
	private int mCurrent;
	private int mFlipInterval;

	/** circular: the dots wrap round from the last page to the first and back. */
	public NavigationDot(Context context, boolean circular) {
		super(context);
		mCircular = circular;
	}

	public void setTotalDot(int count) {
		mTotal = count;
		mCurrent = 0;
		requestLayout();
		invalidate();
	}

	/** How long each page shows, in milliseconds, when the pages flip by themselves. */
	public void setFlipInterval(int ms) {
		mFlipInterval = ms;
	}

	public void moveToNext() {
		move(1);
	}

	public void moveToPrevious() {
		move(-1);
	}

	private void move(int step) {
		if (mTotal == 0)
			return;
		int next = mCurrent + step;
		mCurrent = mCircular ? (next + mTotal) % mTotal : Math.max(0, Math.min(mTotal - 1, next));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) ((mTotal * (2 * RADIUS + GAP)) * d), (int) ((2 * RADIUS + 2) * d));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		for (int i = 0; i < mTotal; i++) {
			mPaint.setColor(i == mCurrent ? Color.WHITE : Color.GRAY);
			canvas.drawCircle((GAP / 2 + RADIUS + i * (2 * RADIUS + GAP)) * d, (RADIUS + 1) * d, RADIUS * d, mPaint);
		}
	}
}
