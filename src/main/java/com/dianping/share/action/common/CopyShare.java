/*
 * Turns a shop or a web page into one line of text and puts it on the system clipboard. shareShop,
 * sharePlainWeb and shareRichWeb each build a fresh ShareHolder from their input and pass it to
 * share. share joins the holder's description and web URL with a space, writes the result to the
 * clipboard and shows a toast.
 */
package com.dianping.share.action.common;

import android.content.Context;
import android.text.ClipboardManager;

import com.dianping.am.R;
import com.dianping.archive.DPObject;
import com.dianping.share.BaseShare;
import com.dianping.share.ShareHolder;
import com.dianping.share.ShareUtil;
import com.dianping.share.ShopUtil;

public class CopyShare extends BaseShare {

	@Override
	public void shareShop(Context context, DPObject shop) {
		ShareHolder holder = new ShareHolder();
		StringBuilder desc = new StringBuilder();
		desc.append(ShopUtil.getShopName(shop));
		desc.append("，地址：").append(ShopUtil.getShopAddress(shop));
		desc.append("，电话：").append(ShopUtil.getShopPhoneNum(shop));
		desc.append("——来自周边快查");
		holder.setDesc(desc.toString());
		holder.setImageUrl(ShopUtil.getShopImageUrl(shop));
		share(context, holder);
	}

	@Override
	public void sharePlainWeb(Context context, ShareHolder holder) {
		ShareHolder h = new ShareHolder();
		h.setDesc("【" + holder.getTitle() + "】");
		h.setImageUrl(getDefaultLogoUrl());
		// The attribution suffix goes on the URL rather than the description, so in the copied
		// text it follows the link.
		h.setWebUrl(holder.getWebUrl() + "（分享自@周边快查 ）");
		share(context, h);
	}

	@Override
	public void shareRichWeb(Context context, ShareHolder holder) {
		ShareHolder h = new ShareHolder();
		h.setDesc("【" + holder.getTitle() + "】" + holder.getDesc());
		h.setImageUrl(holder.getImageUrl());
		h.setWebUrl(holder.getWebUrl());
		share(context, h);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void share(Context context, ShareHolder holder) {
		String shareValue = holder.getDesc() + " " + holder.getWebUrl();
		// This ClipboardManager is the deprecated android.text one, which is why the method
		// suppresses deprecation warnings.
		ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(shareValue);
		ShareUtil.showToast(context, "已复制到剪贴板");
	}

	@Override
	public String getLabel() {
		return "复制";
	}

	@Override
	public int getIconResId() {
		return R.drawable.share_to_icon_copy;
	}
}
