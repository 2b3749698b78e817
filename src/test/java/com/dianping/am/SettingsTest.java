/*
 * Checks the settings screen reached from the home's right title button, along with its rows,
 * feedback sending and app sharing. setUp launches the app, taps that button and settles, so every
 * test starts with the settings activity in front. tapRow finds a list row by its exact text and
 * clicks it; sendFeedback fills the feedback form and submits it. The assertions read the server's
 * recorded posts and Robolectric's records of dialogs, toasts, the clipboard and started
 * activities.
 */
package com.dianping.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dianping.am.activity.FeedbackActivity;
import com.dianping.am.activity.SettingActivity;
import com.dianping.share.ShareToActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the home's settings icon: the settings screen, its rows, feedback and sharing the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new Phone per test, made and launched in setUp, stopped in tearDown.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The launch must settle first so the home is in front. The second settle follows the
        // activity that the title button starts.
        phone.launch();
        phone.front().findViewById(R.id.right_title_button).performClick();
        phone.settle();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Taps the row of the list (settings rows, share channels) that shows the text. */
    private static void tapRow(Activity activity, int listId, String text) {
        // Searches only the children the list has laid out, and passes the child index as both
        // position and id. This matches the adapter only while the list shows its first row at the
        // top.
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (SettingsTest.contains(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A depth-first search for a TextView whose whole text equals the given text, with no
     * trimming.
     */
    private static boolean contains(android.view.View row, String text) {
        if (row instanceof TextView) {
            return text.equals(((TextView) row).getText().toString());
        }
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) row;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (contains(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens feedback, fills it and taps the title bar's 确定. */
    private FeedbackActivity sendFeedback(String content) throws Exception {
        tapRow(phone.front(), R.id.setting_list_view, "意见反馈");
        // settle() follows the start that the row triggers, so the front activity it returns is
        // the feedback screen.
        FeedbackActivity feedback = (FeedbackActivity) phone.settle();
        ((TextView) feedback.findViewById(R.id.fill_feedback)).setText(content);
        ((TextView) feedback.findViewById(R.id.email)).setText("me@mail.example");
        // The title bar's confirm button is found by its tag, and the settle afterwards lets the
        // request reach the server and its answer come back.
        feedback.getTitleBar().getView().findViewWithTag("checked").performClick();
        phone.settle();
        return feedback;
    }

    @Test
    public void settingsShowNameVersionAndRows() {
        // The settle in setUp must have followed the title button into SettingActivity.
        assertEquals(SettingActivity.class, phone.front().getClass());
        List<String> texts = phone.texts();
        // Passing the collected texts as the message shows the whole screen when an assertion
        // fails.
        assertTrue(texts.toString(), texts.contains("Version 1.0.0"));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
                phone.app.getString(R.string.app_name), "意见反馈", "分享给好友", "添加商户")));
        // the stand-in's version is the app's own: no update on offer
        assertFalse(phone.front().findViewById(R.id.update_app_button).isEnabled());
    }

    @Test
    public void addShopRowOpensAddShopAtTheSettingsPosition() {
        tapRow(phone.front(), R.id.setting_list_view, "添加商户");
        Intent started = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("dpam://addshop", started.getDataString());
        // Only the presence of lat and lng is checked here, not their values.
        assertTrue(started.hasExtra("lat") && started.hasExtra("lng"));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        // Content of only spaces is treated as empty. The form shows a dialog, posts nothing and
        // stays open.
        FeedbackActivity feedback = sendFeedback("  ");
        assertEquals("请输入您的意见，谢谢！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(phone.server.posted("addfeedback.yp").isEmpty());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void feedbackIsPostedWithLocationAndTheSuccessDialogCloses() throws Exception {
        FeedbackActivity feedback = sendFeedback("第一行\n第二行");
        List<Map<String, String>> posted = phone.server.posted("addfeedback.yp");
        assertEquals(1, posted.size());
        // The line break in the content reaches the server unchanged.
        assertEquals("第一行\n第二行", posted.get(0).get("content"));
        assertEquals("me@mail.example", posted.get(0).get("email"));
        assertTrue(posted.get(0).containsKey("lat") && posted.get(0).containsKey("lng"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的意见已经提交，我们的工作人员会尽快处理，谢谢！", shadowOf(done).getTitle());
        // The positive button's handling is posted to the main looper, so the looper must idle
        // before the activity reads as finishing.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackOver500CharactersWarnsAndIsStillSent() throws Exception {
        // Builds 501 characters, one over the 500 limit the warning names.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 501; i++) {
            text.append('字');
        }
        sendFeedback(text.toString());
        assertEquals(1, phone.server.posted("addfeedback.yp").size());
        boolean warned = false;
        // Searches every shown dialog, because after the post a later dialog can become the
        // latest. The warning only has to still be showing.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            warned |= d.isShowing() && d instanceof AlertDialog
                    && "您的意见超过了500个字".equals(shadowOf((AlertDialog) d).getMessage().toString());
        }
        assertTrue(warned);
    }

    @Test
    public void shareToFriendsCopiesTheAppLinkToTheClipboard() throws Exception {
        tapRow(phone.front(), R.id.setting_list_view, "分享给好友");
        // The chooser's rows are checked through Phone.texts(), which reads the front activity's
        // visible text.
        Activity chooser = phone.settle();
        assertEquals(ShareToActivity.class, chooser.getClass());
        assertTrue(phone.texts().containsAll(java.util.Arrays.asList("新浪微博", "QQ好友", "复制")));
        tapRow(chooser, R.id.gv_share, "复制");
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("着急取钱找不到ATM？"));
        assertTrue(copied, copied.endsWith(" http://m.app.example/download/synthesislink?redirect=3273"));
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        // Copying closes the chooser and shows a toast.
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void withoutTheWeiboAppSharingSaysSoAndStartsNothing() throws Exception {
        tapRow(phone.front(), R.id.setting_list_view, "分享给好友");
        Activity chooser = phone.settle();
        // Clears the earlier starts, so the null check below concerns only the two taps.
        shadowOf(phone.app).clearNextStartedActivities();
        tapRow(chooser, R.id.gv_share, "新浪微博");
        // Without the Weibo app installed, the Weibo tap only shows a toast.
        assertEquals("您尚未安装微博", ShadowToast.getTextOfLatestToast());
        tapRow(chooser, R.id.gv_share, "QQ好友");
        // The QQ tap starts nothing either.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }
}
