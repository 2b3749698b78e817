package com.dianping.share;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.archive.DPObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the share screen and hands the chosen channel what is shared.
 */
public class ShareUtil {

    static final String EXTRA_TYPE = "shareType";
    static final String EXTRA_OBJECT = "shareObject";
    static final String EXTRA_GA_CATEGORY = "gaCategory";
    static final String EXTRA_GA_ACTION = "gaAction";

    /**
     * Shows the share screen for obj: a DPObject for SHOP and DEAL, a ShareHolder for the other
     * types. The statistics event (gaCategory, gaAction) is sent with the chosen channel's label.
     */
    public static void gotoShareTo(Context context, ShareType type, Object obj, String gaCategory, String gaAction) {
        Intent intent = new Intent(context, ShareToActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        if (obj instanceof DPObject) {
            intent.putExtra(EXTRA_OBJECT, (Parcelable) obj);
        } else {
            intent.putExtra(EXTRA_OBJECT, (Serializable) obj);
        }
        intent.putExtra(EXTRA_GA_CATEGORY, gaCategory);
        intent.putExtra(EXTRA_GA_ACTION, gaAction);
        context.startActivity(intent);
    }

    /**
     * The channels named (by class) in array/default_share_item, in that order.
     */
    static List<BaseShare> defaultShares(Context context) {
        List<BaseShare> shares = new ArrayList<BaseShare>();
        for (String name : context.getResources().getStringArray(R.array.default_share_item)) {
            try {
                shares.add((BaseShare) Class.forName(name).newInstance());
            } catch (Exception e) {
                throw new IllegalStateException("share channel " + name, e);
            }
        }
        return shares;
    }

    /**
     * Hands obj to the channel's method for the type.
     */
    static void share(Context context, IShare channel, ShareType type, Object obj) {
        switch (type) {
            case SHOP:
                channel.shareShop(context, (DPObject) obj);
                break;
            case DEAL:
                channel.shareDeal(context, (DPObject) obj);
                break;
            case PLAIN_WEB:
                channel.sharePlainWeb(context, (ShareHolder) obj);
                break;
            case RICH_WEB:
                channel.shareRichWeb(context, (ShareHolder) obj);
                break;
            case APP:
                channel.shareApp(context, (ShareHolder) obj);
                break;
            case Pay:
                channel.sharePay(context, (ShareHolder) obj);
                break;
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
