/*
 * A GridView whose measured height is chosen by two flags that are set from outside. With
 * measureHeight set, onMeasure treats the children as two-column rows, stretches the shorter cell
 * of each row to match the taller one, and sums the row heights. With expanded set, it measures
 * the full content and writes that height into its own layout params, so the grid takes its whole
 * content height. measureHeight wins when both flags are set.
 */
package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {
	AbsListView.LayoutParams mLp;
	boolean expanded = false;
	boolean measureHeight = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
		init();
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	private void init(){
		mLp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if(isMeasureHeight()){
    		// Lay children out in pairs, giving both cells of a row the taller height
    		int count = this.getChildCount();
    		int height = 0;
    		// Walks the children in rows of two, so 5 children give ceil(2.5) = 3 rows, and the
    		// last row has only a left cell. Heights come from getHeight, which reflects the
    		// previous layout pass, and only attached children are counted.
    		for (int i = 0; i < Math.ceil(((double)count) / 2); i++) { 
    			int getHeightLeft = getChildAt(2 * i).getHeight();
    			View view = getChildAt(i * 2 + 1);
    			if(view != null){
    				int getHeightRight = getChildAt(2 * i + 1).getHeight();
    				// With a left cell of 100 and a right cell of 120, the left cell gets a layout
    				// height of 120 and the row adds 120; equal heights take the else branch.
    				if(getHeightLeft > getHeightRight){
    					mLp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    					mLp.height = getHeightLeft;
    					getChildAt(2 * i + 1).setLayoutParams(mLp);
    					height += getHeightLeft; 
    				}else {
    					mLp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    					mLp.height = getHeightRight;
    					getChildAt(2 * i).setLayoutParams(mLp);
    					height += getHeightRight; 
					}
    			}else{
    				height += getHeightLeft;
    			}
				
			}
    		// Adds 15 extra pixels to the summed rows and imposes the result as an exact height,
    		// so the parent cannot shrink it.
    		int expandSpec = MeasureSpec.makeMeasureSpec(height + 15,
    				MeasureSpec.EXACTLY);
    		super.onMeasure(widthMeasureSpec, expandSpec);
    	}else if (isExpanded()) {
			// Calculate entire height by providing a very large height hint.
			// But do not use the highest 2 bits of this integer; those are
			// reserved for the mode.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			
			ViewGroup.LayoutParams params = getLayoutParams();
			// Stores the measured full height in the layout params, so the parent lays the grid
			// out at its content height on later passes.
			params.height = getMeasuredHeight();
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isMeasureHeight() {
		return measureHeight;
	}

	public void setMeasureHeight(boolean measureHeight) {
		this.measureHeight = measureHeight;
	}

}
