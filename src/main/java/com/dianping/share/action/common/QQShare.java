package com.dianping.share.action.common;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.share.ShareHolder;

/**
 * Shares to a QQ chat by handing the text to the QQ app; with no QQ app a toast says so. The shop
 * and web texts come from CopyShare's builders, as for WeiboShare.
 */
public class QQShare extends CopyShare {

    static final String QQ_PACKAGE = "com.tencent.mobileqq";

    @Override
    public String getLabel() {
        return "QQ好友";
    }

    @Override
    public int getIconResId() {
        return R.drawable.share_to_icon_qq;
    }

    @Override
    public void share(Context context, ShareHolder holder) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, holder.getTitle() + holder.getDesc() + " " + holder.getWebUrl());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "您尚未安装QQ", Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(intent);
        }
    }
}
