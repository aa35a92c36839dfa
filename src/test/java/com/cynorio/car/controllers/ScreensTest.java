package com.cynorio.car.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import cc.eltanix.core.PrefStore;

import com.cynorio.car.R;
import com.cynorio.car.controllers.activities.AboutUs;
import com.cynorio.car.controllers.activities.AddQuestionActivity;
import com.cynorio.car.controllers.activities.AdvbackActivity;
import com.cynorio.car.controllers.activities.AlertMessage;
import com.cynorio.car.controllers.activities.BaoyangActivity;
import com.cynorio.car.controllers.activities.Car.Add;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Car.Mine;
import com.cynorio.car.controllers.activities.Car.Modal;
import com.cynorio.car.controllers.activities.Car.Order;
import com.cynorio.car.controllers.activities.Car.Pick;
import com.cynorio.car.controllers.activities.Car.Plan;
import com.cynorio.car.controllers.activities.Car.PlanDetail;
import com.cynorio.car.controllers.activities.CarKnowledgeActivity;
import com.cynorio.car.controllers.activities.ChexianActivity;
import com.cynorio.car.controllers.activities.City;
import com.cynorio.car.controllers.activities.Collect;
import com.cynorio.car.controllers.activities.ConfirmCar;
import com.cynorio.car.controllers.activities.FeedBack;
import com.cynorio.car.controllers.activities.FindPwdActivity;
import com.cynorio.car.controllers.activities.GetOfferDetail;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.activities.Home;
import com.cynorio.car.controllers.activities.HostInfo;
import com.cynorio.car.controllers.activities.Insurance.InsuranceExplain;
import com.cynorio.car.controllers.activities.Insurance.InsuranceGrid;
import com.cynorio.car.controllers.activities.InsuranceActivity;
import com.cynorio.car.controllers.activities.InsuranceDetailActivity;
import com.cynorio.car.controllers.activities.InsuranceDetailNewActivity;
import com.cynorio.car.controllers.activities.InsuranceNewActivity;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Map;
import com.cynorio.car.controllers.activities.MerchantPickActivity;
import com.cynorio.car.controllers.activities.MyInsuranceActivity;
import com.cynorio.car.controllers.activities.MyInsuranceNew;
import com.cynorio.car.controllers.activities.OverFindPwdActivity;
import com.cynorio.car.controllers.activities.OverRegister;
import com.cynorio.car.controllers.activities.PickTime;
import com.cynorio.car.controllers.activities.Plain;
import com.cynorio.car.controllers.activities.PlanPay;
import com.cynorio.car.controllers.activities.Product.CartAdd;
import com.cynorio.car.controllers.activities.Product.Exchange;
import com.cynorio.car.controllers.activities.Product.ExchangeOver;
import com.cynorio.car.controllers.activities.Product.Mall;
import com.cynorio.car.controllers.activities.Product.Qr;
import com.cynorio.car.controllers.activities.Product.Search;
import com.cynorio.car.controllers.activities.Product.WindUp;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.activities.Profile.Address;
import com.cynorio.car.controllers.activities.Profile.Edit;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.activities.Region;
import com.cynorio.car.controllers.activities.Register;
import com.cynorio.car.controllers.activities.SelectInsurance;
import com.cynorio.car.controllers.activities.SelectShopList;
import com.cynorio.car.controllers.activities.Setting;
import com.cynorio.car.controllers.activities.Store.Comment;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.cynorio.car.controllers.activities.ViolationQueryActivity;
import com.cynorio.car.controllers.activities.Wait;
import com.cynorio.car.controllers.activities.WebActivity;
import com.cynorio.car.controllers.activities.WebPage;
import com.cynorio.car.controllers.activities.article.ArticleDetail;
import com.cynorio.car.controllers.activities.article.ArticleList;
import com.cynorio.car.controllers.activities.maintain.AddComment;
import com.cynorio.car.controllers.activities.maintain.Pay;
import com.cynorio.car.controllers.fragments.WebPageFragment;

