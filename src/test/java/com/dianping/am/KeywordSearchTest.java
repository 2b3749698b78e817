package com.dianping.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dianping.am.activity.MainActivity;
import com.dianping.am.activity.SearchActivity;
import com.dianping.am.fragment.SearchFragment;
import com.dianping.archive.DPObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Keyword search with suggestions and history: the home's search bar (SearchFragment over
 * MainActivity) and dpam://search_keyword (SearchActivity, which returns the keyword).
 */
@RunWith(RobolectricTestRunner.class)
public class KeywordSearchTest {

    /**
     * A new Phone per test, so every test starts with an empty search history and a running
     * server.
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

    /**
     * Three rounds of 50 ms of looper time plus 20 ms of real sleep, which is 150 ms and 60 ms per
     * call. The sleep gives replies coming from the server's own thread time to arrive before the
     * next round runs what they posted.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The search fragment on top of the activity's content, or null. */
    private static SearchFragment searchFragment(FragmentActivity activity) {
        // After the search fragment is popped, this finds whatever fragment lies beneath it, so
        // the instanceof check is what makes a closed search read as null.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return top instanceof SearchFragment ? (SearchFragment) top : null;
    }

    private static EditText box(FragmentActivity activity) {
        // Throws NullPointerException when no search fragment is showing, so callers must open the
        // search first.
        return (EditText) searchFragment(activity).getView().findViewById(R.id.search_edit);
    }

    private static ListView list(FragmentActivity activity) {
        return (ListView) searchFragment(activity).getView().findViewById(R.id.base_search_content);
    }

