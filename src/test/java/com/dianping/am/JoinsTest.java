/*
 * Follows the app screen to screen from the home, using what each screen hands the next: shop
 * lists from a category or keyword, the route map from a shop row, the add-shop and error forms,
 * the map and place pickers, and the search screen. asked peeks at the caller's pending
 * startActivityForResult and checks its request code; answer passes the finished callee's result
 * code and intent back to the caller. until waits out asynchronous loads by polling a condition
 * while running the looper.
 */
package com.dianping.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.dianping.am.activity.CustomLocationListActivity;
import com.dianping.am.activity.MainActivity;
import com.dianping.am.activity.NovaBusinessWebActivity;
import com.dianping.am.activity.SearchActivity;
import com.dianping.am.activity.SearchShopActivity;
import com.dianping.am.base.CommonData;
import com.dianping.am.map.RouteMapActivity;
import com.dianping.archive.DPObject;
import com.dianping.error.report.CustomLocationBasicActivity;
import com.dianping.error.report.CustomLocationForAddShopMapbarActivity;
import com.dianping.error.report.CustomLocationForReportErrorMapbarActivity;
import com.dianping.ui.activity.ShopAddActivity;
import com.dianping.widget.CustomGridView;
import com.dianping.widget.LocalBar;
import com.dianping.widget.TableView;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityData;

