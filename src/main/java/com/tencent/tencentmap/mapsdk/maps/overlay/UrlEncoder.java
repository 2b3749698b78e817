/*
 * URL-encodes a string as UTF-8 form data, so spaces become +; null or any encoding failure yields
 * an empty string.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.net.URLEncoder;

public class UrlEncoder {
    public static String urlEncode(String strOriginal) {
        String strUtf8 = "";
        try {
            if (strOriginal == null) {
                strUtf8 = "";
            } else {
                strUtf8 = URLEncoder.encode(strOriginal, "utf-8");
            }
        } catch (Exception e) {
            strUtf8 = "";
        }
        return strUtf8;
    }
}
