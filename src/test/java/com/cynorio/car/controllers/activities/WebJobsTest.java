/*
 * Drives the app's web screens in Robolectric against the local backend reached through Host. Home
 * tiles open WebActivity either with a page URL or with HTML taken from the backend's webset, and
 * banners open WebPage. The JS interface registered as "eltanixPlugin" is called directly, and its
 * answers are read back as javascript: URLs loaded into the WebView. Push clicks are played by
 * handing messages to the PushAgent click handler. Host.next() yields started intents one at a
 * time and forgets each, so started() and the banner loop consume the queue and a later step never
 * sees an intent an earlier one drained.
 */
package com.cynorio.car.controllers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import cc.eltanix.bridge.PluginBridge;

import com.cynorio.car.R;
import com.cynorio.car.controllers.activities.Car.Order;
import com.cynorio.car.controllers.activities.maintain.Pay;
import com.cynorio.car.controllers.fragments.MinePageFragment;
import com.umeng.message.PushAgent;
import com.umeng.message.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import host.Host;
import host.Idle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/** Web pages, the JS bridge, push notifications, share popups and the screens reached by class name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebJobsTest {

    /**
     * The Robolectric application for the running test; every intent here is built against it so
     * its component resolves to the app's own activities.
     */
    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeTilesOpenTheSettingsPages() throws Exception {
        // Home is opened with "rs" set to true, while the garage tests open it with false.
        Home home = Host.open(Home.class, new Intent(app(), Home.class).putExtra("rs", true));
        home.findViewById(R.id.ll_wei).performClick();
        // started() skips any other screen Home started on the way, so only the first WebActivity
        // after this click is followed.
        WebActivity peccancy = (WebActivity) Host.follow(started(WebActivity.class));
        ShadowWebView web = shadowOf(peccancy.webView);
        // The URL is loaded after the screen opens, so wait for it rather than read it at once.
        Idle.until(() -> web.getLastLoadedUrl() != null);
        assertEquals(page("page/peccancy"), web.getLastLoadedUrl());
        assertTrue(Host.texts(peccancy).contains("违章查询"));
        Host.screenshot(peccancy, "web-peccancy");
        // A link in the page opens in place.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(peccancy.webView, page("page/activity")));
        // The client returned true and loaded the link itself, so the last loaded URL moves to the
        // new page inside this WebView.
        assertEquals(page("page/activity"), web.getLastLoadedUrl());
        // A link to another site opens in the browser, not here with the bridge.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(peccancy.webView, "https://example.com/news"));
        // The last URL is still the previous page, which shows the outside link was never loaded
        // here; its intent is the next one started.
        assertEquals(page("page/activity"), web.getLastLoadedUrl());
        Intent browser = Host.next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        // Each pair is the webset key whose HTML the tile shows, then a title the screen must
        // show; tiles[i] belongs to ids[i] by position, so both arrays keep the same order.
        String[][] tiles = {{"join_content", "加盟"}, {"recruit_content", "招聘"}};
        int[] ids = {R.id.ll_join, R.id.ll_recruit};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            WebActivity screen = (WebActivity) Host.follow(started(WebActivity.class));
            ShadowWebView content = shadowOf(screen.webView);
            // These tiles load HTML with a base URL instead of a URL, hence the wait on
            // getLastLoadDataWithBaseURL and the null URL check after.
            Idle.until(() -> content.getLastLoadDataWithBaseURL() != null);
            assertEquals(Host.backend().data.getJSONObject("webset").getString(tiles[i][0]),
                    content.getLastLoadDataWithBaseURL().data);
            assertNull(content.getLastLoadedUrl());
            assertTrue(Host.texts(screen).contains(tiles[i][1]));
        }
    }

    @Test
    public void aBannerWithAPageOpensItTitledActivityThenByThePage() throws Exception {
        Home home = Host.open(Home.class, new Intent(app(), Home.class).putExtra("rs", true));
        // The banner ViewPager is the first child of the adv container.
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.adv)).getChildAt(0);
        // Waits for more than one page so the loop reaches the banners after the first.
        Idle.until(() -> pager.getChildCount() > 1);
        // Of the home banners only the second has a page: a tap on each opens it once.
        Intent opened = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            // Drains every intent the tap started; only WebPage intents count, and a second one
            // fails the assertNull.
            for (Intent next; (next = Host.next()) != null; ) {
                if (next.getComponent().getClassName().equals(WebPage.class.getName())) {
                    assertNull("two banners opened a page", opened);
                    opened = next;
                }
            }
        }
        // If no banner opened a page, opened is still null and this line throws.
        assertEquals(page("page/activity"), opened.getStringExtra("url"));
        // Fetches the page from the backend itself, so the URL must serve real HTML with this
        // title.
        HttpURLConnection served = (HttpURLConnection) new URL(opened.getStringExtra("url")).openConnection();
        assertTrue(new String(served.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("<title>夏季养车节</title>"));

        WebPage screen = (WebPage) Host.follow(opened);
        WebView webView = screen.findViewById(R.id.webview);
        assertEquals(page("page/activity"), shadowOf(webView).getLastLoadedUrl());
        // Until the page reports it has finished, the title bar shows "活动".
        assertTrue(Host.texts(screen).contains("活动"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("eltanixPlugin"));
        // The page has loaded (Robolectric's WebView loads nothing): the WebView tells its client.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page("page/activity"));
        // After onPageFinished the title bar shows the WebView's title and the "活动" placeholder is
        // gone.
        assertTrue(Host.texts(screen).contains(webView.getTitle()));
        assertFalse(Host.texts(screen).contains("活动"));
        Host.screenshot(screen, "web-banner");
    }

    @Test
    public void thePagesBridgeReachesThePluginsAndAnswersThroughTheCallback() throws Exception {
        // Type 2 is the screen the screenshot below names web-join.
        WebActivity screen = Host.open(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("type", 2));
        ShadowWebView web = shadowOf(screen.webView);
        // The interface is added after the screen opens, so wait for it before casting.
        Idle.until(() -> web.getJavascriptInterface("eltanixPlugin") != null);
        PluginBridge bridge = (PluginBridge) web.getJavascriptInterface("eltanixPlugin");

        // exec takes plugin, method, a JSON array of arguments and a callback id; the answer comes
        // back as a javascript: URL that ends with that id.
        bridge.exec("ToastPlugin", "show", "[\"欢迎加盟\"]", "t1");
        Idle.until(() -> web.getLastLoadedUrl() != null);
        assertEquals("欢迎加盟", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript: window.eltanix.callback('success', 0, {\"result\":true}, \"t1\")",
                web.getLastLoadedUrl());

        // The location fix is read from these properties here; they are cleared in finally so the
        // next test, which expects a failed fix, finds none.
        System.setProperty("location.latitude", "30.6571");
        System.setProperty("location.longitude", "104.0817");
        try {
            bridge.exec("LocationPlugin", "point", "[]", "l1");
            // The last URL is still the t1 callback, so wait for the one tagged l1.
            Idle.until(() -> web.getLastLoadedUrl().contains("\"l1\""));
            assertTrue(web.getLastLoadedUrl().startsWith("javascript: window.eltanix.callback('success', 0, {"));
            assertTrue(web.getLastLoadedUrl().contains("\"latitude\":30.6571"));
        } finally {
            System.clearProperty("location.latitude");
            System.clearProperty("location.longitude");
        }
        Host.screenshot(screen, "web-join");
    }

    @Test
    public void theBridgeReportsAFailedFixAndAnUnknownPlugin() throws Exception {
        WebActivity screen = Host.open(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("type", 3));
        ShadowWebView web = shadowOf(screen.webView);
        Idle.until(() -> web.getJavascriptInterface("eltanixPlugin") != null);
        PluginBridge bridge = (PluginBridge) web.getJavascriptInterface("eltanixPlugin");

        // No location properties are set in this test, so the point call can only answer with
        // failure.
        bridge.exec("LocationPlugin", "point", "[]", "l2");
        Idle.until(() -> web.getLastLoadedUrl() != null);
        assertTrue(web.getLastLoadedUrl().startsWith("javascript: window.eltanix.callback('failure', 0, {"));
        // The callback id is always the last argument, so the tail shows which call answered.
        assertTrue(web.getLastLoadedUrl().endsWith(", \"l2\")"));

        bridge.exec("NoSuchPlugin", "show", "[]", "u1");
        Idle.until(() -> web.getLastLoadedUrl().endsWith(", \"u1\")"));
        assertTrue(web.getLastLoadedUrl().startsWith("javascript: window.eltanix.callback('failure', 0, {"));
        // An unknown plugin gets a failure callback and the screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPushNamingAScreenOpensItWithTheMessagesExtras() throws Exception {
        Host.logIn();
        // push() pairs its extras as name then value, so Pay gets fee 338.00 and id 1 from the
        // message.
        Pay pay = (Pay) Host.follow(push(Pay.class, "fee", "338.00", "id", "1"));
        assertTrue(Host.texts(pay).toString(), Host.texts(pay).toString().contains("338"));
        Host.screenshot(pay, "push-pay");
        // Leaving a Pay opened from a push starts Order, flagged "push", instead of only closing.
        click(pay, "返回");
        assertTrue(started(Order.class).getBooleanExtra("push", false));

        Intent intent = push(Order.class);
        assertTrue(intent.getBooleanExtra("push", false));
        Order order = (Order) Host.follow(intent);
        click(order, "返回");
        Intent home = started(Home.class);
        // Order's back from a push starts Home at tab 3, where only MinePageFragment must be
        // visible.
        assertEquals(3, home.getIntExtra("tab", 0));
        Home screen = (Home) Host.follow(home);
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            assertEquals(fragment instanceof MinePageFragment, fragment.isVisible());
        }
    }

    @Test
    public void aPushNamingNoScreenOpensNothing() {
        // The message is sent once with z unset and once with z blank; neither may start any
        // screen.
        a_2 message = new a_2();
        PushAgent.getInstance(app()).getNotificationClickHandler().c(app(), message);
        message.z = " ";
        PushAgent.getInstance(app()).getNotificationClickHandler().c(app(), message);
        assertNull(Host.next());
    }

    @Test
    public void aShareTargetReportsTheShareStandInsFailure() throws Exception {
        // One share screen of each kind: WebActivity type 2 and WebPage showing a backend page.
        Activity[] screens = {
                Host.open(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("type", 2)),
                Host.open(WebPage.class, new Intent(app(), WebPage.class).putExtra("url", page("page/activity")))};
        // targets[s] is the share button tried on screens[s].
        int[] targets = {R.id.share_wx_circle, R.id.share_qq};
        for (int s = 0; s < screens.length; s++) {
            screens[s].findViewById(R.id.share).performClick();
            // Lets the popup show before it is read.
            Idle.settle();
            PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
            assertTrue(screens[s].getLocalClassName(), popup.isShowing());
            // Clears earlier toasts so only this share's toast can satisfy the wait.
            ShadowToast.reset();
            // A finger on the target, delivered through the popup's window as the system does.
            View target = popup.getContentView().findViewById(targets[s]), window = popup.getContentView().getRootView();
            int[] at = new int[2];
            target.getLocationInWindow(at);
            // The centre of the target in window coordinates, where the touch lands.
            float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // The share ends in failure under the test and the screen must say so with this toast
            // while staying open.
            Idle.until(() -> "分享失败!".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screens[s].isFinishing());
        }
    }

    @Test
    public void screensReachedByClassName() throws Exception {
        CarKnowledgeActivity knowledge = Host.open(CarKnowledgeActivity.class, null);
        assertTrue(Host.texts(knowledge).contains("车险常识"));
        Host.screenshot(knowledge, "car-knowledge");

        Wait wait = Host.open(Wait.class, null);
        Host.screenshot(wait, "wait");
        click(wait, "拨打客服电话");
        // Without CALL_PHONE the button only opens the dialer with the number; after the grant the
        // same button calls directly.
        Intent dial = Host.next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-555-0100", dial.getDataString());
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(wait, "拨打客服电话");
        assertEquals(Intent.ACTION_CALL, Host.next().getAction());
    }

    /** Taps the view showing this text or described so (the back arrows). */
    private static void click(Activity screen, String text) {
        // Matching content descriptions too reaches back arrows that show no text; views.get(0)
        // throws if nothing matched.
        ArrayList<View> views = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(views, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
    }

    /** Plays the push host: a click on a message naming this screen, with these extras. */
    private Intent push(Class<? extends Activity> screen, String... extras) {
        a_2 message = new a_2();
        message.z = screen.getName();
        message.B = new HashMap<>();
        // Extras are name/value pairs; an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            message.B.put(extras[i], extras[i + 1]);
        }
        // The handler starts the screen, and started() then finds its intent in the queue.
        PushAgent.getInstance(app()).getNotificationClickHandler().c(app(), message);
        return started(screen);
    }

    /** The next screen of this class the app started (others started before it are passed over). */
    private static Intent started(Class<? extends Activity> screen) {
        // Intents of other classes are consumed here and are not seen again.
        for (Intent next; (next = Host.next()) != null; ) {
            if (next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        // Reached when the queue runs dry without a screen of this class.
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    private static String page(String path) {
        // Every page sits on the local backend's port, so these URLs compare equal to those the
        // app loads.
        return "http://127.0.0.1:" + Host.backend().port() + "/" + path;
    }
}
