/*
 * Adapts an array of category DPObjects to list rows. Top-level entries (ParentID 0) become plain
 * text rows, and child entries become rows with an icon chosen from the category id. Each built
 * row is cached by category id in homeCategoryViewArray and handed back on later getView calls, so
 * convertView is not used. setValue swaps the backing array and notifies observers, and a null
 * array counts as zero rows.
 */
package com.dianping.am.home;

import android.app.Activity;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianping.base.BasicAdapter;
import com.dianping.am.R;
import com.dianping.archive.DPObject;
import com.dianping.util.Log;
import com.dianping.widget.NetworkImageView;

public class HomeCategoryAdapter extends BasicAdapter {
	
	/**
	 * Maps negative category ids to bundled drawables; any id without an entry is shown with the
	 * shopping icon by renderCategoryIconId.
	 */
	private static SparseIntArray categoryIconMap = new SparseIntArray(20);

	static {
		categoryIconMap.put(-1, R.drawable.home_icon_bank);

		categoryIconMap.put(-2, R.drawable.home_icon_shopping);

		categoryIconMap.put(-3, R.drawable.home_icon_pharmacy);

		categoryIconMap.put(-4, R.drawable.home_icon_hospital);

		categoryIconMap.put(-5, R.drawable.home_icon_gas);

		categoryIconMap.put(-6, R.drawable.home_icon_parking);

		categoryIconMap.put(-8, R.drawable.home_icon_washroom);

		categoryIconMap.put(-10, R.drawable.home_icon_food);

		categoryIconMap.put(-11, R.drawable.home_icon_snack);

		categoryIconMap.put(-12, R.drawable.home_icon_cafe);

		categoryIconMap.put(-13, R.drawable.home_icon_ktv);

		categoryIconMap.put(-15, R.drawable.home_icon_hotel);

		categoryIconMap.put(-16, R.drawable.home_icon_cinema);

		categoryIconMap.put(-17, R.drawable.home_icon_massage);
	}
	/**
	 * Holds one row view per category id. It is keyed by id rather than position, so a row built
	 * earlier is reused for the same id even after setValue reorders the data.
	 */
	private SparseArray<View> homeCategoryViewArray = new SparseArray<View>();

	/**
	 * Backing data; may be null until setValue supplies an array.
	 */
	private DPObject[] dpObjects;
	
	private Activity activity;

	public HomeCategoryAdapter(Activity context, DPObject[] mobileCategory) {
		super();
		dpObjects = mobileCategory;
		activity = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("debug_home_cate", String.valueOf(this.getCount()));
		DPObject homeCategory = getItem(position);
		int id = homeCategory.getInt("ID");
		// A cache hit skips inflation below, but the text is still rebound from the current
		// DPObject.
		View listItem = homeCategoryViewArray.get(id);
		LayoutInflater inflater = this.activity.getLayoutInflater();

		// For top-level rows, both layouts are cast straight to TextView, so each layout's root
		// view must be a TextView.
		if (homeCategory.getInt("ParentID") == 0) {
			if (listItem == null) {
				// -102 is the "all categories" entry
				if(id == -102){
					listItem = inflater.inflate(R.layout.all_category_item, null);
				}
				else{
					listItem = inflater.inflate(R.layout.list_item_simple, null);
				}
			}
			String name = homeCategory.getString("Name");
			// The name is read fresh from the DPObject on every call, so adding the prefix here
			// cannot stack on a reused view.
			if(id == -102){
				name = "查看" + name;
			}
			((TextView)listItem).setText(name);
			Log.d("debug_home_cate", ((TextView)listItem).getText().toString());
			homeCategoryViewArray.put(id, listItem);
		} else {
			if (listItem == null) {
				// This layout must contain item_image, item_text and item_id, because each is
				// looked up and cast below.
				listItem = inflater.inflate(R.layout.list_item_home_category, null);
			}
			NetworkImageView imageView = (NetworkImageView) listItem.findViewById(R.id.item_image);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Resources resources = this.activity.getResources();
			imageView.setImage(resources, renderCategoryIconId(id));

			TextView textView = (TextView) listItem.findViewById(R.id.item_text);
			textView.setText(homeCategory.getString("Name"));
			Log.d("debug_home_cate", textView.getText().toString());
			TextView idTextView = (TextView) listItem.findViewById(R.id.item_id);
			
			homeCategoryViewArray.put(id, listItem);
			// The id is written as text, so id -5 shows as "-5".
			idTextView.setText(id + "");
		}
		
		return listItem;
	}

	/**
	 * SparseIntArray.get returns 0 for a missing key, so 0 marks an unmapped id. For example, id
	 * -7 has no entry, yields 0, and gets the shopping icon.
	 */
	private int renderCategoryIconId(int categotyId) {
		int iconId = categoryIconMap.get(categotyId);

		if (iconId == 0) {
			iconId = R.drawable.home_icon_shopping;
		}
		return iconId;
	}

	public void setValue(DPObject[] mobileCategory) {
		dpObjects = mobileCategory;
		// This makes the attached view call getView again for the new array, where cached rows are
		// reused by id.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.dpObjects == null ? 0 : this.dpObjects.length;
	}

	public DPObject getItem(int position) {
		return this.dpObjects == null ? null : this.dpObjects[position];
	}

	public long getItemId(int position) {
		// Ids are positions, so they do not follow a category when setValue changes the order.
		return position;
	}


}
