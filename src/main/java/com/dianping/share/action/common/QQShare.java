package com.dianping.share.action.common;

import com.dianping.am.R;

/**
 * The QQ channel's label and icon. The shop and web texts come from CopyShare's builders, as for
 * WeiboShare; the QQ chat channel QQAioShare does the sending.
 */
public class QQShare extends CopyShare {

    @Override
    public String getLabel() {
        return "QQ好友";
    }

    @Override
    public int getIconResId() {
        return R.drawable.share_to_icon_qq;
    }
}
