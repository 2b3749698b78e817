/*
 * A horizontal bar of titled filter items, each identified by a tag supplied by the caller.
 * addItem appends an inflated item, with a divider before every item after the first. It wires
 * each item to one shared click handler, which passes the item's tag and view to the registered
 * listener. setItem later finds an item by that same tag to change its title.
 */
package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

public class FilterBar extends LinearLayout
{

    public interface OnItemClickListener
    {
        public void onClickItem(Object obj, View view);
    }

    OnItemClickListener listener;

    /**
     * One handler is shared by every item and reads the tag from the clicked view; clicks that
     * arrive before a listener is set are dropped.
     */
    protected final View.OnClickListener handler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
                listener.onClickItem(v.getTag(), v);
        }

    };

    public FilterBar(Context context)
    {
        this(context, null);
    }

    public FilterBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundResource(R.drawable.filter_bar_bg);
        setOrientation(HORIZONTAL);
    }

    public void setOnItemClickListener(OnItemClickListener l)
    {
        listener = l;
    }

    public void addItem(Object tag, String title)
    {
        // divider
        if (getChildCount() > 0)
        {
            ImageView div = new ImageView(getContext());
            div.setImageDrawable(getResources().getDrawable(R.drawable.filter_bar_divider));
            div.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            addView(div);
        }

        View v = LayoutInflater.from(getContext()).inflate(R.layout.filter_bar_item, this, false);
        v.setTag(tag);
        v.setOnClickListener(handler);
        addView(v);

        ((TextView) v.findViewById(android.R.id.text1)).setText(title);
    }

    public void setItem(Object tag, String title)
    {
        // findViewWithTag matches by equals and returns the first hit, so with duplicate tags only
        // the earliest item is retitled, and an unknown tag changes nothing.
        View v = findViewWithTag(tag);
        if (v != null)
        {
            ((TextView) v.findViewById(android.R.id.text1)).setText(title);
        }
    }
}
