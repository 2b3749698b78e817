/*
 * Static helpers for text and e-mail checks, a category icon lookup, the device id, dp-to-pixel
 * conversion and HTML to plain text, mostly thin wrappers over platform or library calls.
 */
package com.dianping.am.util;

import android.content.Context;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.dianping.am.R;
import com.dianping.util.DPUtils;

import java.util.regex.Pattern;

/**
 * Small helpers of the older screens.
 */
public class Utils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private static final SparseIntArray CATEGORY_ICONS = new SparseIntArray();
	static {
		CATEGORY_ICONS.put(10, R.drawable.list_food);
		CATEGORY_ICONS.put(20, R.drawable.list_shop);
		CATEGORY_ICONS.put(30, R.drawable.list_recreation);
		CATEGORY_ICONS.put(45, R.drawable.list_fitness);
		CATEGORY_ICONS.put(50, R.drawable.list_salon);
		CATEGORY_ICONS.put(55, R.drawable.list_wedding);
		CATEGORY_ICONS.put(60, R.drawable.list_hotel);
		CATEGORY_ICONS.put(65, R.drawable.list_car);
		CATEGORY_ICONS.put(70, R.drawable.list_nursing);
		CATEGORY_ICONS.put(80, R.drawable.list_services);
		CATEGORY_ICONS.put(90, R.drawable.list_house);
	}

	public static boolean isTextEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	public static boolean isEmailValidate(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** The icon of a main category (ids as on the all-categories screen), else the default one. */
	public static int getCategoryIconId(int categoryId) {
		// Ids not in the table fall back to list_default through SparseIntArray's default
		// argument.
		return CATEGORY_ICONS.get(categoryId, R.drawable.list_default);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int dip2px(Context context, float dp) {
		return DPUtils.dip2px(context, dp);
	}

	/** The text of an HTML fragment, tags dropped and entities decoded. */
	public static String Html2Text(String html) {
		// Null passes through as null, and whitespace left around the text once tags are dropped
		// is trimmed.
		return html == null ? null : Html.fromHtml(html).toString().trim();
	}
}
