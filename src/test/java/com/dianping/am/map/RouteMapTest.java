/*
 * Drives the route screen on a simulated phone, relaunched by setUp and stopped by tearDown for
 * each test. Each test builds a shop record from the loaded city data and sends a routemap intent
 * whose start is the phone's position shifted by the data's offset. It then reads back what the
 * screen draws and lists (steps, polylines, markers, texts) and what it starts, through the
 * next-started-intent queue. The cases cover drive and walk routes, the info bar's three kinds, a
 * route that fails, and the menu's report and map-app items.
 */
package com.dianping.am.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.am.Phone;
import com.dianping.am.R;
import com.dianping.am.metro.MetroDetailActivity;
import com.dianping.archive.DPObject;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CityData;
import standin.ServerStandIn;

/**
 * The route to a shop (dpam://routemap, as a shop list row or map info window opens it), from the
 * app's start: the route and its steps, the walk/drive switch, the info bar, the detail page and
 * the menu (error report, other map apps).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {

    private Phone phone;
    private CityData data;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.launch();
        // The city data supplies the shops that shop() converts and the offset that open() adds to
        // the phone's position to get map coordinates.
        data = CityData.load(ServerStandIn.dataFile());
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** The data file's shop as searchshopv2.yp lists it. */
    private DPObject shop(int id) {
        for (CityData.Shop s : data.shops) {
            if (s.id == id) {
                // Only the first shop with the id is converted. The parking price is written under
                // both the numeric key and "ParkingPrice", so a read by either key finds it.
                // SourceShopId carries the shop's own id only when the shop has metro line info,
                // and is empty otherwise.
                return new DPObject("Shop").edit().putInt("ID", s.id).putString("Name", s.name)
                        .putString("BranchName", s.branchName).putString("Address", s.address)
                        .putInt("CategoryID", s.categoryId).putString("CategoryName", s.categoryName)
                        .putDouble("Lat", s.lat).putDouble("Lng", s.lng).putString("PhoneNo", s.phoneNo)
                        .putString(27315, s.parkingPrice).putString("ParkingPrice", s.parkingPrice)
                        .putString("MetroLineInfo", s.metroLineInfo).putString("SourceShopId", s.metroLineInfo.isEmpty() ? "" : String.valueOf(s.id))
                        .generate();
            }
        }
        // Reached only when no shop in the data has the id, since a match returns from inside the
        // loop.
        throw new IllegalArgumentException("no shop " + id);
    }

    /** The route intent a shop row sends, from the given start. */
    private static Intent route(DPObject shop, double lat, double lng) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://routemap"));
        i.putExtra("shop", shop);
        i.putExtra("lat", lat);
        i.putExtra("lng", lng);
        return i;
    }

    /** Opens the route to the shop from my position (map coordinates) and follows the app. */
    private RouteMapActivity open(int shopId) throws Exception {
        // The start is Phone.LAT + offsetLat and Phone.LNG + offsetLng, the same point the drive
        // polyline is expected to begin at. settle() returns the activity the app lands on, and
        // the cast fails if that is not the route screen.
        phone.front().startActivity(route(shop(shopId), Phone.LAT + data.offsetLat, Phone.LNG + data.offsetLng));
        return (RouteMapActivity) phone.settle();
    }

    private static void idle() throws InterruptedException {
        // Ten rounds give 1 s of main-looper time and about 0.3 s of real time, so replies from
        // background threads can post back and be handled.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The instructions the step sheet lists (the loading row's text while it loads). */
    private static List<String> steps(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.route_step);
        List<String> out = new ArrayList<String>();
        // getView with a null convertView builds a fresh row for each position. StepItem rows
        // expose their instruction text, and any other row is read as the TextView itself, which
        // is how the single loading row is captured.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row instanceof StepItem ? (TextView) row.findViewById(R.id.instruction) : (TextView) row;
            out.add(text.getText().toString());
        }
        return out;
    }

    private Intent nextStarted() {
        // Each call takes the next started intent off the queue and returns null once it is empty,
        // so a test can assert that nothing was started.
        return shadowOf(phone.app).getNextStartedActivity();
    }

    private static boolean hasMarker(TencentMap map, int icon) {
        for (Marker m : map.getMarkers()) {
            // Descriptors are compared with equals, so a marker matches when its icon equals a
            // descriptor built from the same drawable.
            if (BitmapDescriptorFactory.fromResource(icon).equals(m.getIcon()))
                return true;
        }
        return false;
    }

    /** Presses a dialog's button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the main looper here delivers the posted click, so the button's listener has run
        // by the time press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web page a dpam://web intent opens. */
    private static String webUrl(Intent i) {
        assertEquals("web", i.getData().getHost());
        return i.getData().getQueryParameter("url");
    }

    @Test
    public void parkingShopDrivesFirstWalksOnSwitchOpensTheParkPageAndRelocates() throws Exception {
        RouteMapActivity a = open(5);
        assertTrue(phone.texts().containsAll(Arrays.asList("中心广场地下停车场", "云杉路1号地下二层",
                "价格: 10元/小时", "实时车位等信息")));

        // Parking: the car first; the path from my position to the shop, its start and end marked.
        assertTrue(a.findViewById(R.id.btn_steer).isSelected());
        // The first and last step texts pin the route's start and its arrival at the parking lot,
        // without depending on the steps in between.
        List<String> drive = steps(a);
        assertEquals("从起点向西行驶222米", drive.get(0));
        assertEquals("到达中心广场地下停车场", drive.get(drive.size() - 1));
        TencentMap map = a.getMap();
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        List<LatLng> points = lines.get(0).getPoints();
        assertEquals(new LatLng(Phone.LAT + data.offsetLat, Phone.LNG + data.offsetLng), points.get(0));
        // The last point is the shop's own position, so the drawn path ends at the shop.
        assertEquals(new LatLng(31.2298, 121.476), points.get(points.size() - 1));
        assertTrue(hasMarker(map, R.drawable.map_map_start) && hasMarker(map, R.drawable.map_map_end));

        // On foot the path turns the other way round.
        a.findViewById(R.id.btn_walker).performClick();
        // Lets the walking route's reply arrive and be drawn before the selection and the steps
        // are read.
        idle();
        assertTrue(a.findViewById(R.id.btn_walker).isSelected());
        assertFalse(a.findViewById(R.id.btn_steer).isSelected());
        List<String> walk = steps(a);
        assertEquals("从起点向北步行139米", walk.get(0));
        assertEquals("左转，向西步行222米", walk.get(1));
        // Still one polyline, so switching replaces the drive line rather than adding the walk
        // beside it.
        assertEquals(1, map.getPolylines().size());
        // Back in the car (answered from the cache), the line is the drive's alone again.
        a.findViewById(R.id.btn_steer).performClick();
        idle();
        // The same point list as the first drive shows the cached answer redraws exactly the
        // earlier path.
        assertEquals(points, map.getPolylines().get(0).getPoints());

        // The price bar opens the park page in the web screen.
        a.findViewById(R.id.message_span).performClick();
        String url = webUrl(nextStarted());
        // Only the prefix and the suffix are checked, which leaves the query parameters in between
        // free.
        assertTrue(url, url.startsWith("http://m.shop-guide.example/park/5?latitude=31.2285"));
        assertTrue(url, url.endsWith("&from=zbkc"));

        // While shown, the screen locates again every 10 s.
        assertEquals(2, a.locationService().status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s of looper time the location service's status has moved from 2 to 1, which is
        // how the test sees the screen locate again.
        assertEquals(1, a.locationService().status());
    }

    @Test
    public void metroShopWalksAndShowsTheStationTimetable() throws Exception {
        RouteMapActivity a = open(1);
        assertTrue(a.findViewById(R.id.btn_walker).isSelected());
        // The walk's last step names the station rather than the shop, and the bar offers the
        // station's timetable.
        assertEquals("到达中心广场站", steps(a).get(steps(a).size() - 1));
        assertEquals("首末班车时间", text(a, R.id.message));

        a.findViewById(R.id.message).performClick();
        // Tapping the bar moves the app to the metro detail page, which settle returns.
        Activity metro = phone.settle();
        assertTrue(metro instanceof MetroDetailActivity);
        assertTrue(phone.texts().containsAll(Arrays.asList("中心广场站", "首末班车时间", "1号线",
                "开往白鹭街", "5:35 / 22:55", "2号线", "开往东港")));
        // The last line, below the screen's end, has a direction whose last train is not known.
        ListView list = (ListView) metro.findViewById(R.id.content_list);
        // getView builds the last row directly from the adapter, whether or not the list has laid
        // it out.
        View last = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("开往柳湾街", text(last, R.id.target));
        assertEquals("6:00 / 未获取", text(last, R.id.time));
    }

    @Test
    public void phoneIsDialledAfterConfirmingAndDetailOpensTheShopPage() throws Exception {
        RouteMapActivity a = open(9);
        assertEquals("021-55500109", text(a, R.id.message));
        a.findViewById(R.id.message).performClick();
        // Tapping the number only opens a confirmation dialog, so no dial intent exists until its
        // positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(nextStarted());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021-55500109", dial.getDataString());

        a.findViewById(R.id.detail_btn).performClick();
        assertEquals("http://m.shop-guide.example/shop/9", webUrl(nextStarted()));

        // A shop without a phone says so, and a tap dials nothing.
        RouteMapActivity toilet = Robolectric.buildActivity(RouteMapActivity.class,
                route(shop(16), Phone.LAT + data.offsetLat, Phone.LNG + data.offsetLng)).setup().get();
        assertEquals("暂无电话", text(toilet, R.id.message));
        toilet.findViewById(R.id.message).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void emptyRouteAnswerAndMissingStartFail() throws Exception {
        // Standing at the shop: the server finds no path.
        DPObject bank = shop(9);
        // The start is set to the shop's own coordinates, so there is no distance to route.
        phone.front().startActivity(route(bank, bank.getDouble("Lat"), bank.getDouble("Lng")));
        RouteMapActivity a = (RouteMapActivity) phone.settle();
        assertEquals("请求失败，请检查网络", ShadowToast.getTextOfLatestToast());
        // Only the loading row remains, so the failed reply leaves the step list and the map as
        // they were before any route arrived.
        assertEquals(Collections.singletonList("加载中"), steps(a));
        assertTrue(a.getMap().getPolylines().isEmpty());

        // A start of 0, 0 is treated as having no start: the screen finishes at once and shows the
        // toast.
        phone.front().startActivity(route(bank, 0, 0));
        Activity noStart = phone.settle();
        assertTrue(noStart.isFinishing());
        assertTrue(ShadowToast.showedToast("无法确定起点位置，不能导航。"));
    }

    /** Picks the menu's item, then the report type's. */
    private static void report(RouteMapActivity a, int type) {
        // The menu is found by its "menu" tag. Its item 0 opens the list of report types, and
        // clickOnItem then picks the given type.
        a.getWindow().getDecorView().findViewWithTag("menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("报错类型", shadowOf(types).getTitle().toString());
        shadowOf(types).clickOnItem(type);
    }

    @Test
    public void reportSendsEachFlagWithoutASignedInUser() throws Exception {
        RouteMapActivity a = open(5);
        report(a, 0);
        // Type 0 asks for confirmation. Once the positive button is pressed and the post
        // completes, a dialog shows the checkin tip.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(a.getString(R.string.tip_feedback_checkin),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Wrong position: the point picked on the map comes back as the activity's result.
        report(a, 1);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent pick = nextStarted();
        assertEquals("dpam://customlocationforreporterrormapbar", pick.getDataString());
        assertEquals(31.2298, pick.getDoubleExtra("lastlat", 0), 1e-9);
        // The picker's answer, delivered through receiveResult to the route screen's result
        // handling as if the picker had returned.
        Intent picked = new Intent().putExtra("lat", 31.2301).putExtra("lng", 121.4755).putExtra("addressStr", "云杉路1号");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        report(a, 1);
        // A second wrong-position report, this time ended with the negative button. The post list
        // shows it is still sent, with both coordinates at 0.0.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        idle();

        report(a, 2);
        // Type 2 starts the shop editor at once, with the shop record as an extra, and posts
        // nothing.
        Intent edit = nextStarted();
        assertEquals("dpam://addshop", edit.getDataString());
        assertEquals(5, ((DPObject) edit.getParcelableExtra("shop")).getInt("ID"));

        report(a, 3);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();

        List<Map<String, String>> posts = phone.server.posted("addshopfeedback.yp");
        // Four posts in order: type 0, the two wrong-position reports, and type 3. Type 2 adds
        // none.
        assertEquals(4, posts.size());
        // Each row holds flag, lat and lng. Report types 0, 1 and 3 post flags 1, 2 and 5, and
        // only the picked position carries real coordinates.
        String[][] want = { { "1", "0.0", "0.0" }, { "2", "31.2301", "121.4755" }, { "2", "0.0", "0.0" }, { "5", "0.0", "0.0" } };
        for (int i = 0; i < want.length; i++) {
            Map<String, String> post = posts.get(i);
            assertEquals(want[i][0], post.get("flag"));
            assertEquals("5", post.get("shopid"));
            assertEquals(want[i][1], post.get("lat"));
            assertEquals(want[i][2], post.get("lng"));
            // With no user signed in, the device's IMEI is sent as the email and no token is
            // posted. Every post reuses the first post's callid.
            assertEquals(com.dianping.app.Environment.imei(), post.get("email"));
            assertFalse(post.containsKey("token"));
            assertEquals(posts.get(0).get("callid"), post.get("callid"));
        }
    }

    @Test
    public void otherMapsOffersTheInstalledMapAppsAndRemembersTheChoice() throws Exception {
        RouteMapActivity a = open(5);
        a.getWindow().getDecorView().findViewWithTag("menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With no map app installed, item 1 only shows a toast.
        assertEquals(a.getString(R.string.tip_no_mapAPP), ShadowToast.getTextOfLatestToast());

        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Navigate");
        // Registers one activity that handles VIEW geo: intents, so the chooser has exactly one
        // entry.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(maps, geo);

        a.getWindow().getDecorView().findViewWithTag("menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, choice.getListView().getAdapter().getCount());
        ((CheckBox) choice.findViewById(R.id.remember_map_choice)).setChecked(true);
        shadowOf(choice).clickOnItem(0);
        Intent nav = nextStarted();
        assertEquals(maps, nav.getComponent());
        // The geo URI starts with the shop's coordinates and is followed by a query.
        assertTrue(nav.getDataString(), nav.getDataString().startsWith("geo:31.2298,121.476?q="));

        // Remembered: the next time the app opens at once.
        a.getWindow().getDecorView().findViewWithTag("menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With a stored choice, item 1 starts the app directly with no chooser dialog.
        assertEquals(maps, nextStarted().getComponent());
    }
}
