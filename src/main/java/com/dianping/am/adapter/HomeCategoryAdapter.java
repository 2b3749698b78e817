/*
 * Supplies a list with rows built from category DPObjects: a plain text row for top-level entries
 * (ParentID 0) and an icon, name and ID row for sub-categories. Each row is inflated once per
 * category ID and kept in a per-adapter SparseArray, so getView refills that cached view and never
 * uses the convertView it is passed. Icons come from a static table keyed by category ID, with a
 * fallback drawable. setValue swaps the backing array and triggers a refresh, and getCount and
 * getItem treat a null array as empty.
 */
package com.dianping.am.adapter;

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
	 * Shared by all instances and filled once by the static block below; the 20 is only the
	 * initial capacity.
	 */
	private static SparseIntArray categoryIconMap = new SparseIntArray(20);
	private DPObject[] dpObjects;
	private Activity activity;
	/**
	 * Row cache keyed by category ID rather than list position, so the same ID gets the same View
	 * across redraws and after setValue.
	 */
	private SparseArray<View> homeCategoryViewArray = new SparseArray<View>();

	static {
		categoryIconMap.put(-1, R.drawable.home_icon_bank);// 银行
		categoryIconMap.put(-2, R.drawable.home_icon_shopping);// 购物
		categoryIconMap.put(-3, R.drawable.home_icon_pharmacy);// 药店
		categoryIconMap.put(-4, R.drawable.home_icon_hospital);// 医院
		categoryIconMap.put(-5, R.drawable.home_icon_gas);// 加油
		categoryIconMap.put(-6, R.drawable.home_icon_parking);// 停车场
		categoryIconMap.put(-8, R.drawable.home_icon_washroom);// 洗手间
		categoryIconMap.put(-10, R.drawable.home_icon_food);// 美食
		categoryIconMap.put(-11, R.drawable.home_icon_snack);// 小吃/快餐
		categoryIconMap.put(-12, R.drawable.home_icon_cafe);// 咖啡厅
		categoryIconMap.put(-13, R.drawable.home_icon_ktv);// KTV
		categoryIconMap.put(-15, R.drawable.home_icon_hotel);// 酒店
		categoryIconMap.put(-16, R.drawable.home_icon_cinema);// 影院
		categoryIconMap.put(-17, R.drawable.home_icon_massage);// 按摩/足疗
		categoryIconMap.put(-19, R.drawable.home_icon_metro);// 地铁站
	}

	public HomeCategoryAdapter(Activity activity,DPObject[] dpObjects){
		this.dpObjects = dpObjects;
		this.activity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("debug_home_cate",this.getCount() + "");
		DPObject dpObject = getItem(position);
		int id = dpObject.getInt("ID");
		View view = homeCategoryViewArray.get(id);
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// The top-level layouts are cast straight to TextView below, so their root view must
		// itself be a TextView.
		if (dpObject.getInt("ParentID") == 0) {// 一级分类
			if (view == null) {
				//查看更多
				if(id == -102){
					view = inflater.inflate(R.layout.all_category_item, null);
				}else{
					view = inflater.inflate(R.layout.list_item_simple, null);	
				}
				
			}
			String name = dpObject.getString("Name");
			
			// For this ID the shown text gets a prefix, so a Name of "更多" is displayed as "查看更多".
			if(id == -102){
				name = "查看" + name;
				
			}
			
			((TextView)view).setText(name);
			Log.d("debug_home_cate",((TextView)view).getText().toString());
			homeCategoryViewArray.put(id, view);
			
		} else {// 二级分类
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_home_category, null);
				
			}
			NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.item_image);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Resources res = activity.getResources();
			// The icon is set from a local drawable resource chosen by category ID.
			imageView.setLocalDrawable(res.getDrawable(renderCategoryIconId(id)));
			
			TextView textView = (TextView) view.findViewById(R.id.item_text);
			
			
			textView.setText(dpObject.getString("Name"));
			Log.d("debug_home_cate",textView.getText().toString());
			
			TextView idTextView = (TextView) view.findViewById(R.id.item_id);
			
			
			
			
			
			
			homeCategoryViewArray.put(id, view);
			
			// Writes the category ID into the row as text, so ID -5 is shown as "-5".
			idTextView.setText(id + "");
			
		}
		return view;
	}

	/**
	 * SparseIntArray.get returns 0 for a missing key, which serves as the not-found signal: ID -7
	 * has no entry, so it gets home_icon_shopping.
	 */
	private int renderCategoryIconId(int categoryId) {
		int categoryIcon = 0;
		categoryIcon = categoryIconMap.get(categoryId);
		if (categoryIcon == 0)
			categoryIcon = R.drawable.home_icon_shopping;
		return categoryIcon;
	}
	
	/**
	 * Cached rows are keyed by ID and are not cleared here, so IDs that appear again reuse their
	 * earlier views.
	 */
	public void setValue(DPObject[] values){
		this.dpObjects = values;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dpObjects == null ? 0 : dpObjects.length;
	}

	@Override
	public DPObject getItem(int position) {
		return dpObjects == null ? null : dpObjects[position];
	}

	@Override
	public long getItemId(int positoin) {
		// Item IDs are simply positions, not category IDs.
		return positoin;
	}

}
