/*
 * Declares sharing operations that each take an Android Context: shop and deal shares take a
 * DPObject, while the rest take a ShareHolder for web, app, pay or generic content.
 */
package com.dianping.share;

import android.content.Context;

import com.dianping.archive.DPObject;

public interface IShare
{
    void share(Context activity, ShareHolder shareHolder);

    void shareShop(Context activity, DPObject dpObject);

    void shareDeal(Context activity, DPObject dpObject);

    void sharePlainWeb(Context activity, ShareHolder shareHolder);
    
    void shareRichWeb(Context activity, ShareHolder shareHolder);

    void shareApp(Context activity, ShareHolder shareHolder);
    
    void sharePay(final Context context, final ShareHolder shareHolder);
}
