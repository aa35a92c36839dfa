package com.cynorio.car.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;

import com.cynorio.car.R;
import com.cynorio.car.controllers.activities.AboutUs;
import com.cynorio.car.controllers.activities.AdvbackActivity;
import com.cynorio.car.controllers.activities.AlertMessage;
import com.cynorio.car.controllers.activities.Car.Mine;
import com.cynorio.car.controllers.activities.Car.Order;
import com.cynorio.car.controllers.activities.City;
import com.cynorio.car.controllers.activities.Collect;
import com.cynorio.car.controllers.activities.ConfirmCar;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.activities.Home;
import com.cynorio.car.controllers.activities.MyInsuranceActivity;
import com.cynorio.car.controllers.activities.Product.Exchange;
import com.cynorio.car.controllers.activities.Product.WindUp;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.activities.Profile.Address;
import com.cynorio.car.controllers.activities.Profile.Edit;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.activities.Region;
import com.cynorio.car.controllers.activities.Setting;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.facebook.drawee.view.SimpleDraweeView;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The mine tab and the screens it opens (profile, addresses, city, messages, settings,
 * collections), run through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineJobsTest {

    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    /** Job 1: the member's figures show, and each menu row opens its screen. */
    @Test
    public void mineTab() throws Exception {
        JSONObject member = Host.logIn();
        Home home = mineTab(member);
        assertEquals(member.getString("name"), text(home, R.id.nickname));
        assertEquals("500", text(home, R.id.mine_score));
        assertEquals("0.00", text(home, R.id.mine_money));
        assertTrue(avatar(home), avatar(home).contains("api/file/image?id=0&"));
        Host.screenshot(home, "mine");
        RecyclerView menu = home.findViewById(R.id.mine_list);
        Class<?>[] screens = {Mine.class, Collect.class, YiTuMall.class, Order.class, MyInsuranceActivity.class, null, Setting.class};
        for (int row = 0; row < screens.length; row++) {
            Host.tap(menu, row);
            if (screens[row] != null) {
                assertEquals(screens[row].getName(), Host.next().getComponent().getClassName());
            }
        }
        assertTrue(dialogTexts().contains("您的账号已绑定手机"));
        home.findViewById(R.id.go_edit).performClick();
        assertEquals(Edit.class.getName(), Host.next().getComponent().getClassName());
    }

    /** A member signed in by a third party (id 0, no phone) meets the tab's checks. */
    @Test
    public void mineTabWithoutPhone() throws Exception {
        Home home = mineTab(guest());
        RecyclerView menu = home.findViewById(R.id.mine_list);
        Host.tap(menu, 0);
        assertEquals("未绑定手机不能添加车辆", ShadowToast.getTextOfLatestToast());
        Host.tap(menu, 3);
        assertEquals("未绑定手机!", ShadowToast.getTextOfLatestToast());
        assertNull(Host.next());
        Host.tap(menu, 5);
        assertEquals(Phone.class.getName(), Host.next().getComponent().getClassName());
    }

    /** The slip: a score_change before the mine tab loaded its member. */
    @Test
    public void scoreChangeBeforeMemberLoaded() throws Exception {
        Host.logIn();
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("rs", true));
        home.sendBroadcast(new Intent("score_change"));
        Idle.settle();
        assertFalse(home.isFinishing());
    }

    /** Job 2: exchange points for coin on the mine tab. */
    @Test
    public void exchangeScore() throws Exception {
        Home home = mineTab(Host.logIn());
        home.findViewById(R.id.go_exchange).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.mask).getVisibility());
        EditText input = home.findViewById(R.id.score2change);
        input.setText("9999");
        assertEquals("500", input.getText().toString());
        assertEquals("50.00", text(home, R.id.to_coin));
        input.setText("125");
        assertEquals("12.50", text(home, R.id.to_coin));
        Host.screenshot(home, "exchange");
        home.findViewById(R.id.confirm_button).performClick();
        Idle.until(() -> text(home, R.id.mine_money).equals("12.50"));
        Idle.until(() -> text(home, R.id.mine_score).equals("375"));
        assertEquals(View.GONE, home.findViewById(R.id.mask).getVisibility());
        input.setText("400");
        assertEquals("375", input.getText().toString());

        home.findViewById(R.id.see_plain).performClick();
        Intent plain = Host.next();
        assertEquals(Host.backend().data.getJSONObject("webset").getString("exchange_explain"), plain.getStringExtra("content"));
        Activity explain = Host.follow(plain);
        assertTrue(Host.texts(explain).contains("积分兑换说明"));
        assertEquals(plain.getStringExtra("content"), MallJobsTest.html(explain.findViewById(R.id.wv_content)));
    }

    /** Exchanging nothing is refused by the stand-in, whose message the tab shows. */
    @Test
    public void exchangeNothing() throws Exception {
        Home home = mineTab(Host.logIn());
        home.findViewById(R.id.go_exchange).performClick();
        ((EditText) home.findViewById(R.id.score2change)).setText("-3");
        assertEquals("0.00", text(home, R.id.to_coin));
        home.findViewById(R.id.confirm_button).performClick();
        Idle.until(() -> "请输入要兑换的积分".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("500", text(home, R.id.mine_score));
    }

    /** Job 3: a new nickname and an avatar picked from the gallery reach the stand-in and the mine tab. */
    @Test
    public void editProfile() throws Exception {
        JSONObject member = Host.logIn();
        Home home = mineTab(member);
        home.findViewById(R.id.go_edit).performClick();
        Edit edit = (Edit) Host.follow(Host.next());
        EditText nickname = edit.findViewById(R.id.nickname);
        assertEquals(member.getString("name"), nickname.getText().toString());
        ((View) find(edit, "头像（点击更换）").getParent()).performClick();
        edit.actionSheet.popupWindow.getContentView().findViewById(R.id.gallery_button).performClick();
        assertEquals(101, shadowOf(edit).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = Host.next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture(800, 1200)));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        nickname.setText("车主\"小王\"");
        Host.screenshot(edit, "edit");
        find(edit, "保存").performClick();
        Idle.until(() -> "资料更新成功".equals(ShadowToast.getTextOfLatestToast()));
        Idle.until(() -> text(home, R.id.nickname).equals("车主\"小王\""));
        assertEquals("车主\"小王\"", new PrefStore(RuntimeEnvironment.getApplication()).getJson("member").getString("name"));
        int avatar = stored(member).getInt("avatar");
        Idle.until(() -> avatar(home).contains("api/file/image?id=" + avatar + "&"));
        byte[] served = image("id=" + avatar);
        Bitmap image = BitmapFactory.decodeByteArray(served, 0, served.length);
        assertEquals(600, image.getWidth());
        assertEquals(900, image.getHeight());
    }

    /** An unchanged form sends nothing; a photo from the camera is uploaded as a picked one is. */
    @Test
    public void editProfileUnchangedThenCamera() throws Exception {
        JSONObject member = Host.logIn();
        Edit edit = Host.open(Edit.class, null);
        find(edit, "保存").performClick();
        Idle.settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        Host.installCamera();
        ((View) find(edit, "头像（点击更换）").getParent()).performClick();
        edit.actionSheet.popupWindow.getContentView().findViewById(R.id.camera_button).performClick();
        assertEquals(100, shadowOf(edit).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        edit.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A cancelled camera leaves nothing to save.
        shadowOf(edit).receiveResult(Host.next(), Activity.RESULT_CANCELED, null);
        find(edit, "保存").performClick();
        Idle.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(member).getInt("avatar"));
        edit.actionSheet.popupWindow.getContentView().findViewById(R.id.camera_button).performClick();
        Intent capture = Host.next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (OutputStream out = edit.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(picture(1200, 700));
        }
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        find(edit, "保存").performClick();
        Idle.until(() -> "资料更新成功".equals(ShadowToast.getTextOfLatestToast()));
        byte[] served = image("id=" + stored(member).getInt("avatar"));
        Bitmap image = BitmapFactory.decodeByteArray(served, 0, served.length);
        assertEquals(1029, image.getWidth());
        assertEquals(600, image.getHeight());
    }

    /** Job 4: an address picked through Region's three levels is added, then edited; Exchange and WindUp read it. */
    @Test
    public void address() throws Exception {
        Host.logIn();
        Setting setting = Host.open(Setting.class, null);
        find(setting, "我的地址").performClick();
        Address address = (Address) Host.follow(Host.next());
        address.findViewById(R.id.region_text).performClick();
        Intent pickRegion = Host.next();
        Region region = (Region) Host.follow(pickRegion);
        RecyclerView regions = region.findViewById(R.id.regions);
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("四川省", "北京")));
        tapRow(regions, "四川省");
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("成都市", "绵阳市")));
        assertEquals("选择城市", text(region, R.id.partial_title));
        tapRow(regions, "成都市");
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("锦江区", "青羊区")));
        assertEquals("选择属区", text(region, R.id.partial_title));
        Host.screenshot(region, "region");
        tapRow(regions, "锦江区");
        assertTrue(region.isFinishing());
        shadowOf(address).receiveResult(pickRegion, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        assertEquals("四川省 成都市 锦江区", text(address, R.id.region_text));
        ((EditText) address.findViewById(R.id.receiver)).setText("王先生");
        ((EditText) address.findViewById(R.id.mobile)).setText("13812345678");
        ((EditText) address.findViewById(R.id.address)).setText("春熙路1号");
        find(address, "保存").performClick();
        Idle.until(() -> "地址保存成功".equals(ShadowToast.getTextOfLatestToast()));

        Address again = Host.open(Address.class, null);
        Idle.until(() -> text(again, R.id.receiver).equals("王先生"));
        assertEquals("四川省 成都市 锦江区", text(again, R.id.region_text));
        Host.screenshot(again, "address");
        ((EditText) again.findViewById(R.id.address)).setText("春熙路2号");
        int toasts = ShadowToast.shownToastCount();
        find(again, "保存").performClick();
        Idle.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("地址保存成功", ShadowToast.getTextOfLatestToast());
        JSONArray saved = new JSONArray(Host.call("GET", "api/address/index", ""));
        assertEquals(1, saved.length());

        Exchange exchange = Host.open(Exchange.class, new Intent(RuntimeEnvironment.getApplication(), Exchange.class).putExtra("id", 4));
        Idle.until(() -> Host.texts(exchange).contains("春熙路2号"));
        assertTrue(Host.texts(exchange).contains("四川省 成都市 锦江区"));
        JSONObject cart = new JSONObject().put("cart-1", new JSONObject().put("id", 1).put("number", 1)
                .put("detail", Host.backend().list("goods").getJSONObject(0)));
        WindUp windUp = Host.open(WindUp.class, new Intent(RuntimeEnvironment.getApplication(), WindUp.class)
                .putExtra("member", 1).putExtra("fromCart", false).putExtra("data", cart.toString()));
        Idle.until(() -> text(windUp, R.id.address_text).equals("四川省成都市锦江区春熙路2号"));
    }

    /** The address form's checks, each with its toast, in the order written; Region's back steps up a level. */
    @Test
    public void addressChecks() throws Exception {
        Host.logIn();
        Address address = Host.open(Address.class, null);
        String[][] cases = {{"", "13812345678", "春熙路1号", "收货人姓名填写有误"}, {"王先生", "1381234", "春熙路1号", "手机号码填写有误"},
                {"王先生", "13812345678", "春熙路1号", "请选择所在省市"}};
        for (String[] form : cases) {
            ((EditText) address.findViewById(R.id.receiver)).setText(form[0]);
            ((EditText) address.findViewById(R.id.mobile)).setText(form[1]);
            ((EditText) address.findViewById(R.id.address)).setText(form[2]);
            find(address, "保存").performClick();
            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
        }
        address.findViewById(R.id.region_text).performClick();
        Intent pickRegion = Host.next();
        Region region = (Region) Host.follow(pickRegion);
        RecyclerView regions = region.findViewById(R.id.regions);
        Idle.until(() -> rowTexts(regions).contains("北京"));
        tapRow(regions, "北京");
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("北京市")));
        tapRow(regions, "北京市");
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("东城区", "朝阳区")));
        find(region, "返回").performClick();
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("北京市")));
        assertEquals("选择城市", text(region, R.id.partial_title));
        find(region, "返回").performClick();
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("四川省", "北京")));
        assertEquals("选择省份", text(region, R.id.partial_title));
        tapRow(regions, "北京");
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("北京市")));
        tapRow(regions, "北京市");
        Idle.until(() -> rowTexts(regions).equals(Arrays.asList("东城区", "朝阳区")));
        tapRow(regions, "朝阳区");
        shadowOf(address).receiveResult(pickRegion, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        assertEquals("北京 北京市 朝阳区", text(address, R.id.region_text));
        ((EditText) address.findViewById(R.id.address)).setText("");
        find(address, "保存").performClick();
        assertEquals("详细地址填写有误", ShadowToast.getTextOfLatestToast());
    }

    /** Job 5: Home's header opens City; cities grouped by letter, searched by name; the pick goes back to Home, prefs and ConfirmCar. */
    @Test
    public void chooseCity() throws Exception {
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("rs", true));
        home.findViewById(R.id.location).performClick();
        Intent pickCity = Host.next();
        City city = (City) Host.follow(pickCity);
        RecyclerView cities = city.findViewById(R.id.items);
        RecyclerView letters = city.findViewById(R.id.city_chars);
        Idle.until(() -> rowTexts(cities).equals(Arrays.asList("b", "北京市", "c", "成都市", "m", "绵阳市")));
        assertEquals(Arrays.asList("B", "C", "M"), rowTexts(letters));
        Host.screenshot(city, "city");
        Host.tap(letters, 2);
        EditText search = city.findViewById(R.id.search);
        search.setText("绵");
        Idle.until(() -> rowTexts(cities).equals(Arrays.asList("m", "绵阳市")));
        assertEquals(Arrays.asList("M"), rowTexts(letters));
        search.setText("");
        Idle.until(() -> rowTexts(cities).size() == 6);
        tapRow(cities, "成都市");
        assertTrue(city.isFinishing());
        shadowOf(home).receiveResult(pickCity, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        assertEquals("成都市", text(home, R.id.city_name));
        assertEquals("33008", new PrefStore(RuntimeEnvironment.getApplication()).getString("city_id"));

        ConfirmCar confirm = Host.open(ConfirmCar.class, new Intent(RuntimeEnvironment.getApplication(), ConfirmCar.class)
                .putExtra("item", CAR).putExtra("id", "1").putExtra("name", "安心车险套餐").putExtra("from", "insurance_detail"));
        confirm.findViewById(R.id.ll_city).performClick();
        Intent again = Host.next();
        City second = (City) Host.follow(again);
        RecyclerView rows = second.findViewById(R.id.items);
        Idle.until(() -> rowTexts(rows).contains("绵阳市"));
        tapRow(rows, "绵阳市");
        shadowOf(confirm).receiveResult(again, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertEquals("绵阳市", text(confirm, R.id.tv_city));
    }

    /** Job 6: the member's messages, newest first, 20 a page; the end of the list loads more, a pull refreshes. */
    @Test
    public void systemMessages() throws Exception {
        Host.logIn();
        for (int i = 0; i < 22; i++) {
            Host.call("POST", "/api/member/exchange", "coin=1");
        }
        Setting setting = Host.open(Setting.class, null);
        find(setting, "系统消息").performClick();
        AlertMessage messages = (AlertMessage) Host.follow(Host.next());
        RecyclerView list = messages.findViewById(R.id.items);
        Idle.until(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("您已用10积分兑换1.0金币", messages.messageAdapter.getItem(0).getString("message"));
        Host.screenshot(messages, "messages");
        list.scrollToPosition(19);
        Idle.until(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("欢迎注册", messages.messageAdapter.getItem(22).getString("message"));

        Host.call("POST", "/api/member/exchange", "coin=2");
        pull(messages.findViewById(R.id.refresher));
        Idle.until(() -> list.getAdapter().getItemCount() == 20
                && messages.messageAdapter.getItem(0).optString("message").equals("您已用20积分兑换2.0金币"));

        // Logged out elsewhere: the stand-in refuses the next pull, which the screen says, and the spinner stops.
        Host.call("GET", "api/member/logout", "");
        SwipeRefreshLayout refresher = messages.findViewById(R.id.refresher);
        pull(refresher);
        Idle.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refresher.isRefreshing());
    }

    /** Job 7: about shows the version; address, feedback and messages open for a member with a phone. */
    @Test
    public void settingsAndAbout() throws Exception {
        Host.logIn();
        Setting setting = Host.open(Setting.class, null);
        find(setting, "关于我们").performClick();
        AboutUs about = (AboutUs) Host.follow(Host.next());
        assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName, text(about, R.id.version_name));
        Host.screenshot(about, "about");
        String[] rows = {"我的地址", "意见反馈", "系统消息"};
        Class<?>[] screens = {Address.class, AdvbackActivity.class, AlertMessage.class};
        for (int i = 0; i < rows.length; i++) {
            find(setting, rows[i]).performClick();
            assertEquals(screens[i].getName(), Host.next().getComponent().getClassName());
        }
    }

    /** Without a bound phone, address and feedback send the member to bind one. */
    @Test
    public void settingsWithoutPhone() throws Exception {
        guest();
        Setting setting = Host.open(Setting.class, null);
        for (String row : new String[]{"我的地址", "意见反馈"}) {
            find(setting, row).performClick();
            assertEquals("需要先绑定手机！", ShadowToast.getTextOfLatestToast());
            assertEquals(Phone.class.getName(), Host.next().getComponent().getClassName());
        }
    }

    /** Job 8: a store and a goods favourited on their screens list under Collect; un-favouriting there removes the row on return. */
    @Test
    public void collections() throws Exception {
        Host.logIn();
        Merchant merchant = Host.open(Merchant.class, new Intent(RuntimeEnvironment.getApplication(), Merchant.class)
                .putExtra("store", storeRow()));
        merchant.findViewById(R.id.collect_button).performClick();
        Idle.until(() -> "门店收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        Goods goods = Host.open(Goods.class, new Intent(RuntimeEnvironment.getApplication(), Goods.class).putExtra("id", 2));
        goods.findViewById(R.id.go_collect).performClick();
        Idle.until(() -> "商品收藏成功".equals(ShadowToast.getTextOfLatestToast()));

        ActivityController<Collect> controller = Robolectric.buildActivity(Collect.class).setup();
        Collect collect = controller.get();
        RecyclerView shops = collect.findViewById(R.id.shops);
        Idle.until(() -> rowTexts(shops).contains("锦江汽车服务中心"));
        Host.screenshot(collect, "collect");
        shops.getChildAt(0).findViewById(R.id.store_block).performClick();
        Intent toStore = Host.next();
        controller.pause().stop();
        Merchant store = (Merchant) Host.follow(toStore);
        Idle.until(() -> store.isFavourite);
        store.findViewById(R.id.collect_button).performClick();
        Idle.until(() -> "门店收藏取消成功".equals(ShadowToast.getTextOfLatestToast()));
        find(store, "返回").performClick();
        returnTo(controller, toStore, store);
        Idle.until(() -> shops.getAdapter().getItemCount() == 0);
        assertEquals(1, shops.getItemDecorationCount());

        collect.tabLayout.getTabAt(1).select();
        RecyclerView goodsList = collect.findViewById(R.id.goods);
        Idle.until(() -> rowTexts(goodsList).contains("机油滤清器"));
        Host.tap(goodsList, 0);
        Intent toGoods = Host.next();
        controller.pause().stop();
        Goods item = (Goods) Host.follow(toGoods);
        Idle.until(() -> item.favourite);
        item.findViewById(R.id.go_collect).performClick();
        Idle.until(() -> "取消商品收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        find(item, "返回").performClick();
        returnTo(controller, toGoods, item);
        Idle.until(() -> goodsList.getAdapter().getItemCount() == 0);
        assertEquals(1, goodsList.getItemDecorationCount());
    }

    // --- helpers ---

    /** Home opened on the mine tab, once the member's figures arrived. */
    static Home mineTab(JSONObject member) throws Exception {
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)
                .putExtra("tab", 3).putExtra("rs", true));
        Idle.until(() -> text(home, R.id.nickname).equals(member.optString("name")));
        Idle.until(() -> text(home, R.id.mine_money).length() > 0);
        return home;
    }

    /** A member signed in through WeChat on this device, with no phone bound (id 0), stored as Login does. */
    static JSONObject guest() throws Exception {
        String openid = "open" + PHONES.incrementAndGet();
        JSONObject member = new JSONObject(Host.call("GET", "api/login/wechat", "token=t&openid=" + openid));
        new PrefStore(RuntimeEnvironment.getApplication()).putString("logintype", "wx").putString("access_token", "t")
                .putString("openid", openid).putJson("member", member);
        return member;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the avatar view was given to load (its controller names the image address). */
    static String avatar(Activity activity) {
        return String.valueOf(((SimpleDraweeView) activity.findViewById(R.id.avatar)).getController());
    }

    private static final String CAR = "{\"car\":{\"id\":1,\"car_no\":\"川A12345\"},\"car_logo\":\"audi.png\","
            + "\"one_name\":\"奥迪\",\"two_name\":\"奥迪A4L\"}";

    /** The member as the stand-in keeps it. */
    static JSONObject stored(JSONObject member) {
        for (JSONObject row : Host.backend().members) {
            if (row.optInt("id") == member.optInt("id")) {
                return row;
            }
        }
        throw new AssertionError("no member " + member);
    }

    /** A row of the store list answer, as the store screens hand it to Merchant. */
    static String storeRow() throws Exception {
        JSONObject store = new JSONObject(Host.backend().list("stores").getJSONObject(0), new String[]{"id", "name", "address", "image", "x", "y"});
        return new JSONObject().put("store", store).put("distance", 820).put("level", 4.5).put("main_count", 120)
                .put("province_name", "四川省").put("city_name", "成都市").put("district_name", "锦江区").toString();
    }

    /** A picture of this size as a gallery or camera hands it over. */
    static byte[] picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The caller comes back to the front with the result of the screen it started, as the system brings it. */
    static void returnTo(ActivityController<? extends Activity> caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        caller.restart();
        shadowOf(caller.get()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        caller.resume();
    }

    /** A pull on the refresher, as handed to its listener. */
    static void pull(SwipeRefreshLayout refresher) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresher.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
    }

    /** The first visible view showing this text or described by it. */
    static View find(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        return view;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text of each row the list shows, in order. */
    static List<String> rowTexts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + 1080, list.getTop() + list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(list.getChildAt(i), row);
            row.removeIf(String::isEmpty);
            texts.add(row.isEmpty() ? "" : row.get(0));
        }
        return texts;
    }

    /** Taps the row showing this text. */
    static void tapRow(RecyclerView list, String text) {
        List<String> texts = rowTexts(list);
        assertTrue(text + " not in " + texts, texts.contains(text));
        Host.tap(list, list.getChildAdapterPosition(list.getChildAt(texts.indexOf(text))));
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The image the stand-in serves for this query. */
    static byte[] image(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + Host.backend().port() + "/api/file/image?" + query).openStream()) {
            return in.readAllBytes();
        }
    }
}
