/*
 * Map-location screen for adding a shop, taking all behavior unchanged from its base activity.
 */
package com.dianping.error.report;

public class CustomLocationForAddShopMapbarActivity extends CustomLocationBasicActivity {
}
