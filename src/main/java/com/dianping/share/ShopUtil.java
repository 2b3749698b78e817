package com.dianping.share;

import android.text.TextUtils;

import com.dianping.archive.DPObject;

/**
 * The texts of a shop object that a share shows, read by the names the shop list uses.
 */
public class ShopUtil {

    /**
     * The name with the branch in brackets when there is one, as the shop list shows it.
     */
    public static String getShopName(DPObject shop) {
        String branchName = shop.getString("BranchName");
        return shop.getString("Name") + (TextUtils.isEmpty(branchName) ? "" : "(" + branchName + ")");
    }

    public static String getShopAddress(DPObject shop) {
        return shop.getString("Address");
    }

    public static String getShopPhoneNum(DPObject shop) {
        return shop.getString("PhoneNo");
    }

    public static String getShopImageUrl(DPObject shop) {
        return shop.getString("DefaultPic");
    }
}
