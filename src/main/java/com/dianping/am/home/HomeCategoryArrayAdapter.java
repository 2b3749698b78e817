/*
 * Renders a list of Category objects as grid cells, each showing an icon picked by category id,
 * the category name, and the id as text. ArrayAdapter holds the list, and getView recycles
 * convertView, so every call rebinds all three fields of the cell.
 */
package com.dianping.am.home;

import android.app.Activity;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;

public class HomeCategoryArrayAdapter extends ArrayAdapter<Category>{

	/**
	 * This is a separate copy of the table in HomeCategoryAdapter, so an icon added to one does
	 * not appear in the other.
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
	
	public HomeCategoryArrayAdapter(Activity activity, ArrayList<Category> homeCategory) {		
		// The layout resource is passed as 0 because getView is overridden and inflates grid_item
		// itself.
		super(activity,0,homeCategory);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because the constructor only accepts an Activity as context.
		Activity activity = (Activity) getContext();
		
		View gridView = convertView;
		// A recycled cell already has the grid_item layout, so only a null convertView needs
		// inflating.
		if (gridView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			gridView = inflater.inflate(R.layout.grid_item, null);
		}
		Category homeCategory = getItem(position);
		NetworkImageView imageView = (NetworkImageView) gridView.findViewById(R.id.item_image);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		Resources resources = getContext().getResources();
		imageView.setImage(resources, renderCategoryIconId(homeCategory.getId()));

		TextView textView = (TextView) gridView.findViewById(R.id.item_text);
		textView.setText(homeCategory.getName());

		TextView idTextView = (TextView) gridView.findViewById(R.id.item_id);
		// The id is shown as text, so id -10 becomes "-10".
		idTextView.setText(homeCategory.getId() + "");

		return gridView;
	}

	private int renderCategoryIconId(int categotyId) {
		// A missing key returns 0, which falls back to the shopping icon. For example, id -7 has
		// no entry.
		int iconId = categoryIconMap.get(categotyId);

		if (iconId == 0) {
			iconId = R.drawable.home_icon_shopping;
		}
		return iconId;
	}
}
