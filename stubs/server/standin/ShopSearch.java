/*
 * Stand-in for the app's server, for running and testing here only: the shop search
 * (searchshopv2.yp) and the city metro map (getmetrostation.yp and its image), computed from
 * city.tsv. Not part of the app.
 */
package standin;

import com.dianping.archive.DPObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The answers of the shop search and the metro map, registered in ServerStandIn. */
final class ShopSearch {

    // Fields the app reads by number, written under the same numbers.
    static final int SHOP_LIST = 9615;
    static final int IS_END = 3851;
    static final int CITY_NAME = 37291;
    static final int FILTER_LIST = 43038;
    static final int FILTER_NAME = 35464;
    static final int CATEGORIES = 65044;
    static final int CATEGORY_CHOICES = 43038;
    static final int PARKING_PRICE = 27315;
    static final int METRO_GRAPH_URL = 41591;

    /** The category filter's name: the app shows no icons for it. */
    static final String CATEGORY_FILTER = "选择分类";
    static final String DISTANCE_FILTER = "距离";
    static final String ALL_CATEGORIES = "全部分类";
    static final String ALL_DISTANCES = "全部距离";
    /** Distance choices and their radius in metres. */
    static final Map<String, Integer> DISTANCES = new LinkedHashMap<String, Integer>();

    static {
        DISTANCES.put("500米", 500);
        DISTANCES.put("1公里", 1000);
        DISTANCES.put("2公里", 2000);
        DISTANCES.put("5公里", 5000);
    }

    private ShopSearch() {
    }

    /**
     * searchshopv2.yp?pageNumber&amp;pageSize&amp;lat&amp;lng[&amp;keyword][&amp;categoryId][&amp;tags=a|b] →
     * {SHOP_LIST: the page's shops, nearest first; IS_END: no page after it; FILTER_LIST: the
     * category and distance filters over the search's shops before tags}. A shop matches a
     * categoryId its category covers, a keyword in its name, branch, address or category name,
     * and every tag: a distance choice keeps the shops within it, a category name those of that
     * category.
     */
    static DPObject search(CityData data, ServerStandIn.Request r) {
        int page = Math.max(0, r.intParam("pageNumber", 0));
        int size = Math.max(1, r.intParam("pageSize", 15));
        final double lat = r.doubleParam("lat", 0);
        final double lng = r.doubleParam("lng", 0);
        String keyword = r.param("keyword");
        String categoryId = r.param("categoryId");
        CityData.Category category = null;
        if (categoryId != null && !categoryId.isEmpty()) {
            category = categoryById(data, Integer.parseInt(categoryId.trim()));
        }
        List<CityData.Shop> found = new ArrayList<CityData.Shop>();
        for (CityData.Shop shop : data.shops) {
            if (categoryId != null && !categoryId.isEmpty()
                    && (category == null ? shop.categoryId != Integer.parseInt(categoryId.trim()) : !category.covers(shop.categoryId)))
                continue;
            if (keyword != null && !keyword.isEmpty() && !(shop.name + shop.branchName + shop.address + shop.categoryName).contains(keyword))
                continue;
            found.add(shop);
        }
        Collections.sort(found, new Comparator<CityData.Shop>() {
            @Override
            public int compare(CityData.Shop a, CityData.Shop b) {
                return Double.compare(CityData.distance(lat, lng, a.lat, a.lng), CityData.distance(lat, lng, b.lat, b.lng));
            }
        });
        DPObject[] filters = {categoryFilter(data, found), distanceFilter(found, lat, lng)};

        List<CityData.Shop> tagged = new ArrayList<CityData.Shop>();
        String tags = r.param("tags");
        for (CityData.Shop shop : found) {
            if (tags == null || matchesTags(data, shop, tags.split("\\|"), lat, lng))
                tagged.add(shop);
        }
        int from = Math.min(page * size, tagged.size());
        int to = Math.min(from + size, tagged.size());
        DPObject[] shops = new DPObject[to - from];
        for (int i = from; i < to; i++)
            shops[i - from] = shop(tagged.get(i), lat, lng);
        return new DPObject("ShopList").edit()
                .putArray(SHOP_LIST, shops)
                .putBoolean(IS_END, to >= tagged.size())
                .putArray(FILTER_LIST, filters)
                .generate();
    }

