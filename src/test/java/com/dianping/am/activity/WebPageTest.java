package com.dianping.am.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dianping.am.Phone;
import com.dianping.am.R;
import com.dianping.app.NovaActivity;
import com.dianping.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web screen (dpam://web): the shop and parking pages of the server stand-in, a page that
 * fails, the placeholder rules and the link rules. WebView does not render here, so each test
 * reads what the screen asked its WebView to load and plays the WebView's part with the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * URLs handed to the screen start with PAGES, while the URL it loads starts with
     * phone.server.baseUrl(), as the shop test asserts.
     */
    private static final String PAGES = Phone.PAGES;
    /**
     * The match is lazy and find() is called once, so only the first title element is used.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");
    /**
     * Only finds double-quoted href values; single-quoted or unquoted links are not found.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]*)\"");

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** From the home screen, opens a dpam://web intent as the route screen does. */
    private NovaBusinessWebActivity open(String dpamWeb) throws Exception {
        // Launches a new home screen on every call, so a test that opens twice has two home
        // screens.
        Activity home = phone.launch();
        home.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dpamWeb)));
        // The cast fails if the intent opened some other screen.
        return (NovaBusinessWebActivity) phone.settle();
    }

    private static ShadowWebView webView(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview));
    }

    /**
     * Does with the URL the screen last loaded what a WebView does: fetches it and tells the
     * screen's clients; returns the page, or null when it could not be fetched. The title comes
     * last, because Robolectric's getTitle() gives the URL where a phone's gives the page's title.
     */
    private static String play(Activity web) throws Exception {
        WebView view = (WebView) web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        // Null when the screen has loaded nothing; new URL(null) then throws before any client is
        // told of a failure.
        String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(view, url, null);
        shadow.getWebChromeClient().onProgressChanged(view, 10);
        String html = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A status of 400 or more reads the error stream, so a server error page still comes
            // back as html. Only an IOException, such as from a stopped server, counts as a failed
            // load.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The error is reported before onPageFinished, which still runs below, the same order
            // a WebView uses.
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        // Runs posted UI work between start and finish so the screen's progress and timing
        // handlers run before the page is marked finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        client.onPageFinished(view, url);
        // A title is sent only when a page was fetched and holds a title element.
        Matcher title = html == null ? null : TITLE.matcher(html);
        if (title != null && title.find()) {
            shadow.getWebChromeClient().onReceivedTitle(view, title.group(1));
        }
        return html;
    }

    private static String title(Activity web) {
        return ((TextView) web.findViewById(android.R.id.title)).getText().toString();
    }

    private static List<String> links(String html) {
        List<String> out = new ArrayList<String>();
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            // Undoes only &amp;; no other entity in a link is decoded.
            out.add(m.group(1).replace("&amp;", "&"));
        }
        return out;
    }

    private static String log(String tag) {
        StringBuilder sb = new StringBuilder();
        // Joins every message logged under the tag, one per line, so the tests can match a record
        // anywhere in the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void shopPageLoadsFromTheServerWithItsUtmAndTitle() throws Exception {
        // The _utm parameter reaches the server as utm, and the page's own title replaces the
        // title parameter.
        NovaBusinessWebActivity web = open("dpam://web?url=" + PAGES + "shop/18&_utm=route&title=商户");
        String url = phone.server.baseUrl() + "shop/18?utm=route";
        assertEquals(url, webView(web).getLastLoadedUrl());

        String html = play(web);
        assertTrue(html, html.contains("地址：青梧路58号"));
        assertEquals("青梧小馆", title(web));
        assertEquals(View.GONE, web.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.mask).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.webview).getVisibility());
        // (?s) lets .* cross line breaks, and Pattern.quote keeps the URL's dots and question mark
        // literal.
        assertTrue(log("statistics"), log("statistics").matches("(?s).*record wurl=" + Pattern.quote(url) + " elapse=\\d+\n.*"));
        // A successful load logs status 200 in the monitor record.
        assertTrue(log("monitor"), log("monitor").contains("pv 0 all.h5 0 0 200 0 0 "));
    }

    @Test
    public void parkingPageShowsPriceAndDistanceFromThePointItWasGiven() throws Exception {
        // The inner URL is encoded so that its own & stays inside the url parameter instead of
        // splitting the dpam query.
        String park = URLEncoder.encode(PAGES + "park/5?latitude=" + Phone.LAT + "&longitude=" + Phone.LNG + "&from=zbkc", "utf-8");
        NovaBusinessWebActivity web = open("dpam://web?url=" + park + "&openexternal=false&titlestatic=true&title=停车");
        assertEquals(phone.server.baseUrl() + "park/5?latitude=31.2304&longitude=121.4737&from=zbkc",
                webView(web).getLastLoadedUrl());

        String html = play(web);
        assertTrue(html, html.contains("收费：10 元/小时"));
        assertTrue(html, html.matches("(?s).*距您约\\d+米.*"));
        // The title shown comes from the page even though titlestatic=true was passed.
        assertEquals("中心广场地下停车场停车信息", title(web));
    }

    @Test
    public void failingPageShowsTheErrorMaskAndRetryLoadsAgain() throws Exception {
        NovaBusinessWebActivity web = open("dpam://web?url=" + PAGES + "shop/18");
        // The server is stopped after open(), so the URL is already chosen but the fetch inside
        // play() fails.
        phone.server.stop();

        assertNull(play(web));
        View mask = web.findViewById(R.id.mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals("服务暂时不可用，请稍候再试", ((TextView) mask.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.progress).getVisibility());
        // The failure's error code takes the status slot in the monitor record.
        assertTrue(log("monitor"), log("monitor").contains("pv 0 all.h5 0 0 " + WebViewClient.ERROR_CONNECT + " "));
        // A failed load writes no wurl statistics record.
        assertFalse(log("statistics"), log("statistics").contains("wurl="));

        mask.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, mask.getVisibility());
        // Retry hides the mask and reloads the WebView exactly once.
        assertEquals(1, webView(web).getReloadInvocations());
    }

    @Test
    public void starPlaceholdersAreFilledWithWhatIsKnown() throws Exception {
        NovaBusinessWebActivity web = open("dpam://web?url=" + URLEncoder.encode(PAGES
                + "shop/18?agent=*&version=!&cityid=*&latitude=*&longitude=!&token=*&uuid=*&stack=*", "utf-8"));
        String loaded = webView(web).getLastLoadedUrl();
        // The filled values must match this pattern: token stays empty, the coordinates have five
        // decimals and uuid is hex with dashes.
        assertTrue(loaded, loaded.matches(Pattern.quote(phone.server.baseUrl()) + "shop/18\\?agent=android&version=1\\.0\\.0"
                + "&cityid=1&latitude=31\\.\\d{5}&longitude=121\\.\\d{5}&token=&uuid=[-0-9a-f]+&stack="));

        // a release build fills none into another site's page
        Log.LEVEL = Integer.MAX_VALUE;
        // Log.LEVEL is static and shared, so the finally block restores it for the tests that
        // follow.
        try {
            String other = "http://elsewhere.example/page?uuid=*&token=*";
            // With the log level raised, a page on another host loads with its placeholders left
            // as they are.
            assertEquals(other, webView(open("dpam://web?url=" + URLEncoder.encode(other, "utf-8"))).getLastLoadedUrl());
        } finally {
            Log.LEVEL = android.util.Log.VERBOSE;
        }
    }

    @Test
    public void bangLocationWaitsForTheFixAndBangTokenAsksForSignIn() throws Exception {
        // Opened while the home screen locates again: the page waits for the new position.
        Activity home = phone.launch();
        ((NovaActivity) home).locationService().refresh();
        home.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://web?url="
                + URLEncoder.encode(PAGES + "park/5?latitude=!&longitude=!", "utf-8"))));
        // A location refresh was in progress, so the screen created a ProgressDialog; it has been
        // dismissed by the time settle() returns.
        NovaBusinessWebActivity web = (NovaBusinessWebActivity) phone.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Both ! placeholders end up filled with the new position.
        assertTrue(webView(web).getLastLoadedUrl(), webView(web).getLastLoadedUrl().matches(
                Pattern.quote(phone.server.baseUrl()) + "park/5\\?latitude=31\\.\\d{5}&longitude=121\\.\\d{5}"));

        // Nobody is signed in: sign-in is asked for, cancelled, and the screen closes unloaded.
        NovaBusinessWebActivity signIn = open("dpam://web?url=" + URLEncoder.encode(PAGES + "shop/18?token=!", "utf-8"));
        // No one is signed in, so the sign-in is cancelled and the page never loads.
        assertNull(webView(signIn).getLastLoadedUrl());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void linksStayInTheScreenOrGoToAnotherAppByTheRules() throws Exception {
        // The last tel: link on the page is kept and tested below as one of the external links.
        NovaBusinessWebActivity web = open("dpam://web?url=" + PAGES + "shop/5");
        WebView view = (WebView) web.findViewById(R.id.webview);
        WebViewClient client = webView(web).getWebViewClient();
        String tel = null;
        for (String link : links(play(web))) {
            tel = link.startsWith("tel:") ? link : tel;
        }
        assertEquals("tel:021-55500101", tel);

        // a page link loads in the screen, through the debug rewrite
        assertTrue(client.shouldOverrideUrlLoading(view, PAGES + "park/5"));
        // A page link loads inside the screen, and the loaded URL is rewritten to the server's
        // base URL.
        assertEquals(phone.server.baseUrl() + "park/5", webView(web).getLastLoadedUrl());
        assertNull(shadowOf(phone.app).getNextStartedActivity());

        // other schemes, tag=external and the map, video and market sites go to another app
        for (String external : new String[] { tel, PAGES + "shop/6?tag=external", "http://maps.google.com/?q=1",
                "http://market.android.com/details?id=x" }) {
            // Each external link is consumed (the method returns true) and opened with an
            // ACTION_VIEW intent for its exact URL.
            assertTrue(client.shouldOverrideUrlLoading(view, external));
            Intent started = shadowOf(phone.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(external, started.getDataString());
        }
        // None of the external links changed what the WebView loaded.
        assertEquals(phone.server.baseUrl() + "park/5", webView(web).getLastLoadedUrl());

        // js://_ links go nowhere
        assertTrue(client.shouldOverrideUrlLoading(view, "js://_?method=share"));
        // Such links are consumed and start nothing.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void signInLinksGoToTheirServiceWhichHasNoAccountHere() throws Exception {
        NovaBusinessWebActivity web = open("dpam://web?url=" + PAGES + "shop/18");
        WebView view = (WebView) web.findViewById(R.id.webview);
        WebViewClient client = webView(web).getWebViewClient();
        // The URL before any sign-in link is tapped, used to show that none of the links reloads
        // the page.
        String loaded = webView(web).getLastLoadedUrl();
        List<String> signIn = new ArrayList<String>();
        for (String link : links(play(web))) {
            if (link.startsWith("dianping://")) {
                signIn.add(link);
            }
        }
        // The page has exactly three sign-in scheme links.
        assertEquals(3, signIn.size());
        for (String link : signIn) {
            assertTrue(client.shouldOverrideUrlLoading(view, link));
            // handed to the service, not to another app; with no account the page is not reloaded
            assertNull(link, shadowOf(phone.app).getNextStartedActivity());
            assertEquals(loaded, webView(web).getLastLoadedUrl());
        }
        // Every sign-in attempt ended without an account.
        assertNull(web.getAccount());

        // Weibo's broadcast mode tells the page's listeners that sign-in failed.
        client.shouldOverrideUrlLoading(view, "dianping://sinassologin?app_key=standin&type=2&weboauthurl=" + PAGES);
        // The broadcast mode (type=2) reports failure as a broadcast, which is the last one the
        // app sent.
        List<Intent> broadcasts = shadowOf(phone.app).getBroadcastIntents();
        assertEquals("com.dianping.share.ACTION_SSO_FAIL", broadcasts.get(broadcasts.size() - 1).getAction());
        // A failed sign-in leaves the screen open.
        assertFalse(web.isFinishing());
    }
}
