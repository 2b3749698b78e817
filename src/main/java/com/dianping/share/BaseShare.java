package com.dianping.share;

import android.content.Context;

import com.dianping.archive.DPObject;

/**
 * A share channel as the share screen lists it: a label and an icon, and the IShare methods. Each
 * kind of content is turned into a ShareHolder and handed to share(Context, ShareHolder), which a
 * channel implements; a channel overrides a kind whose text it builds otherwise, and builds the
 * web texts itself.
 */
public abstract class BaseShare implements IShare {

    public abstract String getLabel();

    public abstract int getIconResId();

    @Override
    public void shareShop(Context context, DPObject shop) {
        ShareHolder holder = new ShareHolder();
        holder.setTitle(ShopUtil.getShopName(shop));
        holder.setDesc(ShopUtil.getShopAddress(shop));
        holder.setImageUrl(ShopUtil.getShopImageUrl(shop));
        share(context, holder);
    }

    /**
     * The app lists no deals of its own; a deal object is shared by the same fields as a shop.
     */
    @Override
    public void shareDeal(Context context, DPObject deal) {
        shareShop(context, deal);
    }

    @Override
    public void shareApp(Context context, ShareHolder holder) {
        share(context, holder);
    }

    @Override
    public void sharePay(Context context, ShareHolder holder) {
        share(context, holder);
    }

    /**
     * The image for a share that brings none. The app has no logo on the web, so it is empty and
     * such a share goes without an image.
     */
    protected String getDefaultLogoUrl() {
        return "";
    }
}
