/*
 * Vertical LinearLayout that shows every adapter row as a real child view. Adapter changes are
 * coalesced through a handler: the data-set observer schedules a rebuild message 100 ms later, and
 * the rebuild removes all children and re-adds rows and dividers, handing old children back to the
 * adapter as convert views. Dividers carry a shared tag object so clicks can map a child back to
 * its adapter position. Enabled rows get focus, click and long-click wiring to this view, which
 * forwards them to the AdapterView-style listeners.
 */
package com.dianping.am.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dianping.am.R;

import java.util.LinkedList;

public class LiteListView extends LinearLayout implements View.OnFocusChangeListener, View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Identity tag that marks divider children; both the rebuild and the click lookups compare
     * against this exact object.
     */
    private static final Object DIVIDER_TAG = new Object();
    public boolean alwaysShowDivider;

    private Adapter adapter;
    private AdapterView.OnItemClickListener onClickListener;
    private AdapterView.OnItemLongClickListener onLongClickListener;

    /**
     * Created with the no-argument constructor, so rebuild messages run on the looper of the
     * thread that built the view; message 1 is the only one handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (adapter == null || adapter.isEmpty()) {
                    removeAllViews();
                    return;
                }

                LinkedList<View> views = new LinkedList<View>();
                LinkedList<View> divs = new LinkedList<View>();
                // With n items there are at most 2n - 1 children, n rows and n - 1 dividers, so
                // only that many are collected for reuse; e.g. 3 items caps it at 5 children.
                for (int i = 0, n = Math.min(getChildCount(), adapter.getCount() * 2 - 1); i < n; i++) {
                    View v = getChildAt(i);
                    if (v.getTag() == DIVIDER_TAG) {
                        divs.addLast(v);
                    } else {
                        views.addLast(v);
                    }
                }

                // Children are detached before the loop, so reused views are re-added in the new
                // order.
                removeAllViews();
                BaseAdapter badapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
                boolean lastEnabled = false;
                for (int i = 0, n = adapter.getCount(); i < n; i++) {
                    boolean enabled = badapter == null || badapter.isEnabled(i);
                    // A divider goes between rows only when both neighbours are enabled, unless
                    // alwaysShowDivider is set; a non-BaseAdapter counts every row as enabled.
                    // Example: enabled, disabled, enabled gives no dividers without the flag.
                    if (i > 0 && (alwaysShowDivider || (enabled && lastEnabled))) {
                        addView(divs.isEmpty() ? getDivider() : (View) divs.removeFirst());
                    }
                    lastEnabled = enabled;
                    // Leftover row views are offered as convert views in their old order; once
                    // none are left the adapter gets null and must create a new view.
                    View nv = adapter.getView(i, views.isEmpty() ? null : (View) views.removeFirst(), LiteListView.this);
                    if (enabled) {
                        nv.setOnFocusChangeListener(LiteListView.this);
                        nv.setFocusable(true);
                        nv.setClickable(true);
                        setBackground(nv, true);
                        nv.setOnClickListener(LiteListView.this);
                        // Long clicks are wired only when a listener exists, so rows do not
                        // consume long presses otherwise.
                        if (onLongClickListener == null) {
                            nv.setOnLongClickListener(null);
                            nv.setLongClickable(false);
                        } else {
                            nv.setOnLongClickListener(LiteListView.this);
                        }
                    } else {
                        // Disabled rows lose every listener and their selection state, since a
                        // reused view may still carry wiring from an enabled row.
                        nv.setOnFocusChangeListener(null);
                        nv.setOnClickListener(null);
                        nv.setOnLongClickListener(null);
                        nv.setSelected(false);
                        nv.setFocusable(false);
                        nv.setClickable(false);
                        setBackground(nv, false);
                        nv.setLongClickable(false);
                    }
                    addView(nv);
                }
            }
        }
    };

    /**
     * Each change cancels any pending rebuild and schedules a new one 100 ms out, so a burst of
     * notifications yields one rebuild; invalidation is handled the same way.
     */
    private final DataSetObserver observer = new DataSetObserver() {

        public void onChanged() {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 100);
        }

        public void onInvalidated() {
            onChanged();
        }

    };

    protected LayoutInflater inflater;

    public LiteListView(Context context) {
        this(context, null);
    }

    public LiteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LiteListView);
        alwaysShowDivider = typedArray.getBoolean(R.styleable.LiteListView_alwaysShowDivider, false);
        typedArray.recycle();

        inflater = LayoutInflater.from(context);
        setOrientation(VERTICAL);
    }

    /**
     * Sets the item background; subclasses may override it to change how items look.
     *
     * @param view
     * @param selectable
     */
    protected void setBackground(View view, boolean selectable) {
        if (!selectable) {
            view.setBackgroundDrawable(null);
        } else {
            int left = view.getPaddingLeft();
            int right = view.getPaddingRight();
            int top = view.getPaddingTop();
            int bottom = view.getPaddingBottom();
            view.setBackgroundResource(R.drawable.list_item_no_gradual);
            // setting a background resource may reset the padding, so restore it
            view.setPadding(left, top, right, bottom);
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        v.setSelected(hasFocus);
    }

    /**
     * The position counts only non-divider children before the clicked view; e.g. children row,
     * divider, row give position 1 for the second row. A view not found returns without calling
     * the listener, and the parent passed on is null.
     */
    public void onClick(View view) {
        if (onClickListener != null) {
            int position = -1, j = 0;
            long id = -1;
            for (int i = 0, n = getChildCount(); i < n; i++) {
                View v = getChildAt(i);
                if (v.getTag() != DIVIDER_TAG) {
                    if (v == view) {
                        position = j;
                        break;
                    }
                    j++;
                }
            }

            if (position < 0) {
                return;
            }

            if (adapter != null) {
                id = adapter.getItemId(position);
            }
            onClickListener.onItemClick(null, view, position, id);
        }
    }

    /**
     * Same position lookup as onClick; returns false when there is no listener or the view is not
     * a current row, so the event is not consumed.
     */
    public boolean onLongClick(View view) {
        if (onLongClickListener != null) {
            int position = -1, j = 0;
            long id = -1;
            for (int i = 0, n = getChildCount(); i < n; i++) {
                View v = getChildAt(i);
                if (v.getTag() != DIVIDER_TAG) {
                    if (v == view) {
                        position = j;
                        break;
                    }
                    j++;
                }
            }

            if (position < 0) {
                return false;
            }

            if (adapter != null) {
                id = adapter.getItemId(position);
            }
            return onLongClickListener.onItemLongClick(null, view, position, id);
        }
        return false;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The observer moves from the old adapter to the new one so only the current adapter triggers
     * rebuilds; children are cleared at once and a rebuild is scheduled, and a null adapter leaves
     * the list empty.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);
        }
        removeAllViews();
        observer.onChanged();
    }

    /**
     * Triggers an immediate rebuild so existing rows are rewired; unlike the observer it does not
     * cancel a pending delayed rebuild.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onClickListener = listener;
        handler.sendEmptyMessage(1);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onLongClickListener = listener;
        handler.sendEmptyMessage(1);
    }

    /**
     * Views from here are recognised as dividers only through DIVIDER_TAG, and rebuilds reuse
     * existing dividers before inflating new ones.
     */
    protected View getDivider() {
        View v = inflater.inflate(R.layout.list_divider, this, false);
        v.setTag(DIVIDER_TAG);
        return v;
    }

}
