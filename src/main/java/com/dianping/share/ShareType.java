/*
 * Enumerates six share kinds, from shop and deal to web, app and Pay.
 */
package com.dianping.share;

public enum ShareType
{
    SHOP, DEAL, PLAIN_WEB,RICH_WEB, APP, Pay;
}
