/*
 * Robolectric tests that drive the mall's own screens (shop home, search, goods page, quantity
 * sheet, cart, checkout, payment, goods orders, points exchange) against the backend that Host
 * serves, and check what each screen shows or opens. Each test opens a screen through Host, waits
 * for its network loads with Idle.until or Idle.settle, and acts through views or public handlers.
 * It then reads the started intent from Host.next() and, where a result must come back, hands it
 * to the caller with shadowOf(...).receiveResult. State is shared through the backend (queried
 * with Host.call), the cart file under external storage, and the member that Host.logIn or
 * PrefStore stores. The static helpers at the end build those states and read them back.
 */
package com.cynorio.car.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;
import cc.eltanix.widget.CustomPopup;

import com.cynorio.car.R;
import com.cynorio.car.adapter.GoodsAdapter;
import com.cynorio.car.adapter.JsonListAdapter;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.activities.Home;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.WebPage;
import com.cynorio.car.controllers.activities.Product.CartAdd;
import com.cynorio.car.controllers.activities.Product.Exchange;
import com.cynorio.car.controllers.activities.Product.ExchangeOver;
import com.cynorio.car.controllers.activities.Product.Mall;
import com.cynorio.car.controllers.activities.Product.Qr;
import com.cynorio.car.controllers.activities.Product.Search;
import com.cynorio.car.controllers.activities.Product.WindUp;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.activities.Profile.Address;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.activities.maintain.Pay;
import com.cynorio.car.controllers.order.OrderFragment;
import com.cynorio.car.controllers.order.OrderListFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.synnapps.carouselview.CarouselView;
import host.Host;
import host.Idle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The mall's jobs (shop, goods, cart, checkout, goods orders, points) through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallJobsTest {

    // 1. Shop home.

    @Test
    public void shopHomeListsGoodsByCategoryAndOpensBannersAndGoods() throws Exception {
        // Opened with no intent; both lists fill from the backend, and waiting for four items in
        // each makes the later taps hit rows that exist.
        YiTuMall mall = Host.open(YiTuMall.class, null);
        RecyclerView goods = mall.findViewById(R.id.rv), categories = mall.findViewById(R.id.category_titles);
        Idle.until(() -> goods.getAdapter().getItemCount() == 4 && categories.getAdapter().getItemCount() == 4);
        assertEquals("全部", item(categories, 0).getString("name"));
        Host.screenshot(mall, "mall-home");

        // The more button opens the category panel before a category row is pressed; it is pressed
        // again below to open the panel for the return to the first category.
        mall.findViewById(R.id.iv_more).performClick();
        Idle.settle();
        // A long press on category 1 comes first, and the tap on category 2 must still filter the
        // list to its single goods afterwards.
        longPress(categories, 1);
        Host.tap(categories, 2);
        // Category 2 narrows the goods list from four items to one, whose name sits under the
        // item's nested "goods" object rather than at its top level.
        Idle.until(() -> goods.getAdapter().getItemCount() == 1);
        assertEquals("静音轮胎 205/55R16", item(goods, 0).getJSONObject("goods").getString("name"));
        assertTrue(Host.texts(mall).contains("轮胎配件"));
        mall.findViewById(R.id.iv_more).performClick();
        Idle.settle();
        Host.tap(categories, 0);
        // Tapping category 0 (the one named 全部, checked above) brings back all four goods, so row
        // 1 below is the second goods of the full list.
        Idle.until(() -> goods.getAdapter().getItemCount() == 4);
        Idle.settle();

        // The row at position 1 must open the Goods screen with id 2, so the id comes from the
        // row's data and not from its position.
        Host.tap(goods, 1);
        Intent opened = Host.next();
        assertEquals(Goods.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("id", 0));

        // Every carousel page is clicked; pages with no link start nothing, so Host.next() is null
        // for them and only WebPage intents add their URL.
        List<String> urls = new ArrayList<>();
        ViewGroup pages = (ViewGroup) ((CarouselView) mall.findViewById(R.id.adv)).getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).performClick();
            Intent web = Host.next();
            if (web != null) {
                assertEquals(WebPage.class.getName(), web.getComponent().getClassName());
                urls.add(web.getStringExtra("url"));
            }
        }
        // The banner URL is expected to point at the local backend's port, so the page link is
        // built against the server the app is talking to.
        assertTrue(urls.toString(), urls.contains("http://127.0.0.1:" + Host.backend().port() + "/page/mall"));
    }

    @Test
    public void aTurnedShopShowsOnlyItsCurrentTab() {
        // Host.backend() is called before the activity is built, so the screen's first requests
        // find the server up.
        Host.backend();
        ActivityController<YiTuMall> screen = Robolectric.buildActivity(YiTuMall.class).setup();
        Idle.settle();
        screen.get().findViewById(R.id.tab_button_gouwuche).performClick();
        Idle.settle();
        // Recreating after switching to the cart tab rebuilds the activity while the fragment
        // manager restores its old fragments, and only one of all those fragments may be visible.
        screen.recreate();
        Idle.settle();
        // The fragments restored with the turned screen are not shown over the new ones.
        List<String> shown = new ArrayList<>();
        // All fragments the manager holds are walked, restored and new alike, and only the visible
        // ones are counted.
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown.add(fragment.getClass().getSimpleName());
            }
        }
        assertEquals(shown.toString(), 1, shown.size());
    }

    @Test
    public void homeTabShowsSixRecommendedGoodsAndItsMallTileOpensTheShop() throws Exception {
        // Home's recommended list must hold exactly six goods, in the order the backend gives.
        Home home = Host.open(Home.class, null);
        RecyclerView goods = home.findViewById(R.id.goods);
        Idle.until(() -> goods.getAdapter().getItemCount() == 6);
        int[] ids = new int[6];
        for (int i = 0; i < 6; i++) {
            ids[i] = ((GoodsAdapter) goods.getAdapter()).items.get(i).getJSONObject("goods").getInt("id");
        }
        // The ids [1, 2, 6, 3, 4, 5] are not sorted, so the check fails if the adapter reorders
        // items or drops one.
        assertEquals("[1, 2, 6, 3, 4, 5]", Arrays.toString(ids));
        home.findViewById(R.id.home_left).performClick();
        assertEquals(YiTuMall.class.getName(), Host.next().getComponent().getClassName());
    }

    // 2. Search goods.

    @Test
    public void searchFindsGoodsByNameShowsTheEmptyViewClearsAndCancels() throws Exception {
        // The keyword goes into the input and the query runs only on the goQuery click, so typing
        // alone starts no search.
        Search search = Host.open(Search.class, null);
        RecyclerView result = search.findViewById(R.id.result);
        EditText input = search.findViewById(R.id.input_block);
        input.setText("机油");
        search.findViewById(R.id.goQuery).performClick();
        // The keyword matches two goods, one of which is 机油滤清器.
        Idle.until(() -> result.getAdapter().getItemCount() == 2);
        assertTrue(Host.texts(search).contains("机油滤清器"));
        Host.screenshot(search, "search");

        // A quote stays inside the name searched for, which no goods has.
        input.setText("机油\"");
        search.findViewById(R.id.goQuery).performClick();
        // The wait is on the spinner stopping, not on a count, because the expected count of zero
        // is also the count before any load.
        Idle.until(() -> !((SwipeRefreshLayout) search.findViewById(R.id.refresher)).isRefreshing());
        assertEquals(0, result.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_result).getVisibility());

        // A keyword with no goods makes no_result visible; the list count then stays 0.
        input.setText("雨刷");
        search.findViewById(R.id.goQuery).performClick();
        Idle.until(() -> search.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, result.getAdapter().getItemCount());

        // The clear button is visible while the input holds text; clicking it empties the input
        // and hides the button.
        assertEquals(View.VISIBLE, search.findViewById(R.id.closeButton).getVisibility());
        search.findViewById(R.id.closeButton).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.closeButton).getVisibility());
        // Cancel finishes the search screen.
        search.findViewById(R.id.cancel).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void pullingToRefreshWithoutAKeywordStopsTheSpinner() {
        Search search = Host.open(Search.class, null);
        SwipeRefreshLayout refresher = search.findViewById(R.id.refresher);
        // A pull turns the spinner on, then tells the listener.
        refresher.setRefreshing(true);
        // The listener is read from the layout's mListener field and called directly, as a real
        // drag would after turning the spinner on; with an empty keyword it must still switch the
        // spinner off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresher, "mListener").onRefresh();
        Idle.settle();
        assertFalse(refresher.isRefreshing());
    }

    // 3. Goods page.

    @Test
    public void goodsPageShowsTheGoodsAndFavouritesAndShares() throws Exception {
        // Logged in first, because favouriting needs a member with a bound phone (checked in the
        // next test).
        Host.logIn();
        Goods goods = openGoods(1);
        List<String> texts = Host.texts(goods);
        assertTrue(texts.toString(), texts.contains("全合成机油4L") && texts.contains("299") && texts.contains("机油"));
        // The reference price shows 368 next to the sale price 299, and the strike-through flag on
        // its Paint marks it as the old price.
        TextView reference = goods.findViewById(R.id.refer_price);
        assertEquals("368", reference.getText().toString());
        assertTrue((reference.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // goods_scores stays hidden for ordinary goods; the points goods test below shows it
        // visible with 300.
        assertEquals(View.GONE, goods.findViewById(R.id.goods_scores).getVisibility());
        // The carousel's first child is its ViewPager, whose adapter counts the goods' two images.
        assertEquals(2, ((ViewPager) ((CarouselView) goods.findViewById(R.id.images)).getChildAt(0)).getAdapter().getCount());
        // Detail and buying notes are loaded into WebViews with loadDataWithBaseURL, so html()
        // reads back the data passed in.
        assertTrue(html(goods.detailFragment.content).contains("全合成机油，长效保护发动机。"));
        assertTrue(html(goods.buyExplainFragment.content).contains("付款后三个工作日内发货"));
        Host.screenshot(goods, "goods");

        // The same button toggles: the first click adds goods 1 to the type=2 favourites, the
        // second removes it, leaving the list as [].
        goods.findViewById(R.id.go_collect).performClick();
        Idle.until(() -> "商品收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.call("GET", "api/favourite/list", "type=2").contains("\"id\":1"));
        goods.findViewById(R.id.go_collect).performClick();
        Idle.until(() -> "取消商品收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", Host.call("GET", "api/favourite/list", "type=2"));

        // The share popup's button ends in the 分享失败! toast, which is the result this test expects
        // here.
        goods.findViewById(R.id.go_share).performClick();
        ReflectionHelpers.<CustomPopup>getField(goods, "sharePopup").popupWindow.getContentView().findViewById(R.id.share_wx).performClick();
        Idle.until(() -> "分享失败!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favouriteNeedsALoginThenABoundPhone() {
        // Host.logIn() is not called, so the first click finds no member, shows the login toast
        // and opens Login.
        Goods goods = openGoods(2);
        goods.findViewById(R.id.go_collect).performClick();
        assertEquals("需要先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(Login.class.getName(), Host.next().getComponent().getClassName());

        // A member stored under "member" with id 0 and no mobile gets past the login check but
        // fails the phone check, which opens Phone.
        new PrefStore(RuntimeEnvironment.getApplication()).putString("member", "{\"id\":0,\"name\":\"微信用户\"}");
        goods.findViewById(R.id.go_collect).performClick();
        assertEquals("需要先绑定手机！", ShadowToast.getTextOfLatestToast());
        assertEquals(Phone.class.getName(), Host.next().getComponent().getClassName());
    }

    // 4. Add to cart and buy now.

    @Test
    public void quantitySheetAddsToTheCartFileAndBuyNowGoesToCheckout() throws Exception {
        // The returned member's id names the cart file folder read by cartFile.
        JSONObject member = Host.logIn();
        Goods goods = openGoods(1);
        Intent sheet = clickFor(goods, R.id.add_to_cart);
        CartAdd add = (CartAdd) Host.follow(sheet);
        // The sheet starts at 1; add, add, cut goes 1 → 2 → 3 → 2, so it shows 2 and confirms 2
        // pieces.
        add.add(null);
        add.add(null);
        add.cut(null);
        assertTrue(Host.texts(add).contains("2"));
        // The sheet's result is handed back to Goods by hand, because the shadow does not deliver
        // activity results on its own.
        add.confirm(null);
        Idle.until(add::isFinishing);
        shadowOf(goods).receiveResult(sheet, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Idle.until(() -> goods.findViewById(R.id.cart_not_empty).getVisibility() == View.VISIBLE);
        assertEquals(2, new JSONObject(cartFile(member)).getJSONObject("cart-1").getInt("number"));
        // A newly opened Home also shows the cart badge, so the count is read from the cart file
        // and not only from the Goods screen.
        Home home = Host.open(Home.class, null);
        Idle.until(() -> home.findViewById(R.id.cart_not_empty).getVisibility() == View.VISIBLE);

        sheet = clickFor(goods, R.id.buy_now);
        add = (CartAdd) Host.follow(sheet);
        ((EditText) add.findViewById(R.id.number_input)).setText("0");
        add.confirm(null);
        Idle.until(add::isFinishing);
        assertEquals(1, shadowOf(add).getResultIntent().getIntExtra("number", 0));
        shadowOf(goods).receiveResult(sheet, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Intent checkout = Host.next();
        assertEquals(WindUp.class.getName(), checkout.getComponent().getClassName());
        // fromCart false and a data object with only cart-1 at 1 piece: buy now ignores the 2
        // pieces already in the cart.
        assertFalse(checkout.getBooleanExtra("fromCart", true));
        JSONObject lines = new JSONObject(checkout.getStringExtra("data"));
        assertEquals(1, lines.length());
        assertEquals(1, lines.getJSONObject("cart-1").getInt("number"));
    }

    @Test
    public void buyNowWithoutAMemberGoesToLogin() {
        Host.backend();
        // The activity is built by hand and not through Host.open, so the controller can pause and
        // resume it later.
        ActivityController<Goods> screen = Robolectric.buildActivity(Goods.class,
                new Intent(RuntimeEnvironment.getApplication(), Goods.class).putExtra("id", 2)).setup();
        Goods goods = screen.get();
        Idle.until(() -> ((TextView) goods.findViewById(R.id.goods_price)).getText().length() > 0);
        assertEquals(Login.class.getName(), buyNow(goods).getComponent().getClassName());

        // Logged in there, then back on the goods: buying now reaches the checkout.
        Host.logIn();
        // Pausing and resuming makes Goods see the member that Host.logIn stored while it was
        // open; buy now then opens WindUp instead of Login.
        screen.pause().resume();
        assertEquals(WindUp.class.getName(), buyNow(goods).getComponent().getClassName());
    }

    /** Buy now, one piece, through the quantity sheet; the screen Goods opens then. */
    private static Intent buyNow(Goods goods) {
        // The sheet is confirmed at its default of one piece; Goods decides where to go only once
        // it receives the sheet's result.
        Intent sheet = clickFor(goods, R.id.buy_now);
        CartAdd add = (CartAdd) Host.follow(sheet);
        add.confirm(null);
        Idle.until(add::isFinishing);
        // Host.next() after the result gives the screen that Goods opens in response: Login
        // without a member, WindUp with one.
        shadowOf(goods).receiveResult(sheet, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        return Host.next();
    }

    @Test
    public void cartAndBuyNowBeforeTheGoodsLoadedOpenNothing() {
        // Goods id 999 never loads, so the price stays empty; both buttons then start nothing and
        // the screen stays open.
        Goods goods = Host.open(Goods.class, new Intent(RuntimeEnvironment.getApplication(), Goods.class).putExtra("id", 999));
        goods.findViewById(R.id.add_to_cart).performClick();
        goods.findViewById(R.id.buy_now).performClick();
        assertNull(Host.next());
        assertFalse(goods.isFinishing());
    }

    // 5. Cart.

    @Test
    public void cartAddsCutsRemovesAndChecksOut() throws Exception {
        // Goods 1 and 2 go into the cart through the goods screen and the quantity sheet, one
        // piece each.
        JSONObject member = Host.logIn();
        addToCart(1);
        addToCart(2);
        // tab 1 opens the shop straight on its cart tab, whose list reuses the rv id.
        YiTuMall mall = Host.open(YiTuMall.class, new Intent(RuntimeEnvironment.getApplication(), YiTuMall.class).putExtra("tab", 1));
        RecyclerView cart = mall.findViewById(R.id.rv);
        Idle.until(() -> cart.getAdapter().getItemCount() == 2);
        Host.screenshot(mall, "cart");
        // Row order is not fixed, so the oil goods' row is found by id; the filter row is the
        // other one of the two.
        int oil = item(cart, 0).getInt("id") == 1 ? 0 : 1, filter = 1 - oil;

        // Adding on the filter row raises it to 2 both in the cart file and in the row's number
        // view.
        Host.row(cart, filter).findViewById(R.id.addOne).performClick();
        Idle.until(() -> cartFile(member).contains("\"number\":2")
                && "2".equals(((TextView) Host.row(cart, filter).findViewById(R.id.number)).getText().toString()));
        // Two cuts take the filter row 2 → 1 → 0; at zero its line leaves the list and its cart-2
        // key leaves the file.
        Host.row(cart, filter).findViewById(R.id.cutOne).performClick();
        Idle.settle();
        Host.row(cart, filter).findViewById(R.id.cutOne).performClick();
        Idle.until(() -> cart.getAdapter().getItemCount() == 1);
        assertFalse(cartFile(member).contains("cart-2"));
        // The one row left is the oil goods, raised to 2 pieces.
        Host.row(cart, 0).findViewById(R.id.addOne).performClick();
        Idle.until(() -> cartFile(member).contains("\"number\":2"));
        // Goods 6 is added through its own screen while the cart tab stays open; the checkout
        // below carries two lines.
        addToCart(6);
        mall.findViewById(R.id.wind_up).performClick();
        // Checking out finishes the shop and opens WindUp with fromCart true; the cart file is not
        // cleared at this point.
        Idle.until(mall::isFinishing);
        Intent checkout = Host.next();
        assertEquals(WindUp.class.getName(), checkout.getComponent().getClassName());
        assertTrue(checkout.getBooleanExtra("fromCart", false));
        assertEquals(2, new JSONObject(checkout.getStringExtra("data")).length());

        // Reopened, the cart shows both lines still there; removing the first leaves one entry in
        // the file.
        mall = Host.open(YiTuMall.class, new Intent(RuntimeEnvironment.getApplication(), YiTuMall.class).putExtra("tab", 1));
        RecyclerView again = mall.findViewById(R.id.rv);
        Idle.until(() -> again.getAdapter().getItemCount() == 2);
        Host.row(again, 0).findViewById(R.id.remove_item).performClick();
        Idle.until(() -> again.getAdapter().getItemCount() == 1);
        assertEquals(1, new JSONObject(cartFile(member)).length());
    }

    @Test
    public void checkingOutWithoutAMemberGoesToLogin() throws Exception {
        // The cart file is written under folder 0 without logging in, and the cart tab lists its
        // one line, so that folder is read when no member is stored.
        File file = new File(Environment.getExternalStorageDirectory(), "YT-CART/0/YT-cart.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"cart-2\":{\"id\":2,\"number\":1,\"detail\":{\"id\":2,\"name\":\"机油滤清器\",\"price\":39}}}"
                .getBytes(StandardCharsets.UTF_8));
        YiTuMall mall = Host.open(YiTuMall.class, new Intent(RuntimeEnvironment.getApplication(), YiTuMall.class).putExtra("tab", 1));
        RecyclerView cart = mall.findViewById(R.id.rv);
        Idle.until(() -> cart.getAdapter().getItemCount() == 1);
        mall.findViewById(R.id.wind_up).performClick();
        // The login intent can arrive after a later load, so Host.next() is polled until non-null
        // and kept in an array the lambda can write.
        Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = Host.next()) != null);
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        assertFalse(mall.isFinishing());
    }

    // 6. Checkout.

    @Test
    public void checkoutOrdersTheCartAtItsPricesClearsTheCartAndOpensPay() throws Exception {
        // The address is added before WindUp opens, so it is the one the screen loads and shows.
        JSONObject member = Host.logIn();
        addAddress(member);
        // Detail prices here are 39 and 1, unlike the server's prices for these goods.
        String lines = "{\"cart-2\":{\"id\":2,\"number\":2,\"detail\":{\"id\":2,\"name\":\"机油滤清器\",\"price\":39,\"image\":\"303\"}},"
                + "\"cart-6\":{\"id\":6,\"number\":1,\"detail\":{\"id\":6,\"name\":\"汽车香薰\",\"price\":1,\"image\":\"307\"}}}";
        File file = new File(Environment.getExternalStorageDirectory(), "YT-CART/" + member.getInt("id") + "/YT-cart.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        WindUp windUp = Host.open(WindUp.class, new Intent(RuntimeEnvironment.getApplication(), WindUp.class)
                .putExtra("member", member.getInt("id")).putExtra("fromCart", true).putExtra("data", lines));
        Idle.until(() -> Host.texts(windUp).contains("四川省成都市锦江区人民路1号"));
        // The screen total is taken from the lines' detail prices: 2 × 39 + 1 × 1 = 79.00.
        assertTrue(Host.texts(windUp).contains("79.00"));
        Host.screenshot(windUp, "checkout");

        windUp.findViewById(R.id.address_block).performClick();
        assertEquals(Address.class.getName(), Host.next().getComponent().getClassName());
        // Self pickup hides the address block; switching back to logistics shows it again and
        // leaves pickup_type 0 in the order.
        windUp.findViewById(R.id.send_by_self).performClick();
        assertEquals(View.GONE, windUp.findViewById(R.id.address_block).getVisibility());
        windUp.findViewById(R.id.send_by_logistics).performClick();
        assertEquals(View.VISIBLE, windUp.findViewById(R.id.address_block).getVisibility());

        // Paying places the order, finishes WindUp and opens Pay with isGoodsOrder true.
        windUp.findViewById(R.id.go_pay).performClick();
        Idle.until(windUp::isFinishing);
        Intent pay = Host.next();
        assertEquals(Pay.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getBooleanExtra("isGoodsOrder", false));
        // The fee is the stand-in's, from the goods' own prices: 2 × 39 + 1 × 69.
        assertEquals(147.0, pay.getDoubleExtra("fee", 0), 0.001);
        // The new order is the first one in status 1; its id must match the one passed to Pay.
        JSONObject order = new JSONArray(Host.call("GET", "api/buy/index", "status=1")).getJSONObject(0);
        assertEquals(pay.getIntExtra("id", 0), order.getInt("id"));
        assertEquals(0, order.getInt("pickup_type"));
        // A cart checkout empties the member's cart file to {}.
        assertEquals("{}", cartFile(member));
    }

    @Test
    public void deliveryWithoutAnAddressShowsTheStandInsMessage() throws Exception {
        JSONObject member = Host.logIn();
        // No address is added for this member, so delivery has none to send and the screen stays
        // open with the 请选择收货地址 toast.
        WindUp windUp = Host.open(WindUp.class, new Intent(RuntimeEnvironment.getApplication(), WindUp.class)
                .putExtra("member", member.getInt("id")).putExtra("fromCart", false)
                .putExtra("data", "{\"cart-2\":{\"id\":2,\"number\":1,\"detail\":{\"id\":2,\"price\":39}}}"));
        windUp.findViewById(R.id.go_pay).performClick();
        Idle.until(() -> "请选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(windUp.isFinishing());
    }

    // 7. Pay a goods order.

    @Test
    public void coinAloneSettlesAGoodsOrderAndItMovesOn() throws Exception {
        Host.logIn();
        // The member gets coin 40 before ordering goods 2, whose server price is 39.
        Host.call("POST", "api/member/exchange", "coin=40");
        JSONObject order = order("pickup_type=1", "{\"2\":1}");
        // position "-1" and goBack false are passed as the order list would not pass them, so
        // after paying Pay opens the orders tab itself.
        Pay pay = Host.open(Pay.class, new Intent(RuntimeEnvironment.getApplication(), Pay.class).putExtra("id", order.getInt("id"))
                .putExtra("position", "-1").putExtra("isGoodsOrder", true).putExtra("fee", order.getDouble("fee")).putExtra("goBack", false));
        // The coin covers the whole 39, leaving 0.00 to pay.
        Idle.until(() -> Host.texts(pay).contains("0.00"));
        Host.screenshot(pay, "pay");
        pay.findViewById(R.id.payment_button).performClick();
        Idle.until(pay::isFinishing);
        Intent orders = Host.next();
        assertEquals(YiTuMall.class.getName(), orders.getComponent().getClassName());
        // tab 3 is the shop's goods orders tab; the order has moved from status 1 to status 3.
        assertEquals(3, orders.getIntExtra("tab", 0));
        assertTrue(Host.call("GET", "api/buy/index", "status=3").contains(order.getString("order_no")));
        assertEquals("[]", Host.call("GET", "api/buy/index", "status=1"));
        // Coin left is 40 − 39 = 1.
        assertEquals("1", new JSONObject(Host.call("GET", "api/member/coin", "")).getString("total_coin"));
    }

    // 8. Goods orders.

    @Test
    public void ordersArePaidFromTheListAndPickedUpWithAQrCode() throws Exception {
        Host.logIn();
        Host.call("POST", "api/member/exchange", "coin=40");
        JSONObject unpaid = order("pickup_type=1", "{\"2\":1}");
        YiTuMall mall = Host.open(YiTuMall.class, new Intent(RuntimeEnvironment.getApplication(), YiTuMall.class).putExtra("tab", 3));
        // fragments[3] is the orders tab; page 0 lists all orders and page 1 the unpaid ones, both
        // holding the one unpaid order.
        OrderFragment orders = (OrderFragment) mall.fragments[3];
        RecyclerView all = orders.pagerBuilder.getFragment(0).recyclerView;
        Idle.until(() -> all.getAdapter().getItemCount() == 1 && orders.pagerBuilder.getFragment(1).adapter.getItemCount() == 1);
        Host.screenshot(mall, "orders");

        // Paying from the row starts Pay for a result; the shadow delivers it to the shop by hand,
        // after which the row is redrawn.
        Host.row(all, 0).findViewById(R.id.pay_order).performClick();
        Intent payIntent = Host.next();
        Pay pay = (Pay) Host.follow(payIntent);
        pay.findViewById(R.id.payment_button).performClick();
        Idle.until(pay::isFinishing);
        shadowOf(mall).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        Idle.settle();
        // After payment the same row reads 待提货 and loses its 去付款 button, and the unpaid page
        // empties.
        assertTrue(texts(Host.row(all, 0)).toString(), texts(Host.row(all, 0)).contains("待提货"));
        assertFalse(texts(Host.row(all, 0)).contains("去付款"));
        assertEquals(0, orders.pagerBuilder.getFragment(1).adapter.getItemCount());

        ((ViewPager) mall.findViewById(R.id.pager)).setCurrentItem(3);
        Idle.settle();
        RecyclerView toPick = orders.pagerBuilder.getFragment(3).recyclerView;
        Idle.until(() -> toPick.getAdapter().getItemCount() == 1);
        // Pickup asks for confirmation first; positive() presses the dialog's OK button, then the
        // Qr intent arrives after a load.
        Host.row(toPick, 0).findViewById(R.id.pickup).performClick();
        positive();
        Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = Host.next()) != null);
        Qr qr = (Qr) Host.follow(next[0]);
        // The pickup code starts with the order number, and the QR image's request carries the
        // same code URL-encoded as data.
        String code = next[0].getStringExtra("code");
        assertTrue(code.startsWith(unpaid.getString("order_no")));
        assertTrue(Host.texts(qr).contains(unpaid.getString("order_no")));
        assertTrue(Host.texts(qr).contains("1 件"));
        // The code is checked in the image controller's string form, which holds the request URI.
        assertTrue(((SimpleDraweeView) qr.findViewById(R.id.qr_image)).getController().toString().contains("data=" + Uri.encode(code)));
        Host.screenshot(qr, "qr");
    }

    @Test
    public void ordersAreCancelledAndTheirReceiptConfirmed() throws Exception {
        addAddress(Host.logIn());
        Host.call("POST", "api/member/exchange", "coin=40");
        // Order with delivery to the first address, paid with one coin; status 2 below moves it to
        // the to-receive page.
        JSONObject sent = order("pickup_type=0&address=" + firstAddressId(), "{\"2\":1}");
        Host.call("GET", "api/buy/pay", "coin=1&type=1&id=" + sent.getInt("id"));
        // The shop sends it.
        Host.call("PUT", "api/buy/status", "status=2&id=" + sent.getInt("id"));
        // This second, unpaid order is listed first in the all page, at position 0 above the sent
        // one.
        JSONObject unpaid = order("pickup_type=1", "{\"6\":1}");
        YiTuMall mall = Host.open(YiTuMall.class, new Intent(RuntimeEnvironment.getApplication(), YiTuMall.class).putExtra("tab", 3));
        OrderFragment orders = (OrderFragment) mall.fragments[3];
        RecyclerView all = orders.pagerBuilder.getFragment(0).recyclerView;
        // Two orders: the sent one at row 1 and the unpaid one at row 0.
        Idle.until(() -> all.getAdapter().getItemCount() == 2);

        // The sent order with its express number; its holder rebound to the unpaid order shows none.
        item(all, 1).getJSONArray("goods_list").getJSONObject(0).put("express_name", "顺丰速运").put("express_no", "SF1234567890");
        // One holder is rebound to each position in turn: bound to the sent order it shows the
        // express number, and rebound to the unpaid order the number must be gone; it is bound to
        // row 1 again to restore the view.
        RecyclerView.ViewHolder holder = all.getChildViewHolder(Host.row(all, 1));
        all.getAdapter().onBindViewHolder(holder, 1);
        assertTrue(texts(holder.itemView).toString(), texts(holder.itemView).contains("SF1234567890"));
        all.getAdapter().onBindViewHolder(holder, 0);
        assertFalse(texts(holder.itemView).toString(), texts(holder.itemView).contains("SF1234567890"));
        all.getAdapter().onBindViewHolder(holder, 1);

        // Cancelling the unpaid order removes it from the list and from the backend's order list.
        Host.row(all, 0).findViewById(R.id.cancel_order).performClick();
        Idle.until(() -> all.getAdapter().getItemCount() == 1);
        assertFalse(Host.call("GET", "api/buy/index", "").contains(unpaid.getString("order_no")));

        ((ViewPager) mall.findViewById(R.id.pager)).setCurrentItem(2);
        Idle.settle();
        OrderListFragment toReceive = orders.pagerBuilder.getFragment(2);
        Idle.until(() -> toReceive.adapter.getItemCount() == 1);
        // Confirming receipt asks first; after OK the order leaves page 2 and has status 5.
        Host.row(toReceive.recyclerView, 0).findViewById(R.id.confirm_receive).performClick();
        positive();
        Idle.until(() -> toReceive.adapter.getItemCount() == 0);
        assertEquals(5, new JSONArray(Host.call("GET", "api/buy/index", "")).getJSONObject(0).getInt("status"));
        assertEquals("[]", Host.call("GET", "api/buy/index", "status=2"));
        // Row 0 of the all page now holds the received order, marked 交易完成.
        assertTrue(texts(Host.row(all, 0)).toString(), texts(Host.row(all, 0)).contains("交易完成"));
    }

    // 9. Points mall and exchange.

    @Test
    public void pointsGoodsAreExchangedAndTheMineTabShowsTheNewScore() throws Exception {
        addAddress(Host.logIn());
        // Home opened on tab 3 shows the member's 500 points and stays open, so the later 200 can
        // be seen on the same screen.
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("tab", 3));
        Idle.until(() -> Host.texts(home).contains("500"));
        Mall mall = Host.open(Mall.class, null);
        RecyclerView list = mall.findViewById(R.id.mall_goods);
        Idle.until(() -> list.getAdapter().getItemCount() == 2);
        Host.screenshot(mall, "points-mall");

        // Tapping the item opens Goods with the "mall" extra true, which shows the points price
        // 300 and the exchange block.
        Host.row(list, 0).findViewById(R.id.mall_item).performClick();
        Intent detail = Host.next();
        assertTrue(detail.getBooleanExtra("mall", false));
        Goods goods = (Goods) Host.follow(detail);
        // contentEquals compares the CharSequence without turning it into a String first.
        Idle.until(() -> "300".contentEquals(((TextView) goods.findViewById(R.id.goods_scores)).getText()));
        assertEquals(View.VISIBLE, goods.findViewById(R.id.exchange_block).getVisibility());
        // goExchange is called with a null view, so it must not read its argument.
        goods.goExchange(null);
        Exchange exchange = (Exchange) Host.follow(Host.next());
        // The exchange screen shows 200.00 (500 − 300 left after exchanging) and the added
        // address.
        Idle.until(() -> Host.texts(exchange).contains("200.00") && Host.texts(exchange).contains("人民路1号"));
        Host.screenshot(exchange, "exchange");
        exchange.findViewById(R.id.exchange).performClick();
        Idle.until(exchange::isFinishing);
        Intent over = Host.next();
        assertEquals(ExchangeOver.class.getName(), over.getComponent().getClassName());
        Host.follow(over);
        // After ExchangeOver the open Home shows 200, and the exchange is a goods order in status
        // 2.
        Idle.until(() -> Host.texts(home).contains("200"));
        assertTrue(Host.call("GET", "api/buy/index", "status=2").contains("车载手机支架"));
    }

    @Test
    public void tooFewPointsGetTheScreensToast() throws Exception {
        addAddress(Host.logIn());
        // After this exchange call the exchange screen shows 300.00 and 200.00, and its button
        // refuses with a toast.
        Host.call("POST", "api/member/exchange", "coin=30");
        Mall mall = Host.open(Mall.class, null);
        RecyclerView list = mall.findViewById(R.id.mall_goods);
        Idle.until(() -> list.getAdapter().getItemCount() == 2);
        Host.row(list, 0).findViewById(R.id.go_exchange).performClick();
        Exchange exchange = (Exchange) Host.follow(Host.next());
        Idle.until(() -> Host.texts(exchange).contains("300.00") && Host.texts(exchange).contains("200.00"));
        exchange.findViewById(R.id.exchange).performClick();
        // The toast comes straight from the click, before any wait, and the screen stays open.
        assertEquals("对不起，您的积分不足，不能兑换", ShadowToast.getTextOfLatestToast());
        assertFalse(exchange.isFinishing());
    }

    // Helpers.

    static void addAddress(JSONObject member) throws Exception {
        // The phone is the member's own mobile; the address text is URL-encoded because the form
        // goes out as one query string.
        Host.call("POST", "api/address/add", "name=Li&phone=" + member.getString("mobile") + "&province=23&city=33008&district=330081&address="
                + URLEncoder.encode("人民路1号", "UTF-8"));
    }

    static int firstAddressId() throws Exception {
        // Each address list entry wraps its record under "address", so the id is read one level
        // down.
        return new JSONArray(Host.call("GET", "api/address/index", "")).getJSONObject(0).getJSONObject("address").getInt("id");
    }

    static JSONObject order(String form, String goods) throws Exception {
        // goods is a JSON map of goods id to pieces, URL-encoded and appended to the form; the
        // backend answers with the new order, holding id, order_no and fee.
        return new JSONObject(Host.call("POST", "api/buy/buy", form + "&goods=" + URLEncoder.encode(goods, "UTF-8")));
    }

    static Goods openGoods(int id) {
        Goods goods = Host.open(Goods.class, new Intent(RuntimeEnvironment.getApplication(), Goods.class).putExtra("id", id));
        // A non-empty price is the sign that the goods loaded; callers can then click cart or buy
        // now.
        Idle.until(() -> ((TextView) goods.findViewById(R.id.goods_price)).getText().length() > 0);
        return goods;
    }

    static Intent clickFor(Activity screen, int view) {
        screen.findViewById(view).performClick();
        // Returns the intent the click started, or null when it started none.
        return Host.next();
    }

    /** Goods → 加入购物车 → the quantity sheet's 确定. */
    static void addToCart(int goodsId) {
        // Follows the cart button to the quantity sheet and confirms one piece; the Goods screen
        // is left open.
        CartAdd add = (CartAdd) Host.follow(clickFor(openGoods(goodsId), R.id.add_to_cart));
        add.confirm(null);
        Idle.until(add::isFinishing);
    }

    static String cartFile(JSONObject member) {
        try {
            // The file sits at YT-CART/<member id>/YT-cart.txt under external storage, the same
            // path the tests above write by hand.
            File file = new File(Environment.getExternalStorageDirectory(), "YT-CART/" + member.getInt("id") + "/YT-cart.txt");
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A read failure, such as a missing file, becomes an AssertionError, so callers and
            // waiting lambdas need no throws clause and the test fails.
            throw new AssertionError(e);
        }
    }

    static String html(View web) {
        // Returns the data of the WebView's last loadDataWithBaseURL call, which holds the HTML
        // the screen rendered.
        return shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
    }

    static JSONObject item(RecyclerView list, int position) {
        // The list's adapter must be a JsonListAdapter, or the cast throws; the item is its
        // JSONObject at that position.
        return ((JsonListAdapter<?>) list.getAdapter()).getItem(position);
    }

    /** The texts a row shows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view adds its own text only when visible, and a hidden parent skips its whole subtree,
        // so texts on hidden views are never collected.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are walked in order, depth first, so the list follows the layout order of the
        // row.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Presses OK on the latest dialog, which must be a support AlertDialog; the pickup and receipt
     * confirmations are such dialogs.
     */
    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A finger held on the row past the long-press time. */
    static void longPress(RecyclerView list, int position) {
        // The touch is put in the row's centre, in the list's coordinates, so the list routes it
        // to that row.
        View row = Host.row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down event stays unanswered while the main looper moves on two seconds, past the
        // long-press timeout, so the long press fires.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long later = SystemClock.uptimeMillis();
        // The gesture ends with a cancel, not an up, so no click follows the long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, later, MotionEvent.ACTION_CANCEL, x, y, 0));
    }
}
