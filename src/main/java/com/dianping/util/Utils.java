package com.dianping.util;

import android.content.Context;

import com.dianping.archive.DPObject;

// Callers reach DPUtils' helpers (dip2px) under this name too.
public class Utils extends DPUtils {

    // "Name(BranchName)", or just "Name" when the shop has no branch.
    public static String getShopFullName(DPObject shop) {
        String branchName = shop.getString("BranchName");
        return shop.getString("Name")
                + (branchName == null || branchName.length() == 0 ? "" : "(" + branchName + ")");
    }

    // The caller fills every placeholder it knows itself; no further shared parameter is set here.
    public static String processParam(Context context, String url) {
        return url;
    }
}