    /** The list's rows: each keyword, and "clear" for the history's clear row. */
    private static List<String> rows(FragmentActivity activity) {
        // Walks the adapter in order, so an index here is also the list position that pick()
        // clicks. For example, a history of 影城 then 咖啡厅 reads as [影城, 咖啡厅, clear].
        ListAdapter adapter = list(activity).getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            out.add(item instanceof DPObject ? ((DPObject) item).getString("Keyword") : "clear");
        }
        return out;
    }

    /** Types the text and waits until the list shows the expected rows (or time runs out). */
    private static List<String> typeAndWait(FragmentActivity activity, String text, List<String> expected)
            throws InterruptedException {
        box(activity).setText(text);
        // Stops as soon as the rows match, or after 40 idle() rounds (about 6 s of looper time).
        // It returns the actual rows, so on a timeout the caller's assertEquals shows what did
        // appear.
        for (int i = 0; i < 40 && !rows(activity).equals(expected); i++) {
            idle();
        }
        return rows(activity);
    }

    private static void pick(FragmentActivity activity, String keyword) throws InterruptedException {
        // With a null view, performItemClick calls the list's item-click listener directly with
        // this position and the adapter's id for it.
        int position = rows(activity).indexOf(keyword);
        ListView list = list(activity);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    private static void submit(FragmentActivity activity) throws InterruptedException {
        // Presses the keyboard's search key on the box, which runs the same editor-action handling
        // a user's submit does.
        box(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private MainActivity launchAndOpenSearch() throws Exception {
        // The cast holds only if the launch settles with MainActivity in front.
        MainActivity main = (MainActivity) phone.launch();
        openSearch(main);
        return main;
    }

    private static void openSearch(MainActivity main) throws InterruptedException {
        // The search bar button opens the SearchFragment over the home; idle() lets the fragment
        // transaction and its first list load run.
        main.findViewById(R.id.button_search_bar).performClick();
        idle();
    }

    /** Asserts that dpam://shop_search was started with the keyword and a position. */
    private void assertShopSearchStarted(String keyword) {
        // getNextStartedActivity removes the intent from the queue, so each call checks one start,
        // and it is null if nothing was started. A missing lat or lng extra reads as the default
        // 0, so the non-zero check proves that both were sent.
        Intent next = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Uri.parse("dpam://shop_search"), next.getData());
        assertEquals(keyword, next.getStringExtra("keyword"));
        assertTrue(next.getDoubleExtra("lat", 0) != 0 && next.getDoubleExtra("lng", 0) != 0);
    }

    /** Starts the activity that the manifest gives the started intent, as the system would. */
    private Activity follow(Intent intent) throws Exception {
        // The intent has only a data URI, so the manifest's intent filters decide which activity
        // class answers it.
        String name = phone.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        idle();
        return activity;
    }

    /** The shop list's keyword bar: dpam://search_keyword for result 102, as SearchShopActivity asks. */
    private SearchActivity openKeywordScreen(Activity caller, String keyword) throws Exception {
        // Builds the request the way the shop list does: a position, the current keyword and
        // fromList, sent for result 102.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://search_keyword"));
        intent.putExtra("lat", 31.2286);
        intent.putExtra("lng", 121.4783);
        intent.putExtra("keyword", keyword);
        intent.putExtra("fromList", true);
        caller.startActivityForResult(intent, 102);
        // The start is recorded on the application's shadow, and follow() builds the activity for
        // it, which the cast expects to be a SearchActivity.
        return (SearchActivity) follow(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void homeSearchBarSuggestsAndOpensTheShopSearch() throws Exception {
        // One back stack entry shows the search was added as a back-stack transaction, which is
        // what lets the back key close it later.
        MainActivity main = launchAndOpenSearch();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        List<String> coffee = Arrays.asList("咖啡厅", "豆香咖啡", "云朵咖啡");
        assertEquals(coffee, typeAndWait(main, "咖啡", coffee));
        pick(main, "咖啡厅");
        assertShopSearchStarted("咖啡厅");
        // Picking a suggestion both starts the shop search and closes the search fragment.
        assertNull(searchFragment(main));

        openSearch(main);
        // The picked suggestion is now the only history entry, followed by the clear row.
        assertEquals(Arrays.asList("咖啡厅", "clear"), rows(main));
        // the far cinema lies beyond the position the home sends
        List<String> cinema = Arrays.asList("白鹭影城");
        assertEquals(cinema, typeAndWait(main, "影城", cinema));
        // Submitting sends the typed text 影城, not the single suggestion showing below it.
        submit(main);
        assertShopSearchStarted("影城");

        openSearch(main);
        // Newest first: 影城 was submitted after 咖啡厅 was picked.
        assertEquals(Arrays.asList("影城", "咖啡厅", "clear"), rows(main));
        submit(main);
        // The reopened box is empty, and submitting it starts nothing.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // Back pops the search fragment and leaves the home running.
        assertNull(searchFragment(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void keywordScreenReturnsTheKeywordToTheList() throws Exception {
        Activity caller = phone.launch();
        SearchActivity search = openKeywordScreen(caller, "咖啡");
        // The screen prefills its box with the keyword extra it was opened with.
        assertEquals("咖啡", box(search).getText().toString());
        List<String> coffee = Arrays.asList("咖啡厅", "豆香咖啡", "云朵咖啡");
        assertEquals(coffee, typeAndWait(search, "咖啡", coffee));
        pick(search, "豆香咖啡");
        // Picking here finishes the screen with RESULT_OK instead of starting a shop search. The
        // result carries the picked keyword and echoes the lat and lng the caller sent.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("豆香咖啡", result.getStringExtra("keyword"));
        assertEquals(31.2286, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(121.4783, result.getDoubleExtra("lng", 0), 1e-9);
        assertNull(shadowOf(phone.app).getNextStartedActivity());

        search = openKeywordScreen(caller, "豆香咖啡");
        List<String> bank = Arrays.asList("银行", "榕树银行", "松柏银行");
        assertEquals(bank, typeAndWait(search, "银行", bank));
        // Submitting returns the typed 银行 rather than any suggestion.
        submit(search);
        assertEquals("银行", shadowOf(search).getResultIntent().getStringExtra("keyword"));

        search = openKeywordScreen(caller, "银行");
        // The clear button empties the box, so the list falls back to the history, newest first.
        search.findViewById(R.id.search_clear).performClick();
        idle();
        // Only the picked and submitted keywords were recorded; the prefilled 咖啡 was not.
        assertEquals(Arrays.asList("银行", "豆香咖啡", "clear"), rows(search));
        // An empty submit keeps the screen open, and no result is set, so the code stays
        // RESULT_CANCELED.
        submit(search);
        assertFalse(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void historyKeepsTheNewestFirstOnceAtMostTwentyAndCanBeCleared() throws Exception {
        MainActivity main = (MainActivity) phone.launch();
        List<String> keywords = new ArrayList<String>();
        // Submits k1 to k22 and then k5 again, 23 searches in all. Each submit closes the
        // fragment, so every round reopens it.
        for (int i = 1; i <= 22; i++) {
            keywords.add("k" + i);
        }
        keywords.add("k5");
        for (String keyword : keywords) {
            openSearch(main);
            box(main).setText(keyword);
            submit(main);
        }
        openSearch(main);
        List<String> rows = rows(main);
        // The history is capped at 20 entries plus the clear row. The repeated k5 moves to the
        // front instead of appearing twice: k5, k22 down to k6, then k4 and k3. k2 and k1 are
        // dropped.
        assertEquals(21, rows.size());
        assertEquals(Arrays.asList("k5", "k22", "k21"), rows.subList(0, 3));
        assertEquals(Arrays.asList("k3", "clear"), rows.subList(19, 21));
        assertFalse(rows.contains("k2"));

        // Tapping the clear row empties the list at once, including the clear row itself.
        pick(main, "clear");
        assertEquals(new ArrayList<String>(), rows(main));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        openSearch(main);
        // The cleared history stays empty after the fragment is closed and opened again.
        assertEquals(new ArrayList<String>(), rows(main));
    }

    @Test
    public void failedSuggestionRequestShowsNoRowsAndTheBoxStillSubmits() throws Exception {
        MainActivity main = launchAndOpenSearch();
        box(main).setText("咖啡");
        submit(main);
        assertShopSearchStarted("咖啡");
        // Stopping the server makes every later suggestion request fail.
        phone.server.stop();
        openSearch(main);
        // The history still shows without the server, since it does not come from a request.
        assertEquals(Arrays.asList("咖啡", "clear"), rows(main));
        // A failed suggestion request leaves the list empty rather than keeping the history.
        // Submitting still starts the shop search with the typed text.
        assertEquals(new ArrayList<String>(), typeAndWait(main, "咖啡厅", new ArrayList<String>()));
        submit(main);
        assertShopSearchStarted("咖啡厅");
    }
}