/**
 * The joins between screens that were written apart, run from the app's start: each next screen
 * opens from what the one before really hands it, and does its job with that. A result goes back
 * to the screen that asked, as the system would hand it.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
        // The flag is a static field, so it is reset here to keep a manual location chosen in one
        // test out of the next.
        CommonData.mManualLocateFlag = false;
    }

    /** Runs the looper and the network until the condition holds (or about 10 s pass). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times; each round advances the main looper 50 ms and sleeps 20 ms of
        // real time so work on other threads can land, giving about 10 s of looper time before the
        // final check fails with timed out.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private static ListView shopList(Activity list) {
        // The pull-to-refresh wrapper holds the ListView that carries the adapter.
        return ((PullToRefreshListView) list.findViewById(R.id.shop_search_list_view)).getRefreshableView();
    }

    /** The shops the list shows (its last row is the status row). */
    private static List<DPObject> shops(Activity list) {
        ListAdapter adapter = shopList(list).getAdapter();
        List<DPObject> shops = new ArrayList<DPObject>();
        // Stops one short of the count to leave out the status row, so an adapter holding only
        // that row gives an empty list.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            shops.add((DPObject) adapter.getItem(i));
        }
        return shops;
    }

    /** From the home, taps the category row of that name; returns the shop list it opens. */
    private SearchShopActivity category(String name) throws Exception {
        ListView list = (ListView) phone.launch().findViewById(R.id.home_category_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((DPObject) adapter.getItem(i)).getString("Name"))) {
                // The view from getView is passed as the clicked row, so the click reaches the
                // list's item listener as a tap would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return (SearchShopActivity) phone.settle();
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Types the keyword into the search box on top of the activity's content and submits it. */
    private static void submit(FragmentActivity activity, String keyword) {
        // The search box belongs to the fragment placed in R.id.content, so it is looked up
        // through that fragment's view.
        View search = activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        EditText box = (EditText) search.findViewById(R.id.search_edit);
        box.setText(keyword);
        // Fires the box's editor action as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** From the home's search box, submits the keyword; returns the shop list it opens. */
    private SearchShopActivity keyword(String keyword) throws Exception {
        MainActivity home = (MainActivity) phone.launch();
        home.findViewById(R.id.button_search_bar).performClick();
        // Idling lets the search bar's click take effect, so the search box is in place before
        // submit looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        submit(home, keyword);
        return (SearchShopActivity) phone.settle();
    }

    /** Taps the shop list's row at that position; returns the screen it opens. */
    private Activity tapRow(Activity list, int position) throws Exception {
        ListView view = shopList(list);
        View row = view.getAdapter().getView(position, null, view);
        view.performItemClick(row, position + view.getHeaderViewsCount(), view.getAdapter().getItemId(position));
        return phone.settle();
    }

    /** The intent the activity's next startActivityForResult sends, with that request code. */
    private static Intent asked(Activity caller, int requestCode) {
        // peekNextStartedActivityForResult does not take the entry off, so both reads see the same
        // request.
        assertEquals(requestCode, shadowOf(caller).peekNextStartedActivityForResult().requestCode);
        return shadowOf(caller).peekNextStartedActivityForResult().intent;
    }

    /** Hands the finished activity's result to the caller, for the intent it asked with. */
    private static void answer(Activity caller, Intent asked, Activity callee) {
        assertTrue(callee.isFinishing());
        // the phone's start gave the intent a component; the request was made without one
        shadowOf(caller).receiveResult(asked.setComponent(null), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    /** Taps the point on the picker's map and submits it once the picker shows its address. */
    private String pick(CustomLocationBasicActivity picker, LatLng point) throws Exception {
        // Settling after the map tap lets the picker fill in its address before it is read and
        // submitted.
        picker.getMap().clickMap(point);
        phone.settle();
        String address = ((TextView) picker.findViewById(R.id.current_map_address)).getText().toString();
        picker.findViewById(R.id.btn_submit).performClick();
        return address;
    }

    private static String input(Activity form, int item) {
        return ((TextView) form.findViewById(item).findViewById(R.id.itemInput)).getText().toString();
    }

    /** Picks the route screen's menu item 报错, then the report type at that position. */
    private static void report(Activity route, int type) {
        // The menu button is found by its tag; item 0 of the first dialog opens a second dialog,
        // whose item at type is the kind of report.
        route.getWindow().getDecorView().findViewWithTag("menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
    }

    @Test
    public void aParkingRowRoutesToItsShopAndThePriceBarAsksForItsParkPage() throws Exception {
        SearchShopActivity list = category("停车场");
        DPObject shop = shops(list).get(0);
        RouteMapActivity route = (RouteMapActivity) tapRow(list, 0);
        assertTrue(phone.texts().contains(shop.getString("Name")));
        List<LatLng> path = route.getMap().getPolylines().get(0).getPoints();
        // The route's first polyline must run from the list's point to the shop's coordinates.
        assertEquals(new LatLng(list.getLat(), list.getLng()), path.get(0));
        assertEquals(new LatLng(shop.getDouble("Lat"), shop.getDouble("Lng")), path.get(path.size() - 1));

        route.findViewById(R.id.message_span).performClick();
        NovaBusinessWebActivity web = (NovaBusinessWebActivity) phone.settle();
        // The park page address is built from the server's base URL, the shop id and the list's
        // point.
        assertEquals(phone.server.baseUrl() + "park/" + shop.getInt("ID") + "?latitude=" + list.getLat()
                + "&longitude=" + list.getLng() + "&from=zbkc",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void routeReportsOpenTheFormWithItsShopAndPostThePointPicked() throws Exception {
        SearchShopActivity list = category("停车场");
        DPObject shop = shops(list).get(1);
        RouteMapActivity route = (RouteMapActivity) tapRow(list, 1);
        // Report type 2 opens the error form filled with the tapped shop's name and address.
        report(route, 2);
        ShopAddActivity form = (ShopAddActivity) phone.settle();
        assertEquals("商户报错", form.getTitle().toString());
        assertEquals(shop.getString("Name"), input(form, R.id.shopName_item));
        assertEquals(shop.getString("Address"), input(form, R.id.address_item));

        // Report type 1 goes through a confirm dialog; after its positive button the route must
        // ask for the map picker with request 20438, centred on the shop.
        report(route, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = asked(route, 20438);
        CustomLocationBasicActivity picker = (CustomLocationBasicActivity) phone.settle();
        assertEquals(CustomLocationForReportErrorMapbarActivity.class, picker.getClass());
        assertEquals(new LatLng(shop.getDouble("Lat"), shop.getDouble("Lng")), picker.getMap().getCameraPosition().target);
        pick(picker, new LatLng(31.2301, 121.4755));
        answer(route, asked, picker);
        phone.settle();
        // The first post to addshopfeedback.yp must carry flag 2, the shop's id and the picked
        // point as text.
        Map<String, String> post = phone.server.posted("addshopfeedback.yp").get(0);
        assertEquals("2", post.get("flag"));
        assertEquals(String.valueOf(shop.getInt("ID")), post.get("shopid"));
        assertEquals("31.2301", post.get("lat"));
        assertEquals("121.4755", post.get("lng"));
    }

    @Test
    public void settingsAddShopOpensTheFormWhosePositionPickerFillsTheAddress() throws Exception {
        phone.launch().findViewById(R.id.right_title_button).performClick();
        Activity settings = phone.settle();
        AdapterView<?> rows = (AdapterView<?>) settings.findViewById(R.id.setting_list_view);
        // Scans the settings rows for the one showing 添加商户 and clicks it, with its index as both
        // position and id.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            rows.getChildAt(i).findViewsWithText(found, "添加商户", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        ShopAddActivity form = (ShopAddActivity) phone.settle();
        assertEquals("添加商户", form.getTitle().toString());
        LatLng handed = new LatLng(settings.getIntent().getDoubleExtra("lat", 0), settings.getIntent().getDoubleExtra("lng", 0));
        // A zero latitude would match the 0 default of getDoubleExtra, so it is ruled out before
        // the map centre is compared.
        assertTrue(handed.latitude != 0);
        assertEquals(handed, form.getMap().getCameraPosition().target);

        // Tapping the form's map starts the address picker for a result; peeking keeps that
        // request for answer.
        form.getMap().clickMap(new LatLng(31.23, 121.47));
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        CustomLocationBasicActivity picker = (CustomLocationBasicActivity) phone.settle();
        assertEquals(CustomLocationForAddShopMapbarActivity.class, picker.getClass());
        String address = pick(picker, new LatLng(31.2372, 121.4794));
        answer(form, asked, picker);
        assertFalse(address.isEmpty());
        // The address the picker showed must come back into the form's address field.
        assertEquals(address, input(form, R.id.address_item));
    }

    @Test
    public void theListsAddShopRowOpensTheFormAtTheListsPoint() throws Exception {
        // A keyword matching no shop makes the list offer an add-shop row tagged add_item once the
        // search returns; until waits for it at row 0.
        final SearchShopActivity list = keyword("无此商户");
        until(new Callable<Boolean>() {
            public Boolean call() {
                ListView view = shopList(list);
                return "add_item".equals(view.getAdapter().getView(0, null, view).getTag());
            }
        });
        // Row 0 then opens the form, whose map must centre on the list's point.
        ShopAddActivity form = (ShopAddActivity) tapRow(list, 0);
        assertEquals("添加商户", form.getTitle().toString());
        assertEquals(new LatLng(list.getLat(), list.getLng()), form.getMap().getCameraPosition().target);
    }

    @Test
    public void theKeywordBarsNewKeywordReloadsTheList() throws Exception {
        final SearchShopActivity list = keyword("咖啡");
        list.findViewById(R.id.button_search_bar).performClick();
        // The list's search bar asks for the search screen with request 102; the new keyword
        // travels back as its result.
        Intent asked = asked(list, 102);
        SearchActivity search = (SearchActivity) phone.settle();
        submit(search, "银行");
        answer(list, asked, search);
        // The list reloads asynchronously, so the test waits for exactly two shops whose names
        // both contain 银行.
        until(new Callable<Boolean>() {
            public Boolean call() {
                List<DPObject> shops = shops(list);
                return shops.size() == 2 && shops.get(0).getString("Name").contains("银行")
                        && shops.get(1).getString("Name").contains("银行");
            }
        });
    }

    @Test
    public void theLocationBarsManualChoiceReloadsTheListForThatPoint() throws Exception {
        final SearchShopActivity list = category("停车场");
        list.findViewById(R.id.positionText).performClick();
        // The location text asks for the place list with request 101; typing 北湖 filters it, and
        // position 0 is clicked with no view.
        Intent asked = asked(list, 101);
        CustomLocationListActivity places = (CustomLocationListActivity) phone.settle();
        ((EditText) places.findViewById(R.id.search_edit)).setText("北湖");
        phone.settle();
        ((ListView) places.findViewById(R.id.list)).performItemClick(null, 0, 0);
        answer(list, asked, places);
        // Once answered, the list takes the chosen place's latitude and the bar its name.
        assertEquals(31.296, list.getLat(), 1e-9);
        assertEquals("北湖公园", ((LocalBar) list.findViewById(R.id.localbar)).getAddress());
        // the server measures the nearest shop from the point chosen
        until(new Callable<Boolean>() {
            public Boolean call() {
                List<DPObject> shops = shops(list);
                // The first shop's Distance must match CityData.distance from the chosen point to
                // that shop within one unit.
                return !shops.isEmpty() && Math.abs(shops.get(0).getInt("Distance")
                        - CityData.distance(31.296, 121.525, shops.get(0).getDouble("Lat"), shops.get(0).getDouble("Lng"))) <= 1;
            }
        });
    }

    @Test
    public void aSubCategoryOfAllCategoriesListsItsShops() throws Exception {
        ListView home = (ListView) phone.launch().findViewById(R.id.home_category_list);
        int last = home.getAdapter().getCount() - 1;
        home.performItemClick(home.getAdapter().getView(last, null, home), last, home.getAdapter().getItemId(last));
        Activity all = phone.settle();
        // Child 1 of the table is the second parent row; tapping and settling open its grid before
        // a cell is clicked.
        View food = ((TableView) all.findViewById(R.id.all_categories_list_view)).getChildAt(1);
        food.performClick();
        phone.settle();
        ((TableRow) ((CustomGridView) food.findViewById(R.id.category_grid)).getChildAt(0)).getChildAt(2).performClick();
        SearchShopActivity list = (SearchShopActivity) phone.settle();
        // The list's title and every shop's CategoryName must be the chosen sub-category, with
        // three shops in all.
        assertEquals("小吃快餐", list.getTitle().toString());
        List<DPObject> shops = shops(list);
        assertEquals(3, shops.size());
        for (DPObject shop : shops) {
            assertEquals("小吃快餐", shop.getString("CategoryName"));
        }
    }
}
