/*
 * Draws a five-row wheel of adapter item views around a tinted middle band and turns it by
 * vertical drags. setViewAdapter sets the adapter, drops the cached row views and re-clamps the
 * current index through setCurrentItem. onDraw asks the adapter for items current-2 to current+2,
 * reusing each slot's last view, and draws them one row height apart. onTouchEvent adds up the
 * drag and moves current one item per whole row height.
 */
package com.dianping.widget.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dianping.widget.wheel.adapter.AbstractWheelTextAdapter;

/**
 * A wheel that picks one of its adapter's items: five rows with the current item in the middle
 * band; dragging up or down turns it one item per row height, stopping at the first and last
 * items.
 */
public class WheelView extends View {

    private static final int VISIBLE_ROWS = 5;

    private AbstractWheelTextAdapter adapter;
    private final View[] rows = new View[VISIBLE_ROWS];
    private final Paint band = new Paint();
    private final int rowHeight;
    private int current;
    private float lastY;
    private float dragged;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Row height is 36 dp rounded to whole pixels: at density 2 that is 72.5, cut to 72.
        rowHeight = (int) (36 * getResources().getDisplayMetrics().density + 0.5f);
        band.setColor(0x33FF6633);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            // Cached views came from the old adapter, so they are dropped rather than handed to
            // the new one as convertView.
            rows[i] = null;
        }
        setCurrentItem(current);
    }

    public int getCurrentItem() {
        return current;
    }

    /** Turns the wheel to the item at index, kept within the items. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // With no adapter or no items, count - 1 is -1 and the clamp yields 0, so current never
        // goes negative.
        current = Math.max(0, Math.min(index, count - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(rowHeight * 2, widthMeasureSpec),
                resolveSize(rowHeight * VISIBLE_ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int middle = VISIBLE_ROWS / 2;
        canvas.drawRect(0, middle * rowHeight, getWidth(), (middle + 1) * rowHeight, band);
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            View row = adapter.getItem(current - middle + i, rows[i], null);
            if (row == null) {
                continue;
            }
            rows[i] = row;
            // The row views have no parent here, so they are measured and laid out by hand to the
            // wheel's width and one row height before drawing.
            row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            row.layout(0, 0, getWidth(), rowHeight);
            canvas.save();
            canvas.translate(0, i * rowHeight);
            row.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the earlier items into the middle.
                while (Math.abs(dragged) >= rowHeight) {
                    // Each whole row height of drag moves one item and is taken off the total:
                    // with rows of 72 px, a drag of +150 moves current back two and leaves 6. At
                    // the first or last item the clamp keeps current in place, but the drag is
                    // still used up, so the loop ends.
                    int step = dragged > 0 ? -1 : 1;
                    setCurrentItem(current + step);
                    dragged += step * rowHeight;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
