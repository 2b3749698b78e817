/*
 * Adapter for the shop search result list, with one row per shop plus a trailing status row. That
 * row shows a failure, end-of-results or loading view, depending on the flags from setData. Rows
 * are tagged by layout kind so a recycled view is reused only when its tag matches the position,
 * and shops in the metro category use a separate layout with coloured line badges. Each bound shop
 * row is a POIListItemView whose compass bearing is set from the user coordinates given at
 * construction.
 */
package com.dianping.am.searchshop;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.archive.DPObject;
import com.dianping.util.Utils;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ShopAdapter extends BaseAdapter {
    private Context context;
    /**
     * Replaced as a whole by setData; the caller's list itself is not kept.
     */
    private List<DPObject> shops = new ArrayList<DPObject>();
    private boolean mIsEnd = false;
    private boolean mRequestFailed = false;
    private int mViewHeight;
    private double mUserLat;
    private double mUserLng;
    /**
     * Icon edge in pixels, applied only when 40 dp is larger than this.
     */
    private static final int COMMON_ICON_SIZE = 72;
    /**
     * Numeric field key for the parking price string read with getString.
     */
    private static final int PARKING_PRICE = 27315;
    /**
     * CategoryID value that selects the metro layout.
     */
    private static final int SHOP_CATEGORY_ID_METRO = 640;

    public ShopAdapter() {
    }

    public ShopAdapter(Context ctx, double userLat, double userLng) {
        context = ctx;
        mUserLat = userLat;
        mUserLng = userLng;
    }

    public int getCount() {
        // The extra count is the status row at position shops.size().
        return shops.size() + 1;
    }

    public Object getItem(int position) {
        return shops.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;

        LayoutInflater inflater = LayoutInflater.from(context);

        // Status row precedence: failure wins over end-of-results, which wins over loading.
        if (listItem == null) {
            if (position < shops.size()) {
                //Result item
                if (SHOP_CATEGORY_ID_METRO == shops.get(position).getInt("CategoryID")) {
                    listItem = inflater.inflate(R.layout.search_shop_list_item_metro, parent,
                            false);
                    listItem.setTag("metro_item");
                } else {
                    listItem = inflater.inflate(R.layout.search_shop_list_item, parent, false);
                    listItem.setTag("list_item");
                }
            } else if (mRequestFailed) {
                //Fail item
                listItem = inflater.inflate(R.layout.search_shop_fail_item, parent, false);
                listItem.setTag("fail_item");
            } else if (mIsEnd) {
                //End-of-list item
                listItem = inflater.inflate(R.layout.search_shop_add_item, parent, false);
                listItem.setTag("add_item");
            } else {
                //Loading item
                listItem = inflater.inflate(R.layout.search_shop_loading_item, parent, false);
                listItem.setTag("loading_item");
            }
        } else {
            //Recycled view: re-inflate if its type does not match the position
            if (position < shops.size()) {
                DPObject chosenShop = shops.get(position);
                // A recycled view is replaced whenever its tag differs from the kind this position
                // needs; a view with a matching tag is reused as is.
                if ((SHOP_CATEGORY_ID_METRO == chosenShop.getInt("CategoryID")) && !((String) listItem.getTag()).equalsIgnoreCase("metro_item")) {
                    listItem = inflater.inflate(R.layout.search_shop_list_item_metro, parent, false);
                    listItem.setTag("metro_item");
                } else if ((SHOP_CATEGORY_ID_METRO != chosenShop.getInt("CategoryID")) && !((String) listItem.getTag()).equalsIgnoreCase("list_item")) {
                    listItem = inflater.inflate(R.layout.search_shop_list_item, parent, false);
                    listItem.setTag("list_item");
                }
            } else if (mRequestFailed && position == shops.size() && !((String) listItem.getTag()).equalsIgnoreCase("fail_item")) {
                listItem = inflater.inflate(R.layout.search_shop_fail_item, parent, false);
                listItem.setTag("fail_item");
            } else if (!mRequestFailed && position == shops.size() && mIsEnd && !((String) listItem.getTag()).equalsIgnoreCase("add_item")) {
                listItem = inflater.inflate(R.layout.search_shop_add_item, parent, false);
                listItem.setTag("add_item");
            } else if (!mRequestFailed && position == shops.size() && !mIsEnd && !((String) listItem.getTag()).equalsIgnoreCase("loading_item")) {
                listItem = inflater.inflate(R.layout.search_shop_loading_item, parent, false);
                listItem.setTag("loading_item");
            }
        }

        // Only shop rows are filled with data; status rows are shown as inflated.
        if (position < shops.size()) {
            DPObject chosenShop = shops.get(position);
            if (((String) listItem.getTag()).equalsIgnoreCase("metro_item")) {
                getMetroView(listItem, chosenShop);
            } else {
                getShopView(listItem, chosenShop);
            }
        }

        return listItem;
    }

    /**
     * Example: 850 gives "850m" and 1234 gives "1.23km" through two-decimal formatting in the
     * default locale; anything under 100, including negatives, gives "<100m".
     */
    private String calcDistance(int metres) {
        String distanceString = "";
        if (metres < 100) {
            distanceString = "<100m";
        } else if (metres < 1000) {
            distanceString += metres + "m";
        } else {
            distanceString += String.format("%.2f", metres * 1.0 / 1000) + "km";
        }
        return distanceString;
    }

    /**
     * Replaces all rows and both status flags, then refreshes; an empty list leaves only the
     * status row.
     */
    public void setData(List<DPObject> newItem, boolean isEnd, boolean isFail) {
        mIsEnd = isEnd;
        mRequestFailed = isFail;
        shops.clear();
        shops.addAll(newItem);
        notifyDataSetChanged();
    }

    /**
     * Height of the last row bound, which is 0 if that row had not yet been laid out.
     */
    public int getItemHeight() {
        return mViewHeight;
    }

    private void getShopView(View listItem, DPObject chosenShop) {
        NetworkImageView commonIcon = (NetworkImageView) listItem.findViewById(R.id.icon);

        // Example: at a density where 40 dp is 120 px, the icon is fixed at 72 px with 24 px side
        // margins, which keeps it centred in the 40 dp width.
        if (Utils.dip2px(listItem.getContext(), 40) > COMMON_ICON_SIZE) {
            LinearLayout.LayoutParams iconLayoutParams =
                    new LinearLayout.LayoutParams(COMMON_ICON_SIZE, COMMON_ICON_SIZE);
            int margin = (Utils.dip2px(listItem.getContext(), 40)
                    - COMMON_ICON_SIZE) / 2;
            iconLayoutParams.setMargins(margin, 0, margin, 0);
            commonIcon.setLayoutParams(iconLayoutParams);
        }

        if (TextUtils.isEmpty(chosenShop.getString("CategoryIcon"))) {
            commonIcon.setVisibility(View.GONE);
        } else {
            commonIcon.setVisibility(View.VISIBLE);
            commonIcon.setImage(chosenShop.getString("CategoryIcon"));
            commonIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        TextView shopNameTextView = (TextView) listItem.findViewById(R.id.title);
        String branchName = chosenShop.getString("BranchName");
        shopNameTextView.setText(chosenShop.getString("Name") + (TextUtils.isEmpty(branchName) ? ""
                : ("(" + branchName + ")")));

        TextView shopAddressTextView = (TextView) listItem.findViewById(R.id.address);
        shopAddressTextView.setText(chosenShop.getString("Address"));

        TextView distanceTextView = (TextView) listItem.findViewById(R.id.distance);
        TextView priceTextView = (TextView) listItem.findViewById(R.id.price);
        TextView verticalLineView = (TextView) listItem.findViewById(R.id.vertical_line);
        // The price string is split on spaces. A first part of "0" shows the free-parking text;
        // otherwise the first two parts are joined without the space, so "5 X" shows "5X".
        if (!TextUtils.isEmpty(chosenShop.getString(PARKING_PRICE))) {
            String[] priceAndUnit = chosenShop.getString(PARKING_PRICE).split(" ");
            if (priceAndUnit[0].equals("0")) {
                priceTextView.setText(R.string.park_free);
            } else {
                priceTextView.setText(priceAndUnit[0] + priceAndUnit[1]);
            }
            verticalLineView.setText(" | ");
            verticalLineView.setVisibility(View.VISIBLE);
            priceTextView.setVisibility(View.VISIBLE);
        } else {
            verticalLineView.setVisibility(View.GONE);
            priceTextView.setVisibility(View.GONE);
        }
        distanceTextView.setText(calcDistance(chosenShop.getInt("Distance")));

        ((POIListItemView) listItem).setPoiDegree(mUserLat, mUserLng, chosenShop.getDouble("Lat"), chosenShop.getDouble("Lng"));

        // Stored for getItemHeight; the setPoiDegree call above also resets the row's arrow so
        // that its next rotation animates.
        mViewHeight = listItem.getHeight();
    }

    private void getMetroView(View listItem, DPObject chosenShop) {
        TextView shopNameTextView = (TextView) listItem.findViewById(R.id.title);
        String name = chosenShop.getString("Name");
        shopNameTextView.setText(name);

        //metro line info
        LinearLayout metroLineLayout = (LinearLayout) listItem.findViewById(R.id.metro_lines);
        // Cleared first because a recycled metro row still holds the previous shop's badges.
        metroLineLayout.removeAllViews();
        if (!chosenShop.getString("MetroLineInfo").equals("")) {
            Map[] metroLineInfos = getMetroLineInfo(chosenShop.getString("MetroLineInfo"));
            for (Map metroLine : metroLineInfos) {
                TextView textView = new TextView(metroLineLayout.getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 0, Utils.dip2px(metroLineLayout.getContext(), 8), 0);
                textView.setTextSize(14);
                textView.setText((String) metroLine.get("AbbrName"));
                long color = (Integer) metroLine.get("Color");
                // The colour is a 24-bit RGB integer; for example, 0xE4002B yields red 0xE4, green
                // 0x00 and blue 0x2B.
                int metroLineColor = Color.rgb((int) (color >> 16), (int) (color >> 8 & 0xFF), (int) (color & 0xFF));
                textView.setBackgroundColor(metroLineColor);
                // Light backgrounds get black text: white gives a gray degree of 0, which is below
                // 50.
                textView.setTextColor(gray_degree(color) < 50 ? Color.BLACK : Color.WHITE);
                textView.setVisibility(View.VISIBLE);
                textView.setGravity(Gravity.CENTER);
                textView.setMinWidth(Utils.dip2px(metroLineLayout.getContext(), 20));
                metroLineLayout.addView(textView, lp);
            }
        }
        TextView distanceTextView = (TextView) listItem.findViewById(R.id.distance);
        distanceTextView.setText(calcDistance(chosenShop.getInt("Distance")));

        ((POIListItemView) listItem).setPoiDegree(mUserLat, mUserLng, chosenShop.getDouble("Lat"), chosenShop.getDouble("Lng"));

        mViewHeight = listItem.getHeight();
    }

    /**
     * Parses "name|color;name|color" entries with decimal colour values. A repeated name keeps its
     * first colour, and the result is ordered by MapKeyComparator.
     */
    private Map[] getMetroLineInfo(String metroLineInfo) {
        String[] lines = metroLineInfo.split(";");
        Map<String, Object> metroLineInfosMap = new HashMap<String, Object>();
        for (int i = 0; i < lines.length; i++) {
            String lineName = lines[i];
            String[] lineInfo = lineName.split("\\|");
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("AbbrName", lineInfo[0]);
            info.put("Color", Integer.parseInt(lineInfo[1]));
            if (!metroLineInfosMap.containsKey(lineInfo[0])) {
                metroLineInfosMap.put(lineInfo[0], info);
            }
        }
        Map sortMap = sortMapByKey(metroLineInfosMap);
        Map[] metroLineInfos = new Map[sortMap.size()];
        Iterator iter = sortMap.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            Object key = iter.next();
            Map value = (Map) sortMap.get(key);
            metroLineInfos[i++] = value;
        }
        return metroLineInfos;
    }

    /**
     * The weights 19595, 38469 and 7472 sum to 65536, so the shift yields a brightness from 0 to
     * 255. The result is its darkness as a percentage: 0 for white and 100 for black.
     */
    private float gray_degree(long color) {
        long r = color >> 16, g = color >> 8 & 0xFF, b = color & 0xFF;
        float gray = 255 - (r * 19595 + 38469 * g + b * 7472 >> 16);
        return gray / 255 * 100;
    }

    public class MapKeyComparator implements Comparator<String> {

        /**
         * Purely numeric names sort by value and come before any other name; all other names
         * compare as plain strings. Example: "10", "2" and "A" sort as 2, 10, A.
         */
        public int compare(String str1, String str2) {
            int i = 0;
            Pattern p = Pattern.compile("[0-9]*");

            if (p.matcher(str1).matches() && p.matcher(str2).matches()) {
                int num1 = Integer.parseInt(str1);
                int num2 = Integer.parseInt(str2);
                i = num1 - num2;
            } else if (p.matcher(str1).matches() && !p.matcher(str2).matches()) {
                i = -1;
            } else if (!p.matcher(str1).matches() && p.matcher(str2).matches()) {
                i = 1;
            } else {
                i = str1.compareTo(str2);
            }

            return i;
        }

    }

    public Map<String, Object> sortMapByKey(Map<String, Object> map) {
        // Null or empty input gives null rather than an empty map.
        if (map == null || map.isEmpty()) {
            return null;
        }

        // Keys that the comparator treats as equal, such as "02" and "2", collapse into one entry.
        Map sortMap = new TreeMap<String, Object>(new MapKeyComparator());
        sortMap.putAll(map);
        return sortMap;
    }
}
