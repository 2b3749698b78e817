/*
 * Shares a holder by launching another app's plain-text share activity directly. Since share is
 * overridden, the holders built by the inherited shareShop and web methods reach this version
 * instead of the clipboard. share queries every activity accepting plain-text ACTION_SEND and
 * starts the matching one with an explicit intent. If none matches, it shows a toast.
 */
package com.dianping.share.action.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.share.ShareHolder;

import java.util.ArrayList;
import java.util.List;

public class WeiboShare extends CopyShare {

	@Override
	public String getLabel() {
		return "新浪微博";
	}

	@Override
	public int getIconResId() {
		return R.drawable.share_to_icon_weibo;
	}

	@Override
	public void share(Context context, ShareHolder holder) {
		List<ResolveInfo> shareApps = getShareApps(context);
		ResolveInfo weiboActi = null;
		// Only the first activity whose class name starts with com.sina.weibo is used, in the
		// order queryIntentActivities returns.
		for (ResolveInfo info : shareApps) {
			if (info.activityInfo.name.startsWith("com.sina.weibo")) {
				weiboActi = info;
				break;
			}
		}
		if (weiboActi == null) {
			Toast.makeText(context, "您尚未安装微博", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = createNormalShareIntent(holder, weiboActi);
			context.startActivity(intent);
		}
	}

	private Intent createNormalShareIntent(ShareHolder holder, ResolveInfo info) {
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("weibo://home"));
		intent.setType("text/plain");
		// Setting the component makes the intent explicit, so that activity opens without a
		// chooser.
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		intent.putExtra(Intent.EXTRA_TEXT, holder.getTitle() + holder.getDesc() + " " + holder.getWebUrl());
		// NEW_TASK lets startActivity work when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private List<ResolveInfo> getShareApps(Context mContext) {
		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		PackageManager pManager = mContext.getPackageManager();
		mApps = pManager.queryIntentActivities(intent, 0);
		return mApps;
	}
}
