/*
 * Drives the shop search screens end to end under Robolectric. Each test starts a Phone and
 * reaches a SearchShopActivity either by tapping a home category row or by submitting a keyword.
 * It then polls with until() while the main looper and the network run, and inspects the result
 * list through its adapter. The helpers treat the adapter's last row as a status row (loading, add
 * or fail), so shops() drops it and statusRow() reads only its tag. Robolectric does not run
 * started intents by itself, so follow() must be called right after the click that starts one,
 * before anything else takes it from the queue.
 */
package com.dianping.am.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.am.Phone;
import com.dianping.am.R;
import com.dianping.am.metro.MetroGraphActivity;
import com.dianping.am.searchshop.Filter;
import com.dianping.am.searchshop.SearchShopFilterBar;
import com.dianping.archive.DPObject;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shop search from the home screen: a category's and a keyword's result pages, a filter choice,
 * the map mode, the metro map, and the list's end, empty and failed states.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchShopActivityTest {

    /**
     * A new one is made for each test and stopped in tearDown, so the app, the server and the
     * screens never carry over between tests.
     */
    private Phone phone;
    /**
     * Both category() and keyword() start from this screen, so a test may open several searches
     * from the same home.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        home = phone.launch();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Runs the looper and the network until the condition holds (or about 10 s pass). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Runs at most 200 rounds. idleFor runs posted UI work on virtual time, while the real
        // sleep gives background network threads time to answer; neither alone would let a
        // response reach the list. The condition is checked before each round, so a condition that
        // already holds costs nothing.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The final check lets a condition that became true in the last round pass. A condition
        // that is still false fails here instead of letting the test read a half-loaded screen.
        assertTrue("timed out", condition.call());
    }

    /** Opens the activity that answers the next started intent, as the phone does. */
    private Activity follow() throws Exception {
        // Takes the intent off the queue, so each started intent can be followed only once. An
        // intent already taken with getNextStartedActivity cannot be followed.
        Intent next = shadowOf(phone.app).getNextStartedActivity();
        assertNotNull(next);
        // The package manager picks the activity from the intent's action and data, as the
        // manifest declares, so the test never names the target class.
        ResolveInfo info = phone.app.getPackageManager().resolveActivity(next, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() carries the new activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Taps the home screen's category row of that name and opens the shop search it starts. */
    private SearchShopActivity category(String name) throws Exception {
        ListView list = (ListView) home.findViewById(R.id.home_category_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares the row's Name field exactly. The first match wins, and a name that matches
            // no row ends in the AssertionError below.
            if (name.equals(((DPObject) adapter.getItem(i)).getString("Name"))) {
                // Passes the row's own view, position and id, which is what the ListView hands its
                // listener for a real tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return (SearchShopActivity) follow();
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Types a keyword into the home screen's search and submits it. */
    private SearchShopActivity keyword(String keyword) throws Exception {
        home.findViewById(R.id.button_search_bar).performClick();
        // Lets the fragment shown by the tap be committed before findFragmentById looks it up;
        // without this idle the lookup can come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        View search = ((MainActivity) home).getSupportFragmentManager().findFragmentById(R.id.content).getView();
        EditText box = (EditText) search.findViewById(R.id.search_edit);
        box.setText(keyword);
        // Fires the keyboard's search action directly on the box, and that is what submits the
        // keyword.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return (SearchShopActivity) follow();
    }

    private static ListView list(Activity screen) {
        // The rows live in the inner ListView returned by getRefreshableView, not in the
        // pull-to-refresh wrapper, so every helper reads this list's adapter.
        return ((PullToRefreshListView) screen.findViewById(R.id.shop_search_list_view)).getRefreshableView();
    }

    private static List<DPObject> shops(Activity screen) {
        ListAdapter adapter = list(screen).getAdapter();
        List<DPObject> shops = new ArrayList<DPObject>();
        // Stops one short of getCount() to skip the trailing status row. For example, a count of
        // 16 gives 15 shops, and a count of 1 (only the status row) gives an empty list.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            shops.add((DPObject) adapter.getItem(i));
        }
        return shops;
    }

    /** The tag of the list's trailing status row. */
    private static String statusRow(Activity screen) {
        ListView list = list(screen);
        ListAdapter adapter = list.getAdapter();
        // Builds the last row afresh with a null convertView and returns its tag; the tests expect
        // loading_item, add_item or fail_item.
        return (String) adapter.getView(adapter.getCount() - 1, null, list).getTag();
    }

    /**
     * Waits until the list holds exactly count shops and then returns count, so assertEquals(15,
     * shopCount(screen, 15)) only restates the wait. A list that grows past count also times out.
     */
    private static int shopCount(final Activity screen, final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shops(screen).size() == count;
            }
        });
        return count;
    }

    /** Scrolls the list to its last rows and lets it come to rest, as a finger would. */
    private static void scrollToEnd(Activity screen) {
        ListView list = list(screen);
        // ListView has no getter for its scroll listener, so the private field is read by
        // reflection and the listener is called directly instead of moving the list.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int total = list.getAdapter().getCount();
        // Reports the last 8 rows as visible. For 15 shops plus the status row that is first 8, 8
        // visible, 16 total. The change to IDLE that follows is the event the list reacts to.
        listener.onScroll(list, total - 8, 8, total);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void categorySearchListsShopsNearestFirstAndLoadsTheNextPageAtTheEnd() throws Exception {
        // The first page of this category holds 15 shops, and its status row still says loading
        // because more pages follow.
        SearchShopActivity screen = category("美食");
        assertEquals(15, shopCount(screen, 15));
        assertEquals("美食", screen.getTitle().toString());
        List<DPObject> page = shops(screen);
        // Compares each pair of neighbours, so shops at equal distance may appear in either order.
        for (int i = 1; i < page.size(); i++) {
            assertTrue(page.get(i - 1).getInt("Distance") <= page.get(i).getInt("Distance"));
        }
        assertEquals("loading_item", statusRow(screen));
        ListView list = list(screen);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(page.get(0).getString("Name"), text(row, R.id.title));
        assertEquals(page.get(0).getString("Address"), text(row, R.id.address));

        // Reaching the end fetches the next page. That page adds 2 shops and is the last, so the
        // list stops at 17.
        scrollToEnd(screen);
        shopCount(screen, 17);
        // the last page: the list ends with the "add a shop" row, which opens the add screen
        assertEquals("add_item", statusRow(screen));
        // A second scroll at the end must fetch nothing, so after idling the count is still 17.
        scrollToEnd(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17, shops(screen).size());
        View add = list.getAdapter().getView(17, null, list);
        // The add row sits at adapter index 17, right after the 17 shops. ListView positions count
        // header views, so the position is shifted by getHeaderViewsCount while the id stays 17.
        list.performItemClick(add, 17 + list.getHeaderViewsCount(), 17);
        assertEquals("dpam://addshop", shadowOf(phone.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void keywordSearchFromTheHomeSearchBoxPagesThroughItsResults() throws Exception {
        // The keyword is matched against both the Name and the Address, so the loop below accepts
        // a hit in either field.
        SearchShopActivity screen = keyword("路");
        shopCount(screen, 15);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_title_bar).getVisibility());
        for (DPObject shop : shops(screen)) {
            assertTrue((shop.getString("Name") + shop.getString("Address")).contains("路"));
        }
        scrollToEnd(screen);
        // The second page brings the list to 30 and the status row still reads loading, so this
        // search has more pages left.
        shopCount(screen, 30);
        assertEquals("loading_item", statusRow(screen));
        // a row opens the route to that shop
        ListView list = list(screen);
        // Row 20 lies on the second page, so the route must be built from a shop that was loaded
        // later.
        list.performItemClick(list.getAdapter().getView(20, null, list), 20 + list.getHeaderViewsCount(), 20);
        Intent route = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("dpam://routemap", route.getDataString());
        // The route intent carries the tapped shop as a Parcelable DPObject under "shop", and its
        // ID must match row 20.
        assertEquals(shops(screen).get(20).getInt("ID"), ((DPObject) route.getParcelableExtra("shop")).getInt("ID"));
    }

    @Test
    public void shopRowsShowParkingPricesAndMetroLineBadges() throws Exception {
        SearchShopActivity screen = keyword("停车");
        // Four shops match. Their prices are collected and checked with contains, so the test
        // assumes no order among them.
        shopCount(screen, 4);
        ListView list = list(screen);
        List<String> prices = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            prices.add(text(list.getAdapter().getView(i, null, list), R.id.price));
        }
        assertTrue(prices.toString(), prices.contains("免费"));
        assertTrue(prices.toString(), prices.contains("10元/小时"));

        // A second search is opened from the same home screen; the first screen stays open.
        SearchShopActivity metro = category("地铁站");
        shopCount(metro, 5);
        View row = list(metro).getAdapter().getView(0, null, list(metro));
        // Metro station rows use their own layout, told apart by the metro_item tag.
        assertEquals("metro_item", row.getTag());
        assertEquals("中心广场站", text(row, R.id.title));
        // lines 1, 2 and 8, in line order
        android.widget.LinearLayout badges = (android.widget.LinearLayout) row.findViewById(R.id.metro_lines);
        // One badge is shown for each line, and the third reads 8 because the badges follow line
        // order.
        assertEquals(3, badges.getChildCount());
        assertEquals("8", ((TextView) badges.getChildAt(2)).getText().toString());
    }

    @Test
    public void aFilterChoiceReloadsTheListWithThatTag() throws Exception {
        SearchShopActivity screen = category("美食");
        shopCount(screen, 15);
        SearchShopFilterBar bar = (SearchShopFilterBar) screen.findViewById(R.id.fragment_search_shop_filter_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // the category filter lists its choices by section, named on the side bar
        bar.getChildAt(0).performClick();
        // This is the dialog opened by the tap. The 200 ms idle lets its list and side bar fill
        // before their private fields are read.
        Dialog sections = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView categories = ReflectionHelpers.getField(sections, "list");
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(sections, "alphabetBar")).getVisibility());
        // The section names come from the list adapter's SectionIndexer, which the side bar also
        // uses.
        assertEquals("[全部, 吃喝玩乐]", java.util.Arrays.toString(((android.widget.SectionIndexer) categories.getAdapter()).getSections()));
        // Cancelling this dialog means the next getLatestDialog returns the distance dialog.
        sections.cancel();
        // the distance filter is the second item (a divider stands between)
        View distance = bar.getChildAt(2);
        // Each filter view carries its Filter as its tag, so the name is checked on the model, not
        // on the text shown.
        assertEquals("距离", ((Filter) distance.getTag()).getFilterName());
        distance.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView choices = ReflectionHelpers.getField(dialog, "list");
        // Stays -1 if no choice has that name; the item click below then misses and the assertions
        // after it fail.
        int position = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if ("1公里".equals(((Filter.FilterChoice) choices.getAdapter().getItem(i)).getChoiceName())) {
                position = i;
            }
        }
        // No view is passed because the choice is picked by position only.
        choices.performItemClick(null, position, position);
        assertFalse(dialog.isShowing());
        assertEquals("1公里", text(distance, android.R.id.text1));
        // The filtered count is not fixed, so the wait is for a non-empty list smaller than the
        // unfiltered 15.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !shops(screen).isEmpty() && shops(screen).size() < 15;
            }
        });
        for (DPObject shop : shops(screen)) {
            assertTrue(shop.getInt("Distance") <= 1000);
        }
        // The filtered results fit on one page, so the list already ends with the add row.
        assertEquals("add_item", statusRow(screen));
    }

    @Test
    public void mapModeShowsThePagesPinsAndTurnsPages() throws Exception {
        final SearchShopActivity screen = category("美食");
        shopCount(screen, 15);
        // The map icon is looked up by its tag across the whole window, not through a view id.
        View mapIcon = screen.getWindow().getDecorView().findViewWithTag("map_navi");
        mapIcon.performClick();
        // the flip shows the map (and hides the list) halfway through; only then can its buttons be tapped
        until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.map_tencent).getVisibility() == View.VISIBLE;
            }
        });
        // The list container is gone once the map shows; both are never visible together.
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_search_shop).getVisibility());
        // The icon now shows the list drawable, compared by the resource it was made from.
        assertEquals(R.drawable.list_view, shadowOf(((android.widget.ImageView) mapIcon).getDrawable()).getCreatedFromResId());
        TencentMap map = screen.getMap();
        // One marker per loaded shop, read from the activity's private list; marker i follows shop
        // i.
        List<Marker> pins = ReflectionHelpers.getField(screen, "mPlaceMarkerList");
        assertEquals(15, pins.size());
        for (int i = 0; i < 15; i++) {
            assertTrue(pins.get(i).isVisible());
            // Latitudes are compared with a tolerance of 1e-9 because they are doubles.
            assertEquals(shops(screen).get(i).getDouble("Lat"), pins.get(i).getPosition().latitude, 1e-9);
        }
        Marker me = ReflectionHelpers.getField(screen, "mPositionMarker");
        assertEquals(new LatLng(screen.getLat(), screen.getLng()), me.getPosition());

        // The first page has nothing before it, so prev_page only shows a toast.
        screen.findViewById(R.id.prev_page).performClick();
        assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
        // The next page brings the shops to 17, as in the list mode.
        screen.findViewById(R.id.next_page).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shops(screen).size() == 17;
            }
        });
        List<Marker> visible = new ArrayList<Marker>();
        for (Marker pin : pins) {
            if (pin.isVisible()) {
                visible.add(pin);
            }
        }
        // All 17 markers are kept, but only the 2 of the current page are visible.
        assertEquals(2, visible.size());
        // Page two is the last page, so next_page only toasts.
        screen.findViewById(R.id.next_page).performClick();
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());

        // my location, then a pin's info window, which opens the route to its shop
        map.moveCamera(com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory.newLatLng(new LatLng(31.3, 121.6)));
        screen.findViewById(R.id.my_location).performClick();
        assertEquals(new LatLng(screen.getLat(), screen.getLng()), map.getCameraPosition().target);
        // The first visible pin is shop 15, the first shop of page two, and clicking it fills the
        // info window with that shop's name.
        map.clickMarker(visible.get(0));
        assertEquals(shops(screen).get(15).getString("Name"), text(visible.get(0).getInfoWindow(), R.id.tip_shop_name));
        map.clickInfoWindow(visible.get(0));
        Intent route = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("dpam://routemap", route.getDataString());
        assertEquals(shops(screen).get(15).getInt("ID"), ((DPObject) route.getParcelableExtra("shop")).getInt("ID"));

        // back on the first page its pins show again, and no shop is held twice
        screen.findViewById(R.id.prev_page).performClick();
        // Going back shows the first page's pins again; pin 14 is the last of them, so the wait
        // ends once the whole page shows.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pins.get(14).isVisible();
            }
        });
        // Returning to page one refetches nothing and adds no duplicate, so the count stays 17.
        assertEquals(17, shops(screen).size());

        // back returns to the list
        screen.onBackPressed();
        // In map mode, back returns to the list instead of closing the screen, and the icon goes
        // back to the map drawable.
        assertFalse(screen.isFinishing());
        assertEquals(R.drawable.category_map, shadowOf(((android.widget.ImageView) mapIcon).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void metroCategoryOpensTheCitysMetroMap() throws Exception {
        final SearchShopActivity screen = category("地铁站");
        shopCount(screen, 5);
        final TextView message = (TextView) screen.findViewById(R.id.info_bar).findViewById(R.id.message);
        // A metro station search shows the info bar with a metro map entry above its results.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.info_bar).getVisibility());
        assertEquals("地铁线路图", message.getText().toString());
        // The click listener is set some time after the text appears, so the test waits for it
        // before tapping.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return message.hasOnClickListeners();
            }
        });
        message.performClick();
        // The tap starts the city's metro map screen, which follow() opens.
        final MetroGraphActivity graph = (MetroGraphActivity) follow();
        assertEquals("上海地铁线路图", text(graph.getWindow().getDecorView(), R.id.title_bar_title));
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The graph image appears only once it has loaded, and the loading view is then
                // gone.
                return graph.findViewById(R.id.metro_graph).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, graph.findViewById(R.id.loading).getVisibility());
        assertEquals(80, ((android.widget.ImageView) graph.findViewById(R.id.metro_graph)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aSearchWithoutResultsEndsWithTheAddShopRow() throws Exception {
        final SearchShopActivity screen = keyword("无此商户");
        // Waits on the status row rather than on shopCount(screen, 0), because an empty list also
        // holds before any answer comes.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "add_item".equals(statusRow(screen));
            }
        });
        assertTrue(shops(screen).isEmpty());
        // the map has nothing to show, and says so
        screen.getWindow().getDecorView().findViewWithTag("map_navi").performClick();
        // Switching to the map with no shops shows a toast instead of the map.
        assertEquals("没有找到相关商户", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRequestShowsTheFailureRowAndAToast() throws Exception {
        // The server is stopped before the search opens, so its first request fails.
        phone.server.stop();
        final SearchShopActivity screen = category("美食");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "fail_item".equals(statusRow(screen));
            }
        });
        assertTrue(shops(screen).isEmpty());
        // A failure shows both the fail row and a toast, and no shops are listed.
        assertEquals("网络不给力，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
