/*
 * Draws the indexer's sections in rows of equal height, one share of the view's height each, and
 * maps a touch's y to the row under it. Nothing is drawn until setSectionIndexter is called, and
 * touches do nothing until setListView has been called as well.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A vertical strip of a list's section names, top to bottom. Touching or dragging over a name
 * scrolls the list to that section's first row.
 */
public class AlphabetBar extends View {

    private ListView mList;
    private SectionIndexer mIndexer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlphabetBar(Context context) {
        this(context, null);
    }

    public AlphabetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xff666666);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Scaled by scaledDensity, so the 11 units follow the user's font size setting.
        mPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListView(ListView list) {
        mList = list;
    }

    public void setSectionIndexter(SectionIndexer indexer) {
        mIndexer = indexer;
        invalidate();
    }

    /**
     * Never returns null, so callers only need to test the length.
     */
    private Object[] sections() {
        Object[] sections = mIndexer == null ? null : mIndexer.getSections();
        return sections == null ? new Object[0] : sections;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Object[] sections = sections();
        if (sections.length == 0) {
            return;
        }
        float row = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            // Subtracting half of ascent plus descent centres the text vertically in its row; with
            // height 260 and 26 sections, row i is centred at 10i + 5.
            canvas.drawText(String.valueOf(sections[i]), getWidth() / 2f, row * i + row / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Still returns true, so the view keeps receiving the rest of the gesture.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        Object[] sections = sections();
        if (sections.length == 0 || mList == null || getHeight() == 0) {
            return true;
        }
        // With height 260, 26 sections and y 137: 137 × 26 / 260 = 13.7, truncated to row 13.
        int section = (int) (event.getY() * sections.length / getHeight());
        // A drag can leave the view, giving a y below zero or past the height.
        section = Math.max(0, Math.min(sections.length - 1, section));
        int position = mIndexer.getPositionForSection(section);
        // The indexer answers -1 for a section it does not know.
        if (position >= 0) {
            mList.setSelection(position);
        }
        return true;
    }
}