    private static boolean matchesTags(CityData data, CityData.Shop shop, String[] tags, double lat, double lng) {
        for (String tag : tags) {
            if (tag.isEmpty())
                continue;
            Integer radius = DISTANCES.get(tag);
            if (radius != null) {
                if (CityData.distance(lat, lng, shop.lat, shop.lng) > radius)
                    return false;
            } else if (!inCategoryNamed(data, shop, tag)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inCategoryNamed(CityData data, CityData.Shop shop, String name) {
        for (CityData.Category c : data.categories) {
            if (c.name.equals(name) && c.covers(shop.categoryId))
                return true;
        }
        return false;
    }

    private static CityData.Category categoryById(CityData data, int id) {
        for (CityData.Category c : data.categories) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    /**
     * One section per home group (negative ID, ParentID 0) holding its categories that cover
     * some of the shops, with their counts; first a section "全部" with the no-filter choice.
     */
    private static DPObject categoryFilter(CityData data, List<CityData.Shop> shops) {
        List<DPObject> sections = new ArrayList<DPObject>();
        sections.add(section("全部", new DPObject[] {choice(ALL_CATEGORIES, 0)}));
        for (CityData.Category group : data.categories) {
            if (group.id >= 0 || group.parentId != 0)
                continue;
            List<DPObject> choices = new ArrayList<DPObject>();
            for (CityData.Category c : group.children) {
                int count = 0;
                for (CityData.Shop shop : shops) {
                    if (c.covers(shop.categoryId))
                        count++;
                }
                if (count > 0)
                    choices.add(choice(c.name, count));
            }
            if (!choices.isEmpty())
                sections.add(section(group.name, choices.toArray(new DPObject[choices.size()])));
        }
        return filter(CATEGORY_FILTER, sections.toArray(new DPObject[sections.size()]));
    }

    /** One unnamed section: the no-filter choice, then each radius with its shop count. */
    private static DPObject distanceFilter(List<CityData.Shop> shops, double lat, double lng) {
        List<DPObject> choices = new ArrayList<DPObject>();
        choices.add(choice(ALL_DISTANCES, 0));
        for (Map.Entry<String, Integer> d : DISTANCES.entrySet()) {
            int count = 0;
            for (CityData.Shop shop : shops) {
                if (CityData.distance(lat, lng, shop.lat, shop.lng) <= d.getValue())
                    count++;
            }
            choices.add(choice(d.getKey(), count));
        }
        return filter(DISTANCE_FILTER, new DPObject[] {section(null, choices.toArray(new DPObject[choices.size()]))});
    }

    private static DPObject filter(String name, DPObject[] sections) {
        return new DPObject("Filter").edit().putString(FILTER_NAME, name).putArray(CATEGORIES, sections).generate();
    }

    private static DPObject section(String name, DPObject[] choices) {
        DPObject.Editor edit = new DPObject("FilterCategory").edit();
        if (name != null)
            edit.putString(FILTER_NAME, name);
        return edit.putArray(CATEGORY_CHOICES, choices).generate();
    }

    private static DPObject choice(String keyword, int count) {
        return new DPObject("FilterChoice").edit()
                .putString("Icon", "")
                .putString("Keyword", keyword)
                .putInt("Count", count)
                .generate();
    }

    private static DPObject shop(CityData.Shop s, double lat, double lng) {
        boolean metro = !s.metroLineInfo.isEmpty();
        return new DPObject("Shop").edit()
                .putInt("ID", s.id)
                .putString("Name", s.name)
                .putString("BranchName", s.branchName)
                .putString("Address", s.address)
                .putString("CategoryIcon", "")
                .putInt("CategoryID", s.categoryId)
                .putString("CategoryName", s.categoryName)
                .putInt("Distance", (int) Math.round(CityData.distance(lat, lng, s.lat, s.lng)))
                .putDouble("Lat", s.lat)
                .putDouble("Lng", s.lng)
                .putString(PARKING_PRICE, s.parkingPrice)
                .putString("ParkingPrice", s.parkingPrice)
                .putString("MetroLineInfo", s.metroLineInfo)
                .putString("PhoneNo", s.phoneNo)
                .putString("BusinessHour", s.businessHour)
                .putString("SourceShopId", metro ? String.valueOf(s.id) : "")
                .generate();
    }

    /**
     * getmetrostation.yp?lat&amp;lng → {CITY_NAME: the city's name, METRO_GRAPH_URL: this
     * server's address of the city's metro map image, metrograph.png?city=ID}.
     */
    static DPObject metroStation(CityData data, String baseUrl) {
        return new DPObject("MetroCity").edit()
                .putString(CITY_NAME, data.city.name)
                .putString(METRO_GRAPH_URL, baseUrl + "metrograph.png?city=" + data.city.id)
                .generate();
    }

    /** metrograph.png?city=ID → the image file metro_ID.png beside the data file. */
    static byte[] metroGraph(ServerStandIn.Request r) throws IOException {
        File file = new File(ServerStandIn.dataFile().getAbsoluteFile().getParentFile(),
                "metro_" + r.intParam("city", 0) + ".png");
        return Files.readAllBytes(file.toPath());
    }
}
