/*
 * Checks the all-categories screen both when opened from the home list's last row and when started
 * for a result as a category picker. Helpers find a parent row by its label, flatten its grid's
 * table rows into one list of cells, and read the sub-category layout's bottom margin to tell an
 * open grid from a shut one. Each test gets a new Phone, stopped after it, and goes from launch to
 * the screen and on to the shop search or the returned result.
 */
package com.dianping.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.dianping.am.activity.SearchShopActivity;
import com.dianping.am.activity.ShowAllCategoriesActivity;
import com.dianping.archive.DPObject;
import com.dianping.widget.CustomGridView;
import com.dianping.widget.TableView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * All categories (dpam://show_all_categories from the home's last row) and the category picker
 * (dpam://addcategory), from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AllCategoriesTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** From the home, taps the "查看全部分类" row and follows the app. */
    private Activity openFromHome() throws Exception {
        // The home's category list ends with the entry that opens all categories, so its last
        // adapter position is used; the id check fails early if that row is something else.
        ListView list = (ListView) phone.launch().findViewById(R.id.home_category_list);
        int last = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(last, null, list);
        assertEquals(R.id.all_categories, row.getId());
        list.performItemClick(row, last, list.getAdapter().getItemId(last));
        return phone.settle();
    }

    /** From the home, starts the picker as the add-shop form does (request 37). */
    private Activity openPicker() throws Exception {
        Activity home = phone.launch();
        // The request carries the action type and the position from Phone, and is started from the
        // home so that the home is the activity receiving the result.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://addcategory"));
        intent.putExtra("actionType", "addcategory");
        intent.putExtra("lat", Phone.LAT);
        intent.putExtra("lng", Phone.LNG);
        home.startActivityForResult(intent, 37);
        return phone.settle();
    }

    /**
     * Scans the table's rows for the one whose parent label matches; an unknown name fails the
     * test with that name instead of a null.
     */
    private static View row(Activity front, String parentName) {
        TableView table = (TableView) front.findViewById(R.id.all_categories_list_view);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (parentName.equals(((TextView) row.findViewById(R.id.parent_category)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + parentName);
    }

    /**
     * Flattens the grid in row-major order: with three cells per table row, index 2 is the last
     * cell of the first row and index 3 the first of the second.
     */
    private static List<TextView> cells(View row) {
        CustomGridView grid = (CustomGridView) row.findViewById(R.id.category_grid);
        List<TextView> cells = new ArrayList<TextView>();
        for (int r = 0; r < grid.getChildCount(); r++) {
            TableRow tableRow = (TableRow) grid.getChildAt(r);
            for (int c = 0; c < tableRow.getChildCount(); c++)
                cells.add((TextView) tableRow.getChildAt(c));
        }
        return cells;
    }

    private static List<String> names(List<TextView> cells) {
        List<String> names = new ArrayList<String>();
        for (TextView cell : cells)
            names.add(cell.getText().toString());
        return names;
    }

    /**
     * A bottom margin of 0 on the sub-category layout is read as the grid being open, a negative
     * one as shut.
     */
    private static int gridMargin(View row) {
        return ((LinearLayout.LayoutParams) row.findViewById(R.id.sub_category_layout).getLayoutParams()).bottomMargin;
    }

    /** Taps a parent row and lets its animation run. */
    private void tapRow(View row) throws Exception {
        row.performClick();
        // Settling after the click lets the row's open or close animation finish before any margin
        // is read.
        phone.settle();
    }

    @Test
    public void theServersCategoriesMakeOneRowPerParentWithItsOwnEntryFirst() throws Exception {
        Activity front = openFromHome();
        assertEquals(ShowAllCategoriesActivity.class, front.getClass());
        TableView table = (TableView) front.findViewById(R.id.all_categories_list_view);
        // The server's data gives two parents, which the checks below find by label rather than by
        // position.
        assertEquals(2, table.getChildCount());

        View traffic = row(front, "交通设施");
        assertEquals("地铁站、停车场", ((TextView) traffic.findViewById(R.id.child_category)).getText().toString());
        assertEquals("[全部交通设施, 地铁站, 停车场]", names(cells(traffic)).toString());

        // at most four names under the row; the grid holds all, three to a table row
        View food = row(front, "美食");
        assertEquals("本帮菜、小吃快餐、咖啡厅、火锅", ((TextView) food.findViewById(R.id.child_category)).getText().toString());
        assertEquals("[全部美食, 本帮菜, 小吃快餐, 咖啡厅, 火锅, 烧烤]", names(cells(food)).toString());
        assertEquals(2, ((CustomGridView) food.findViewById(R.id.category_grid)).getChildCount());
        // Before any tap the food row's grid starts shut.
        assertTrue(gridMargin(food) < 0);
    }

    @Test
    public void aSubCategoryOpensTheShopSearchForIt() throws Exception {
        Activity front = openFromHome();
        View traffic = row(front, "交通设施");
        View food = row(front, "美食");

        tapRow(traffic);
        assertEquals(0, gridMargin(traffic));
        // opening another parent shuts the first
        tapRow(food);
        assertEquals(0, gridMargin(food));
        assertTrue(gridMargin(traffic) < 0);

        // Cell 2 is the third entry; the search it opens must carry that sub-category's id and
        // name and the home's position.
        cells(food).get(2).performClick();
        Intent search = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("dpam://shop_search", search.getDataString());
        assertEquals("102", search.getStringExtra("categoryId"));
        assertEquals("小吃快餐", search.getStringExtra("categoryName"));
        // the position the home sent on
        assertEquals(front.getIntent().getDoubleExtra("lat", 0), search.getDoubleExtra("lat", 1), 1e-9);

        // a group's own entry lists the shops of its sub-categories: the nine stations and car parks
        tapRow(traffic);
        cells(traffic).get(0).performClick();
        // The list keeps its loaded shops in the private field mShopsTotal, read here by
        // reflection.
        SearchShopActivity list = (SearchShopActivity) phone.settle();
        assertEquals("80", list.getCategoryId());
        assertEquals(9, ((List<?>) ReflectionHelpers.getField(list, "mShopsTotal")).size());
    }

    @Test
    public void thePickerReturnsTheChosenCategory() throws Exception {
        Activity front = openPicker();
        assertEquals(ShowAllCategoriesActivity.class, front.getClass());
        View traffic = row(front, "交通设施");
        tapRow(traffic);
        // Cell 1 is the first sub-category after the group's own entry; the result handed back
        // must name and number it.
        cells(traffic).get(1).performClick();

        assertTrue(front.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(front).getResultCode());
        DPObject result = (DPObject) shadowOf(front).getResultIntent().getParcelableExtra("result");
        assertEquals("地铁站", result.getString("Name"));
        assertEquals(640, result.getInt("ID"));
    }

    @Test
    public void withoutTheServerItToastsAndCloses() throws Exception {
        // Stopping the server before the start makes the categories request fail, which the screen
        // must answer with the toast and by finishing.
        phone.server.stop();
        Activity front = openFromHome();
        assertEquals(ShowAllCategoriesActivity.class, front.getClass());
        assertTrue(front.isFinishing());
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
    }
}
