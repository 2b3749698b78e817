/*
 * Sends the holder's web URL, title, description and image URL through the ShareHelper singleton,
 * which is initialised with the QQAio intent before the call and released after it.
 */
package com.dianping.share.action.common;

import android.content.Context;
import android.content.Intent;

import com.dianping.share.QQAio;
import com.dianping.share.ShareHolder;
import com.tencent.share.ShareHelper;

public class QQAioShare extends QQShare {

	@Override
	public void share(Context context, ShareHolder holder) {
		Intent qqInt = QQAio.getInstance().getQQIntent();
		ShareHelper share = ShareHelper.getInstance();
		share.init(qqInt);
		share.shareToQQ(context, 200003L, holder.getWebUrl(), holder.getTitle(), holder.getDesc(),
				holder.getImageUrl());
		share.release();
	}
}
