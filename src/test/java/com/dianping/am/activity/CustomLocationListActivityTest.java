/*
 * Walks the manual location choice through Robolectric on a Phone. The home's address opens the
 * list screen, where the test types in the search box, taps rows or picks a point on the map, then
 * checks what the home does with the result. The framework does not route results here. deliver
 * calls the home's content fragment with request code 101, and deliverPick calls the list screen
 * with request code 1; each first asserts that the sending screen is finishing. CommonData's
 * manual flag is static and outlives a test, so setUp and tearDown reset it. moveDevice simulates
 * a GPS fix and settles the phone, which lets the relocation tests see the home react to a new
 * position.
 */
package com.dianping.am.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dianping.am.Phone;
import com.dianping.am.R;
import com.dianping.am.base.CommonData;
import com.dianping.am.map.CustomLocationMapbarActivity;
import com.dianping.archive.DPObject;
import com.dianping.error.report.CustomLocationBasicActivity;
import com.dianping.error.report.CustomLocationForReportErrorMapbarActivity;
import com.dianping.widget.LocalBar;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Choosing the location by hand from the home's location bar: the list screen (history, my
 * location, place search), the map pick, the home taking the result; relocating after it; and
 * the "can't locate" path.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLocationListActivityTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Reset before the Phone is built, so no earlier test's manual choice carries into this
        // launch.
        CommonData.mManualLocateFlag = false;
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
        CommonData.mManualLocateFlag = false;
    }

    /** Taps the home's address, the way a user opens the manual choice; returns the list screen. */
    private Activity openList(Activity home) throws Exception {
        // Tapping the address text opens the list; settle returns the activity now in front.
        home.findViewById(R.id.positionText).performClick();
        Activity list = phone.settle();
        assertEquals(CustomLocationListActivity.class, list.getClass());
        return list;
    }

    /** Hands the list screen's result to the home, as the request 101 the home made. */
    private void deliver(Activity home, Activity list) throws Exception {
        assertTrue(list.isFinishing());
        // The result goes to the fragment in R.id.content, which made request 101, not to the
        // activity.
        Fragment fragment = ((MainActivity) home).getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.onActivityResult(101, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Settling lets whatever the home starts for the new location, such as the category
        // reload, finish before the asserts.
        phone.settle();
    }

    /** Hands the map pick's result to the list screen that started it. */
    private void deliverPick(CustomLocationListActivity list, Activity map) {
        assertTrue(map.isFinishing());
        list.onActivityResult(1, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    private static List<String> rows(Activity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.list)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are compared by each item's String.valueOf, e.g. "北湖公园  北湖路1号".
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    private static void clickRow(Activity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.list);
        // Passes null for the row view and the position as the id.
        view.performItemClick(null, position, position);
    }

    private static List<String> categoryNames(Activity home) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.home_category_list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Category items are DPObjects, compared by their "Name" field.
            names.add(((DPObject) adapter.getItem(i)).getString("Name"));
        }
        return names;
    }

    private static LocalBar localBar(Activity home) {
        return (LocalBar) home.findViewById(R.id.localbar);
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        // Idling runs what the button posted, such as the start of relocating.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placeFoundByKeywordBecomesTheHomesLocation() throws Exception {
        Activity home = phone.launch();
        // The foot massage category is absent at the launch point, so its appearance later proves
        // the reload for the chosen place.
        assertFalse(categoryNames(home).contains("足疗按摩"));
        Activity list = openList(home);
        ((EditText) list.findViewById(R.id.search_edit)).setText("北湖");
        phone.settle();
        // the places search first, then the address search
        assertEquals("[北湖公园  北湖路1号, 北湖路1号  北湖公园]", rows(list).toString());
        clickRow(list, 0);
        // The result is set at the row click, with the address and the coordinates of that row.
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("北湖公园", result.getStringExtra("address"));
        assertEquals(31.296, result.getDoubleExtra("lat", 0), 1e-9);
        deliver(home, list);

        assertEquals("北湖公园", localBar(home).getAddress());
        // Taking a list result switches the home to manual mode and moves the shared coordinates.
        assertTrue(CommonData.mManualLocateFlag);
        assertEquals(121.525, CommonData.mLng, 1e-9);
        // the categories reloaded for that point: the foot massage shop of 北湖路 is near it
        assertTrue(categoryNames(home).toString(), categoryNames(home).contains("足疗按摩"));
    }

    @Test
    public void pointPickedOnTheMapBecomesTheHomesLocationAndStaysInTheHistory() throws Exception {
        Activity home = phone.launch();
        Activity list = openList(home);
        list.findViewById(R.id.edit_location_btn).performClick();
        CustomLocationMapbarActivity map = (CustomLocationMapbarActivity) phone.settle();
        map.getMap().clickMap(new LatLng(31.2191, 121.4871));
        // before rgc.bin answers there is no address to hand on: the map stays
        map.findViewById(R.id.btn_submit).performClick();
        // Submitting before reverse geocoding has answered leaves the map open; settling then lets
        // rgc.bin answer with an address.
        assertFalse(map.isFinishing());
        phone.settle();
        assertTrue(phone.texts().toString(), phone.texts().contains("柳湾街300号 周边 15米"));
        map.findViewById(R.id.btn_submit).performClick();
        assertEquals(31.2191, shadowOf(map).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        deliverPick((CustomLocationListActivity) list, map);
        // The list passes the picked point on with the address from the map's reverse geocoding.
        assertEquals("柳湾街300号", shadowOf(list).getResultIntent().getStringExtra("address"));
        deliver(home, list);
        assertEquals("柳湾街300号", localBar(home).getAddress());
        assertEquals(31.2191, CommonData.mLat, 1e-9);

        // the next visit offers the pick from the history, and a history row returns it
        list = openList(home);
        // The history holds the earlier pick followed by a clear-history row, so row 0 is the
        // pick.
        assertEquals("[柳湾街300号, 清空历史数据]", rows(list).toString());
        clickRow(list, 0);
        assertEquals(121.4871, shadowOf(list).getResultIntent().getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void myLocationRowReturnsTheFixAndCancelKeepsTheHome() throws Exception {
        Activity home = phone.launch();
        Activity list = openList(home);
        assertTrue(phone.texts().contains("中心广场附近"));
        // Back ends the list without a choice; delivering that result must leave the home in
        // automatic mode.
        list.onBackPressed();
        deliver(home, list);
        assertFalse(CommonData.mManualLocateFlag);

        list = openList(home);
        // The my-location row returns the current fix described by its nearby place.
        list.findViewById(R.id.location_layout).performClick();
        assertEquals("中心广场附近", shadowOf(list).getResultIntent().getStringExtra("address"));
    }

    @Test
    public void relocatingAfterAManualChoiceAsksFirst() throws Exception {
        Activity home = phone.launch();
        Activity list = openList(home);
        ((EditText) list.findViewById(R.id.search_edit)).setText("北湖");
        phone.settle();
        clickRow(list, 0);
        deliver(home, list);
        assertTrue(categoryNames(home).contains("足疗按摩"));

        home.findViewById(R.id.positionRefresh).performClick();
        // After a manual choice, refresh asks first. Negative keeps manual mode; positive clears
        // it and starts locating.
        assertEquals("确定重新定位？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(CommonData.mManualLocateFlag);

        home.findViewById(R.id.positionRefresh).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LocalBar.State.LOCATING, localBar(home).getState());
        assertFalse(CommonData.mManualLocateFlag);

        // the device's new fix, at the launch's point, replaces the manual place
        moveDevice(Phone.LAT, Phone.LNG);
        assertEquals("中心广场附近", localBar(home).getAddress());
        assertFalse(categoryNames(home).toString(), categoryNames(home).contains("足疗按摩"));
    }

    @Test
    public void relocatingInAutomaticModeTakesTheNewFix() throws Exception {
        Activity home = phone.launch();
        // In automatic mode refresh starts locating at once, with no dialog.
        home.findViewById(R.id.positionRefresh).performClick();
        moveDevice(31.296, 121.525);
        assertEquals("北湖公园附近", localBar(home).getAddress());
    }

    /** Gives the device a fix at that point. */
    private void moveDevice(double lat, double lng) throws Exception {
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to listeners registered with this LocationManager; settle
        // lets the home handle it.
        shadowOf(lm).simulateLocation(fix);
        phone.settle();
    }

    @Test
    public void whenLocatingFailsTheHomeOffersTheManualChoice() throws Exception {
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off before launch, the first locate fails.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity home = phone.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否手工定位？", shadowOf(dialog).getMessage().toString());
        assertEquals(LocalBar.State.LOCATE_FAILED, localBar(home).getState());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity list = phone.settle();
        assertEquals(CustomLocationListActivity.class, list.getClass());
        // With no fix, the my-location row shows that locating is not possible.
        assertTrue(phone.texts().toString(), phone.texts().contains("暂时无法定位"));
        // with no position the address search alone answers
        ((EditText) list.findViewById(R.id.search_edit)).setText("桂枝");
        phone.settle();
        // A single row in "address  name" form shows that only the address search answered.
        assertEquals("[桂枝路100号  桂枝大厦]", rows(list).toString());
    }

    @Test
    public void reportErrorMapOpensAtTheShopAndPicksNothingWhenSelectIsOff() throws Exception {
        phone.launch();
        // The shop's map is opened by its URI, with the shop's last coordinates, its name, and
        // selection turned off.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dpam://customlocationforreporterrormapbar"));
        intent.putExtra("lastlat", 31.2455);
        intent.putExtra("lastlng", 121.4905);
        intent.putExtra("enableSelect", false);
        intent.putExtra("name", "白鹭店");
        // setup takes the activity through create, start and resume with this intent.
        CustomLocationBasicActivity map = Robolectric.buildActivity(CustomLocationForReportErrorMapbarActivity.class, intent).setup().get();
        assertEquals(31.2455, map.getMap().getCameraPosition().target.latitude, 1e-9);
        map.getMap().clickMap(new LatLng(31.219, 121.487));
        // With selection off, a map click neither moves the camera from the shop nor shows the
        // submit button.
        assertEquals(31.2455, map.getMap().getCameraPosition().target.latitude, 1e-9);
        assertFalse(map.findViewById(R.id.btn_submit).isShown());
    }
}
