package com.dianping.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.dianping.am.activity.ShowAllCategoriesActivity;
import com.dianping.archive.DPObject;
import com.dianping.error.report.CustomLocationForAddShopMapbarActivity;
import com.dianping.ui.activity.ShopAddActivity;
import com.dianping.widget.CustomGridView;
import com.dianping.widget.DPBasicItem;
import com.dianping.widget.TableView;
import com.dianping.widget.wheel.widget.WheelView;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CityData;
import standin.ServerStandIn;

/**
 * Adding a shop and correcting one (dpam://addshop, with a `shop` for a correction), from the
 * app's start: the form, the category picker, the map position, the open-time dialog, the checks,
 * the submit and its answer, and leaving with unsaved input.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopAddTest {

    /**
     * A new Phone per test; tearDown stops its server.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** From the home, opens the form as the settings row or the shop list does; shop for a correction. */
    private ShopAddActivity open(DPObject shop) throws Exception {
        // The form is started from the home activity, and settle() follows that start, so the
        // activity it returns is the form.
        Activity home = phone.launch();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://addshop"));
        // Without a shop the form adds a new one; with a shop it becomes a correction of it.
        if (shop != null) {
            intent.putExtra("shop", shop);
        }
        home.startActivity(intent);
        return (ShopAddActivity) phone.settle();
    }

    /** A shop of the server stand-in's data, as the shop list hands it on. */
    private static DPObject dataShop(int id) throws Exception {
        // Reads the shop from the same data file the server serves, so the form's prefill and the
        // server's records agree. Throws AssertionError if no shop has that id.
        for (CityData.Shop s : CityData.load(ServerStandIn.dataFile()).shops) {
            if (s.id == id) {
                // Only these fields are carried, under the keys the form reads from the shop
                // object.
                return new DPObject("Shop").edit().putInt("ID", s.id).putString("Name", s.name)
                        .putString("BranchName", s.branchName).putString("Address", s.address)
                        .putInt("CategoryID", s.categoryId).putString("CategoryName", s.categoryName)
                        .putDouble("Lat", s.lat).putDouble("Lng", s.lng).putString("PhoneNo", s.phoneNo)
                        .putString("BusinessHour", s.businessHour).generate();
            }
        }
        throw new AssertionError("no shop " + id);
    }

    private static TextView input(Activity form, int item) {
        // Each form item is a compound view, and its editable text is the itemInput child.
        return (TextView) form.findViewById(item).findViewById(R.id.itemInput);
    }

    private static String subtitle(Activity form, int item) {
        // The channel item shows the chosen category in its subtitle.
        return ((TextView) ((DPBasicItem) form.findViewById(item)).getItemSubtitle()).getText().toString();
    }

    private static String title(Activity form, int item) {
        return ((TextView) form.findViewById(item).findViewById(R.id.itemTitle)).getText().toString();
    }

    /** The category as the picker returns it (request 37). */
    private static void pickCategory(ShopAddActivity form, int id, String name) {
        // Tapping the channel item records a start for result. The recorded intent is answered at
        // once with a Category object, so the picker screen is never built.
        form.findViewById(R.id.channel_item).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("result",
                new DPObject("Category").edit().putInt("ID", id).putString("Name", name).generate());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, result);
    }

    /** Runs the looper and the network until the form shows a dialog with a message. */
    private static AlertDialog answer() throws Exception {
        // Polls up to 100 rounds of 100 ms of looper time and 20 ms of sleep. ProgressDialog
        // extends AlertDialog, so it is excluded to make the polling wait past any progress dialog
        // for one with a message.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void submit(ShopAddActivity form) {
        // The title bar's submit button, found by its tag.
        form.getTitleBar().getView().findViewWithTag("submit").performClick();
    }

    /** Drags the wheel by rows (positive: up, to later items), as a finger would. */
    private static void drag(WheelView wheel, int rows) {
        // The dialog's wheel is measured and laid out here so that getHeight is non-zero. The row
        // height assumes five rows fill the wheel.
        wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
        float row = wheel.getHeight() / 5f;
        // The finger goes down three rows from the top and moves up by the given number of rows.
        // For example, rows = 2 moves it up two row heights, which advances the wheel two items.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 3 * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 3 * row - rows * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 3 * row - rows * row, 0));
    }

    /** Opens the open-time dialog; toggles the given days (0 = 周一) on its second tab. */
    private static Dialog openTime(ShopAddActivity form, int... days) {
        // The second tab shows the day list and hides the hour wheels. Each day is toggled by
        // clicking it with a freshly built row view.
        form.findViewById(R.id.open_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tab2).performClick();
        ListView list = (ListView) dialog.findViewById(R.id.day_picker);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.hour_picker).getVisibility());
        for (int day : days) {
            list.performItemClick(list.getAdapter().getView(day, null, list), day, 0);
        }
        // Switching back to the first tab leaves the hour wheels showing for the caller.
        dialog.findViewById(R.id.tab1).performClick();
        return dialog;
    }

    private static String chosenTime(ShopAddActivity form, Dialog dialog) {
        // OK closes the dialog and writes the chosen time into the open-time item's title.
        dialog.findViewById(R.id.time_picker_ok).performClick();
        assertFalse(dialog.isShowing());
        return title(form, R.id.open_time);
    }

    @Test
    public void addsAShopWithItsCategoryPositionAndOpenTime() throws Exception {
        ShopAddActivity form = open(null);
        assertEquals("添加商户", form.getTitle().toString());
        // The add button stays disabled until a position has been set on the map.
        assertFalse(form.findViewById(R.id.btn_add).isEnabled());
        input(form, R.id.shopName_item).setText("青梧面包房");

        // the category from the picker
        form.findViewById(R.id.channel_item).performClick();
        // peek leaves the start in the queue, so the settle below builds the real category picker.
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity picker = phone.settle();
        assertEquals(ShowAllCategoriesActivity.class, picker.getClass());
        // The second entry of the category table, then the third cell of its grid's first row,
        // gives 小吃快餐, whose id 102 appears in the post.
        View food = ((TableView) picker.findViewById(R.id.all_categories_list_view)).getChildAt(1);
        food.performClick();
        phone.settle();
        ((TableRow) ((CustomGridView) food.findViewById(R.id.category_grid)).getChildAt(0)).getChildAt(2).performClick();
        // the picker's answer to the form's request, which the phone's start gave a component
        shadowOf(form).receiveResult(asked.setComponent(null), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("小吃快餐", subtitle(form, R.id.channel_item));

        // a tap on the map opens the position picker, whose answer fills the empty address
        form.getMap().clickMap(new LatLng(31.23, 121.47));
        // A map tap starts the position picker through the application rather than for result.
        Intent map = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("dpam://customlocationforaddshopmapbar", map.getDataString());
        // with no point marked yet (-1, -1) the picker opens at my position
        LatLng opened = Robolectric.buildActivity(CustomLocationForAddShopMapbarActivity.class, new Intent(map)).setup().get()
                .getMap().getCameraPosition().target;
        // The picker is built from a copy of the intent, so its camera target can be read without
        // disturbing the form.
        assertEquals(Phone.LAT, opened.latitude, 0.01);
        shadowOf(form).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("lat", 31.2333)
                .putExtra("lng", 121.4741).putExtra("addressStr", "青梧路61号"));
        // The returned address fills the empty address field, and the marked position enables the
        // add button.
        assertEquals("青梧路61号", input(form, R.id.address_item).getText().toString());
        assertTrue(form.findViewById(R.id.btn_add).isEnabled());

        // working days, 9:00 (a drag of two hours from 7:00) to 18:30
        Dialog time = openTime(form, 5, 6);
        WheelView beginHour = (WheelView) time.findViewById(R.id.begin_hour);
        // The begin hour starts at 7 in the day-list test, so a drag of two rows gives 9.
        drag(beginHour, 2);
        ((WheelView) time.findViewById(R.id.end_hour)).setCurrentItem(18);
        ((WheelView) time.findViewById(R.id.end_minute)).setCurrentItem(6);
        assertEquals("营业时间：工作日 9:00-18:30", chosenTime(form, time));

        form.findViewById(R.id.btn_add).performClick();
        AlertDialog done = answer();
        assertEquals("「青梧面包房」添加成功，经工作人员审核通过后，该商户即可被大家搜索！", message(done));
        Map<String, String> posted = phone.server.posted("addshopv2.yp").get(0);
        assertEquals("102", posted.get("categoryid"));
        assertEquals("青梧路61号", posted.get("address"));
        assertEquals("1", posted.get("marked"));
        // Coordinates are posted with five decimals: 31.2333 is sent as 31.23330.
        assertEquals("31.23330", posted.get("lat"));
        assertEquals("121.47410", posted.get("lng"));
        assertEquals("工作日 9:00-18:30", posted.get("businesshours"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success dialog finishes the form once the looper runs its click handling.
        assertTrue(form.isFinishing());
    }

    @Test
    public void aSecondShopFirstSubmittedWithAnEmptyName() throws Exception {
        ShopAddActivity form = open(null);
        pickCategory(form, 103, "咖啡厅");
        input(form, R.id.address_item).setText("锦鲤路40号");
        input(form, R.id.phone_item).setText("021-55500199");
        submit(form);
        // An empty name is caught before any request, with a toast and no post.
        assertEquals("请填写商户名", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.server.posted("addshopv2.yp").isEmpty());

        // Leading and trailing spaces are trimmed before posting.
        input(form, R.id.shopName_item).setText("  锦鲤咖啡  ");
        submit(form);
        assertEquals("「锦鲤咖啡」添加成功，经工作人员审核通过后，该商户即可被大家搜索！", message(answer()));
        Map<String, String> posted = phone.server.posted("addshopv2.yp").get(0);
        assertEquals("锦鲤咖啡", posted.get("shopname"));
        assertEquals("021-55500199", posted.get("phone"));
        // no marked point: the device's position
        assertEquals("0", posted.get("marked"));
        // With the open-time dialog never confirmed, no business hours are posted.
        assertNull(posted.get("businesshours"));
    }

    @Test
    public void correctsAShopOfTheList() throws Exception {
        ShopAddActivity form = open(dataShop(19));
        // A shop extra turns the form into a correction, which changes the title and the button's
        // text.
        assertEquals("商户报错", form.getTitle().toString());
        assertEquals("报错", ((TextView) form.findViewById(R.id.btn_add)).getText().toString());
        assertEquals("桂花楼", input(form, R.id.shopName_item).getText().toString());
        assertEquals("桂枝路20号", input(form, R.id.address_item).getText().toString());
        assertEquals("021-55500119", input(form, R.id.phone_item).getText().toString());
        assertEquals("美食", subtitle(form, R.id.channel_item));
        assertEquals("营业时间：11:00-22:00", title(form, R.id.open_time));
        // The map camera starts at the shop's own point.
        assertEquals(new LatLng(31.237, 121.479), form.getMap().getCameraPosition().target);

        // the position picker starts at the shop's point
        form.getMap().clickMap(new LatLng(31.23, 121.47));
        Intent map = shadowOf(phone.app).getNextStartedActivity();
        // The position picker gets the shop's point as lastlat and lastlng.
        assertEquals(31.237, map.getDoubleExtra("lastlat", 0), 1e-9);
        assertEquals(121.479, map.getDoubleExtra("lastlng", 0), 1e-9);
        // another address under the new point replaces the filled one only when confirmed
        shadowOf(form).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("lat", 31.2372)
                .putExtra("lng", 121.4794).putExtra("addressStr", "桂枝路22号"));
        // Because the address is already filled, the new one waits for the replace dialog's
        // positive button.
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.tip_replace_address), shadowOf(replace).getTitle().toString());
        replace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("桂枝路22号", input(form, R.id.address_item).getText().toString());

        input(form, R.id.phone_item).setText("021-55500190");
        form.findViewById(R.id.btn_add).performClick();
        // A correction posts to addshopfeedback.yp, never to addshopv2.yp.
        assertEquals("感谢您对「桂花楼」的报错，我们会尽快核实处理！", message(answer()));
        assertTrue(phone.server.posted("addshopv2.yp").isEmpty());
        List<Map<String, String>> reports = phone.server.posted("addshopfeedback.yp");
        assertEquals("021-55500190", reports.get(0).get("phone"));
        assertEquals("-10", reports.get(0).get("categoryid"));
        assertEquals("桂枝路22号", reports.get(0).get("address"));
        assertEquals("31.23720", reports.get(0).get("lat"));
        // The existing business hours are sent back unchanged, without the 营业时间 prefix.
        assertEquals("11:00-22:00", reports.get(0).get("businesshours"));
    }

    @Test
    public void theFormChecksItsFieldsBeforeSending() throws Exception {
        ShopAddActivity form = open(null);
        TextView name = input(form, R.id.shopName_item);
        TextView address = input(form, R.id.address_item);
        TextView tel = input(form, R.id.phone_item);
        // new char[51] holds 51 zero chars; the replace turns them into 51 copies, one over the 50
        // limit.
        String fiftyOne = new String(new char[51]).replace('\0', '店');

        name.setText(fiftyOne);
        submit(form);
        assertEquals("商户名不得超过50个字符", ShadowToast.getTextOfLatestToast());
        // A name that is too long is rejected and cleared from the field.
        assertEquals("", name.getText().toString());

        // Dropping one character gives exactly 50, which passes, so the next check is the missing
        // category.
        name.setText(fiftyOne.substring(1));
        submit(form);
        assertEquals("请选择频道分类", ShadowToast.getTextOfLatestToast());

        pickCategory(form, 104, "火锅");
        // An address of only spaces counts as empty.
        address.setText("   ");
        submit(form);
        assertEquals("请填写地址", ShadowToast.getTextOfLatestToast());

        address.setText(new String(new char[201]).replace('\0', '路'));
        submit(form);
        assertEquals("地址不得超过200个字符", ShadowToast.getTextOfLatestToast());
        // 201 characters is one over the address limit, and the field is cleared.
        assertEquals("", address.getText().toString());

        address.setText("云杉路9号");
        // This phone number has 23 characters, over the 20 limit. The field is cleared and an
        // error is set on it instead of a toast.
        tel.setText("021-5550010000000000000");
        submit(form);
        assertEquals("", tel.getText().toString());
        assertEquals("20字符以内", tel.getError().toString());
        // Every refusal happened before a request, so nothing was posted.
        assertTrue(phone.server.posted("addshopv2.yp").isEmpty());
    }

    @Test
    public void theDayListGivesEveryDayWorkingDaysWeekendOrTheDays() throws Exception {
        ShopAddActivity form = open(null);
        // untouched: every day, 7:00 to 23:00
        assertEquals("营业时间：每天 7:00-23:00", chosenTime(form, openTime(form)));
        assertEquals("营业时间：工作日 7:00-23:00", chosenTime(form, openTime(form, 5, 6)));
        // the list keeps its state: weekdays off, weekend on
        assertEquals("营业时间：周末 7:00-23:00", chosenTime(form, openTime(form, 0, 1, 2, 3, 4, 5, 6)));
        // From the weekend, toggling 0, 1 and 6 leaves 0, 1 and 5 on: 周一, 周二, 周六.
        assertEquals("营业时间：周一,周二,周六 7:00-23:00", chosenTime(form, openTime(form, 0, 1, 6)));
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        // a shop the server knows already
        ShopAddActivity form = open(null);
        input(form, R.id.shopName_item).setText("豆香咖啡");
        pickCategory(form, 103, "咖啡厅");
        input(form, R.id.address_item).setText("青梧路30号");
        submit(form);
        // The server's refusal shows the existing shop's name and address, and the form stays
        // open.
        assertEquals("该商户已存在：豆香咖啡（青梧路30号）", message(answer()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void backWithUnsavedInputAsksFirst() throws Exception {
        ShopAddActivity form = open(null);
        input(form, R.id.address_item).setText("柳湾街3号");
        // Back with a non-empty field asks before leaving. The negative button keeps the form
        // open.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("尚未提交，确定放弃吗？", message(ask));
        assertFalse(form.isFinishing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(form.isFinishing());

        // with nothing worth keeping the title bar's back leaves at once
        input(form, R.id.address_item).setText("");
        // With the field emptied, the title bar's back finishes the form without asking.
        form.getTitleBar().getLeftButton().performClick();
        assertTrue(form.isFinishing());
    }
}