import host.Host;
import host.Idle;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Opens every screen of the app with the extras its callers pass (rows shaped as the callers
 * build them from backend answers, taken from the backend stand-in's data) and fails when it
 * crashes or shows no view. Welcome is the start test's; the WeChat and Weibo callback screens
 * only answer their SDKs' intents.
 * Run: mvn -q test -Dtest=ScreensTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    interface Extras {
        void put(Intent intent) throws JSONException;
    }

    interface Opener {
        Activity open() throws Exception;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                // account
                screen(Home.class, i -> i.putExtra("rs", false)),
                screen(Home.class, "tab", i -> i.putExtra("tab", 3).putExtra("rs", true)),
                screen(City.class, i -> { }),
                screen(Login.class, i -> { }),
                screen(Register.class, i -> i.putExtra("mobile", "13800000000")),
                screen(OverRegister.class, i -> i.putExtra("send_time", 60).putExtra("mobile", "13800000000")),
                screen(FindPwdActivity.class, i -> { }),
                screen(OverFindPwdActivity.class, i -> i.putExtra("send_time", 60).putExtra("mobile", "13800000000")),
                screen(AboutUs.class, i -> { }),
                screen(Setting.class, i -> { }),
                screen(Phone.class, i -> { }),
                screen(Edit.class, i -> { }),
                screen(Address.class, i -> { }),
                screen(Region.class, i -> { }),
                screen(AlertMessage.class, i -> { }),
                screen(AdvbackActivity.class, i -> { }),
                screen(AddQuestionActivity.class, i -> { }),
                screen(FeedBack.class, i -> { }),
                screen(Collect.class, i -> { }),
                screen(Wait.class, i -> { }),
                // mall
                screen(Mall.class, i -> { }),
                screen(YiTuMall.class, i -> i.putExtra("tab", 1)),
                screen(Goods.class, i -> i.putExtra("from", "mall").putExtra("id", 1)),
                screen(Search.class, i -> { }),
                screen(CartAdd.class, i -> i.putExtra("id", 1).putExtra("member", 1).putExtra("category_title", "机油")
                        .putExtra("item", row("goods", 0).toString()).putExtra("view_id", R.id.add_to_cart)),
                screen(WindUp.class, i -> i.putExtra("member", 1).putExtra("fromCart", false).putExtra("data",
                        new JSONObject().put("cart-1", new JSONObject().put("id", 1).put("number", 1)
                                .put("detail", row("goods", 0))).toString())),
                screen(Exchange.class, i -> i.putExtra("id", 4)),
                screen(ExchangeOver.class, i -> { }),
                screen(Qr.class, i -> i.putExtra("order_no", "B20260901001").putExtra("code", "P-1-20260901")
                        .putExtra("size", 2)),
                screen(Pay.class, i -> i.putExtra("id", 1).putExtra("position", "-1").putExtra("isGoodsOrder", true)
                        .putExtra("fee", 299.0).putExtra("goBack", false)),
                // car and maintenance
                screen(Mine.class, i -> { }),
                screen(Modal.class, i -> { }),
                screen(Modal.class, "model", i -> i.putExtra("type", 2).putExtra("parent_id", 1)
                        .putExtra("parent_name", "奥迪")),
                screen(Add.class, i -> i.putExtra("car_modal", row("car_models", 7).toString())
                        .putExtra("car_brand", row("car_models", 0).toString())),
                screen(Pick.class, i -> { }),
                screen(Plan.class, i -> i.putExtra("explor", true)),
                screen(PlanDetail.class, i -> i.putExtra("plan", row("plans", 0).toString()).putExtra("position", "0")),
                screen(Maintenance.class, signedIn(i -> i.putExtra("store", "1"))),
                screen(Maintenance.class, "plan", signedIn(i -> i.putExtra("plan", row("plans", 0).toString()))),
                screen(Maintenance.class, "car", signedIn(i -> i.putExtra("car", CAR))),
                screen(PickTime.class, i -> i.putExtra("store", 1)),
                screen(MerchantPickActivity.class, i -> { }),
                screen(Order.class, i -> i.putExtra("book", 1)),
                screen(AddComment.class, i -> i.putExtra("position", 0).putExtra("id", 1).putExtra("detail",
                        new JSONObject().put("maintainorder", new JSONObject("{id:1,fee:338.0,pay:338.0,coin:0,"
                                + "create_time:1782000000,order_no:'M20260901001',comment_id:0}"))
                                .put("store", row("stores", 0)).put("car", new JSONObject(CAR).getJSONObject("car"))
                                .put("car_logo", "audi.png").toString())),
                screen(PlanPay.class, i -> i.putExtra("id", "1").putExtra("position", -1)),
                screen(BaoyangActivity.class, i -> { }),
                screen(ChexianActivity.class, i -> { }),
                screen(CarKnowledgeActivity.class, i -> { }),
                screen(ViolationQueryActivity.class, i -> { }),
                // stores
                screen(Merchant.class, i -> i.putExtra("store", storeRow())),
                screen(Comment.class, i -> i.putExtra("id", 1)),
                screen(Map.class, i -> i.putExtra("x", 104.0817).putExtra("y", 30.6571)),
                screen(SelectShopList.class, i -> { }),
                // insurance
                screen(InsuranceActivity.class, i -> { }),
                screen(InsuranceDetailActivity.class, i -> i.putExtra("insurance", insuranceRow())),
                screen(InsuranceNewActivity.class, i -> { }),
                screen(InsuranceDetailNewActivity.class, i -> i.putExtra("insurance", insuranceRow())),
                screen(InsuranceExplain.class, i -> { }),
                screen(InsuranceExplain.class, "car", i -> i.putExtra("from", "Mine").putExtra("car", 1)
                        .putExtra("item", CAR)),
                screen(InsuranceGrid.class, i -> i.putExtra("id", 1)),
                screen(Pick.class, "insurance", i -> i.putExtra("from", "insurance_detail").putExtra("id", "1")
                        .putExtra("name", "安心车险套餐")),
                screen(ConfirmCar.class, i -> i.putExtra("item", CAR).putExtra("id", "1").putExtra("name", "安心车险套餐")
                        .putExtra("from", "insurance_detail")),
                screen(ConfirmCar.class, "car id", i -> i.putExtra("insurance", "1").putExtra("car_id", "1")),
                screen(HostInfo.class, i -> i.putExtra("car_id", "1").putExtra("store", "1").putExtra("city", "33008")
                        .putExtra("id", "1")),
                screen(SelectInsurance.class, i -> i.putExtra("car_id", "1").putExtra("city", "33008")
                        .putExtra("store", "1").putExtra("insurance", "1").putExtra("owner", "张三")
                        .putExtra("owner_id", "510104199001011234").putExtra("owner_mobile", "13800000000")
                        .putExtra("owner_image", "701")
                        .putExtra("owner_image_opposite", "702")),
                screen(GetOfferDetail.class, i -> i.putExtra("id", "1").putExtra("tab", 1).putExtra("position", 0)),
                screen(GetOfferDetail.class, "from SelectInsurance", i -> i.putExtra("from", "SelectInsurance")),
                screen(MyInsuranceActivity.class, i -> { }),
                screen(MyInsuranceNew.class, i -> { }),
                // web and articles
                screen(WebActivity.class, i -> i.putExtra("type", 1)),
                screen(WebPage.class, i -> i.putExtra("url", page("page/activity"))),
                screen(Plain.class, i -> i.putExtra("title", "积分兑换说明")
                        .putExtra("content", Host.backend().data.getJSONObject("webset").getString("exchange_explain"))),
                screen(ArticleList.class, i -> { }),
                screen(ArticleDetail.class, i -> i.putExtra("_id", "1")),
                new Object[]{"WebPageFragment", (Opener) () -> {
                    FragmentActivity host = Host.open(FragmentActivity.class, null);
                    host.getSupportFragmentManager().beginTransaction()
                            .add(android.R.id.content, WebPageFragment.newInstance(page("page/activity"))).commitNow();
                    Idle.settle();
                    return host;
                }});
    }

    private static final String MEMBER = "{\"id\":1,\"name\":\"张三\",\"mobile\":\"13800000000\",\"avatar\":0,"
            + "\"score\":300,\"money\":0,\"car_number\":1}";
    private static final String CAR = "{\"car\":{\"id\":1,\"car_no\":\"川A12345\"},\"car_logo\":\"audi.png\","
            + "\"one_name\":\"奥迪\",\"two_name\":\"奥迪A4L\"}";

    private final String name;
    private final Opener opener;

    public ScreensTest(String name, Opener opener) {
        this.name = name;
        this.opener = opener;
    }

    @Test
    public void opens() throws Exception {
        Activity activity = opener.open();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(name + " shows no view", visibleChildren(content) > 0);
        assertFalse(name + " closed on opening", activity.isFinishing());
    }

    private static Object[] screen(Class<? extends Activity> screen, Extras extras) {
        return screen(screen, null, extras);
    }

    @SuppressWarnings("unchecked")
    private static Object[] screen(Class<? extends Activity> screen, String variant, Extras extras) {
        String name = screen.getName().replace("com.cynorio.car.controllers.activities.", "");
        return new Object[]{variant == null ? name : name + " (" + variant + ")", (Opener) () -> {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
            extras.put(intent);
            return Host.open((Class<Activity>) screen, intent);
        }};
    }

    /** A screen callers open only for a member with a bound phone: the member Login stores. */
    private static Extras signedIn(Extras extras) {
        return intent -> {
            new PrefStore(RuntimeEnvironment.getApplication()).putString("member", MEMBER);
            extras.put(intent);
        };
    }

    private static JSONObject row(String list, int index) throws JSONException {
        return Host.backend().list(list).getJSONObject(index);
    }

    /** A row of the store list answer. */
    private static String storeRow() throws JSONException {
        JSONObject store = new JSONObject(row("stores", 0), new String[]{"id", "name", "address", "image", "x", "y"});
        return new JSONObject().put("store", store).put("distance", 820).put("level", 4.5).put("main_count", 120)
                .put("province_name", "四川省").put("city_name", "成都市").put("district_name", "锦江区").toString();
    }

    /** A row of the insurance list answer. */
    private static String insuranceRow() throws JSONException {
        return new JSONObject().put("insurance", row("insurances", 0)).toString();
    }

    private static String page(String path) {
        return "http://127.0.0.1:" + Host.backend().port() + "/" + path;
    }

    private static int visibleChildren(ViewGroup group) {
        int count = 0;
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            count += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return count;
    }
}
