/*
 * Drives the garage flows end to end in Robolectric against the local backend in Host. Cars are
 * added through the Modal pickers and Add, or seeded with direct posts, then shown in Mine and in
 * Home's scrolling strip. Maintenance is booked through Plan, PlanDetail, PickTime and
 * MerchantPickActivity, then listed, cancelled, paid and commented on from Order. The static
 * helpers find views by exact text, follow the next started intent and hand a finished screen's
 * result back to its caller by hand. Every screen that starts another must be followed in order,
 * because follow() takes only the very next intent and fails on any other class.
 */
package com.cynorio.car.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;
import cc.eltanix.plugin.LocationPlugin;
import cc.eltanix.request.TokenManager;
import com.cynorio.car.R;
import com.cynorio.car.controllers.activities.Car.Add;
import com.cynorio.car.controllers.activities.Car.Mine;
import com.cynorio.car.controllers.activities.Car.Modal;
import com.cynorio.car.controllers.activities.Home;
import com.cynorio.car.controllers.fragments.HomeFragment;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Car.Order;
import com.cynorio.car.controllers.activities.Car.Plan;
import com.cynorio.car.controllers.activities.Car.PlanDetail;
import com.cynorio.car.controllers.activities.Insurance.InsuranceExplain;
import com.cynorio.car.controllers.activities.MerchantPickActivity;
import com.cynorio.car.controllers.activities.PickTime;
import com.cynorio.car.controllers.activities.PlanPay;
import com.cynorio.car.controllers.activities.Store.Comment;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.cynorio.car.controllers.activities.maintain.AddComment;
import com.cynorio.car.controllers.activities.maintain.Pay;
import com.cynorio.car.wxapi.WXPayEntryActivity;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import host.Host;
import host.Idle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Issue 7: garage, Home's car strip, maintenance booking, bookings, records, pay and comments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarageJobsTest {

    // ---- helpers -------------------------------------------------------------------------------

    /** The view showing this text, or its nearest clickable ancestor. */
    static View byText(View root, String text) {
        // find searches depth first for a TextView with exactly this text; the climb then stops at
        // the first clickable ancestor, or at the top View when none is clickable.
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // The whole text must match, so "奥迪" does not find a row showing "奥迪 奥迪A4L".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        byText(activity.getWindow().getDecorView(), text).performClick();
        // Settling runs whatever the click queued, so the caller can check toasts and started
        // screens at once.
        Idle.settle();
    }

    /** The position of the row showing this text. */
    static int row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are checked by adapter position and the first match wins, so duplicate texts
            // resolve to the lowest position.
            if (find(Host.row(list, i), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The screen the last one started, opened; fails unless it is of this class. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Class<T> screen) {
        // Takes exactly the next intent; unlike a skipping search, a different screen started
        // first makes this fail.
        Intent next = Host.next();
        assertNotNull("nothing started " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return (T) Host.follow(next);
    }

    /** Hands a finished screen's result back to the one that started it. */
    static void answer(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        // Takes the caller's next start-for-result, so each such start is answered once and in the
        // order the caller made them.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Idle.settle();
    }

    static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    // ---- 1. add a car --------------------------------------------------------------------------

    @Test
    public void addCarFromGarageThroughBrandSeriesAndModel() throws Exception {
        Host.logIn();
        // With "rs" false and no cars, Home shows its add-car button.
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("rs", false));
        assertEquals(View.VISIBLE, home.findViewById(R.id.go_add_car).getVisibility());
        Mine garage = Host.open(Mine.class, null);
        click(garage, "添加爱车");
        Modal brands = follow(Modal.class);
        RecyclerView items = list(brands, R.id.items);
        Idle.until(() -> items.getAdapter().getItemCount() > 0);
        // Tapping a brand reloads the same list with that brand's series, hence the wait for the
        // series name.
        Host.tap(items, row(items, "奥迪"));
        Idle.until(() -> has(items, "奥迪A4L"));
        Host.tap(items, row(items, "奥迪A4L"));
        Add add = follow(Add.class);
        // Add shows brand and series joined by one space.
        assertEquals("奥迪 奥迪A4L", text(add, R.id.brand));

        click(add, "车型");
        Modal models = follow(Modal.class);
        RecyclerView modelItems = list(models, R.id.items);
        // Year, engine and full model are three levels in the same Modal; the last tap sets
        // RESULT_OK and finishes it.
        for (String name : new String[]{"2024款", "2.0T", "2024款 40 TFSI 时尚动感型"}) {
            Idle.until(() -> has(modelItems, name));
            Host.tap(modelItems, row(modelItems, name));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(models).getResultCode());
        // Add started the model Modal for a result, so the chosen model arrives only through this
        // hand-back.
        answer(add, models);
        assertEquals("2024款 40 TFSI 时尚动感型", text(add, R.id.modal_text));

        pickPlate(add, "川", "A");
        ((EditText) add.findViewById(R.id.plate_text)).setText("12345");
        ((EditText) add.findViewById(R.id.mileage)).setText("12000");
        // The date picker sets year and month only; saved, 2019 and 3 become local midnight of 1
        // March 2019 in epoch seconds, checked below.
        click(add, "上路时间");
        Dialog date = ShadowDialog.getLatestDialog();
        ((NumberPicker) date.findViewById(R.id.date_year)).setValue(2019);
        ((NumberPicker) date.findViewById(R.id.date_month)).setValue(3);
        date.findViewById(R.id.p_b).performClick();
        Host.screenshot(add, "car-add");
        click(add, "保存");
        // Save posts the car and finishes Add once the answer arrives.
        Idle.until(add::isFinishing);

        RecyclerView cars = list(garage, R.id.cars);
        Idle.until(() -> cars.getAdapter().getItemCount() == 1);
        assertTrue(has(cars, "川A 12345"));
        // Home shows the plate as prefix, a space, then the digits, e.g. "川A 12345".
        Idle.until(() -> "川A 12345".equals(text(home, R.id.now_car_brand)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_cars).getVisibility());
        // After saving, the member record kept in preferences has its car_number raised to 1.
        assertEquals(1, new PrefStore(home).getJson("member").getInt("car_number"));
        JSONObject stored = new JSONArray(Host.call("GET", "api/car/index", "size=30")).getJSONObject(0).getJSONObject("car");
        assertEquals(12000, stored.getInt("mileage"));
        // Day 1 at the start of the day in the system zone is the value start_time must equal.
        assertEquals(java.time.LocalDate.of(2019, 3, 1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond(),
                stored.getLong("start_time"));
    }

    /**
     * The pickers count from 1, hence index + 1; a value missing from the list gives -1 and so 0.
     */
    static void pickPlate(Add add, String province, String letter) {
        click(add, "车牌所在地");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.plate_province)).setValue(indexOf(LocationPlugin.PROVINCES, province) + 1);
        ((NumberPicker) dialog.findViewById(R.id.plate_city)).setValue(indexOf(LocationPlugin.LETTERS, letter) + 1);
        dialog.findViewById(R.id.p_b).performClick();
    }

    static int indexOf(String[] values, String value) {
        return java.util.Arrays.asList(values).indexOf(value);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Turns row's failure into false, so it can be polled by Idle.until.
     */
    static boolean has(RecyclerView list, String text) {
        try {
            row(list, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** A car the member stored (as Add posts it), and its row as the lists give it. */
    static JSONObject seedCar(String plate, int model) throws Exception {
        // Posts the same form Add sends; mileage and start_time are zero, and the model id chooses
        // brand and series.
        Host.call("POST", "api/car/add", "car_modal=" + model + "&car_no=" + java.net.URLEncoder.encode(plate, "UTF-8")
                + "&mileage=0&start_time=0");
        JSONArray cars = new JSONArray(Host.call("GET", "api/car/index", "size=30"));
        // The newest car is taken as the last of the list, which holds while no more than 30 cars
        // exist.
        return cars.getJSONObject(cars.length() - 1);
    }

    /** A booking as Maintenance posts it: tomorrow 10:00, store 1, plan 1. */
    static void seedBooking(JSONObject car) throws Exception {
        // Starts tomorrow at 10:00 local time; the end is 7200 seconds, two hours, later.
        long start = java.time.LocalDate.now().plusDays(1).atTime(10, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        Host.call("POST", "api/maintain/add", "car_id=" + car.getJSONObject("car").getInt("id") + "&store_id=1&plan=1&type=2"
                + "&maintain_start=" + start + "&maintain_end=" + (start + 7200));
    }

    static void clickId(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Climbs to a clickable ancestor as byText does, for ids that sit inside a clickable
        // container.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        Idle.settle();
    }

    // ---- 1. add a car: its checks and the other starts ------------------------------------------

    @Test
    public void addCarChecksPlateAndModelAndSearchesBrandsAndHomeStartsIt() throws Exception {
        Host.logIn();
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("rs", false));
        // Home's add_car starts the brand Modal directly.
        clickId(home, R.id.add_car);
        Modal brands = follow(Modal.class);
        RecyclerView items = list(brands, R.id.items);
        Idle.until(() -> has(items, "丰田"));
        ((EditText) brands.findViewById(R.id.search)).setText("大");
        Idle.until(() -> !has(items, "丰田"));
        assertTrue(has(items, "大众"));

        // Add opens with brand and series given as JSON strings but no model, so only the plate
        // and model checks remain.
        Add add = Host.open(Add.class, new Intent(RuntimeEnvironment.getApplication(), Add.class)
                .putExtra("car_brand", "{id:1,name:'奥迪',type:1,parent_id:0}").putExtra("car_modal", "{id:11,name:'奥迪A4L',type:2,parent_id:1}"));
        pickPlate(add, "川", "A");
        ((EditText) add.findViewById(R.id.plate_text)).setText("1234");
        click(add, "保存");
        assertEquals("车牌号有误", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.plate_text)).setText("12345");
        click(add, "保存");
        assertEquals("请选择车型", ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
    }

    @Test
    public void modelPickerStartedBelowTheBrandsStepsBackWithoutAName() {
        // Type 2 with parent 1 opens the picker at series level under brand 1.
        Modal models = Host.open(Modal.class, new Intent(RuntimeEnvironment.getApplication(), Modal.class)
                .putExtra("type", 2).putExtra("parent_id", 1));
        RecyclerView items = list(models, R.id.items);
        Idle.until(() -> has(items, "奥迪A4L"));
        Host.tap(items, row(items, "奥迪A4L"));
        Idle.until(() -> has(items, "2024款"));
        java.util.ArrayList<View> back = new java.util.ArrayList<>();
        // The back arrow has no text, so it is found by content description.
        models.getWindow().getDecorView().findViewsWithText(back, "返回", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        // Back returns to the series list instead of finishing the picker.
        Idle.until(() -> has(items, "奥迪A4L"));
        assertTrue(!models.isFinishing());
    }

    // ---- 2. garage -----------------------------------------------------------------------------

    @Test
    public void garageListsCarsDeletesOneAndBuysPolicyForAnother() throws Exception {
        Host.logIn();
        seedCar("川A11111", 111);
        seedCar("川B22222", 211);
        Mine garage = Host.open(Mine.class, null);
        RecyclerView cars = list(garage, R.id.cars);
        Idle.until(() -> cars.getAdapter().getItemCount() == 2);
        View first = Host.row(cars, 0);
        // Waits for no_policy on the first row to show before the screenshot.
        Idle.until(() -> first.findViewById(R.id.no_policy).getVisibility() == View.VISIBLE);
        // The garage row separates brand and series with two spaces, unlike Add's one.
        assertTrue(has(cars, "奥迪  奥迪A4L"));
        Host.screenshot(garage, "garage");

        Host.row(cars, 1).findViewById(R.id.delete_button).performClick();
        Idle.until(() -> cars.getAdapter().getItemCount() == 1);
        // Deleting sends a "remove_car" broadcast as the latest one and removes the car on the
        // backend too.
        assertEquals("remove_car", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
        assertEquals(1, new JSONArray(Host.call("GET", "api/car/index", "size=30")).length());

        Host.row(cars, 0).findViewById(R.id.go_buy_policy).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult policy = shadowOf(garage).getNextStartedActivityForResult();
        assertEquals(InsuranceExplain.class.getName(), policy.intent.getComponent().getClassName());
        // A non-negative request code shows the policy screen was started for a result.
        assertTrue(policy.requestCode >= 0);
        assertTrue(policy.intent.getStringExtra("item").contains("川A11111"));
        // An OK result from the policy screen finishes the garage as well.
        shadowOf(garage).receiveResult(policy.intent, Activity.RESULT_OK, new Intent());
        assertTrue(garage.isFinishing());
    }

    // ---- 3. Home's car strip -------------------------------------------------------------------

    @Test
    public void homeStripSelectsTheMiddleCarAndBooksItsMaintenance() throws Exception {
        Host.logIn();
        seedCar("川A11111", 111);
        seedCar("川B22222", 211);
        seedCar("川C33333", 311);
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("rs", false));
        // With three cars the strip opens at the middle one: index 2 of /3.
        Idle.until(() -> "川B 22222".equals(text(home, R.id.now_car_brand)));
        assertEquals("2", text(home, R.id.now_car_index));
        assertEquals("/3", text(home, R.id.total_car_number));
        assertEquals("大众 速腾", text(home, R.id.now_car_modal));
        // A swipe back one car, from the middle car's place to the first's, snaps to the first.
        HomeFragment strip = (HomeFragment) home.getSupportFragmentManager().getFragments().get(0);
        // brandStep is the scroll width of one car; the middle of three sits one step in.
        Idle.until(() -> strip.brandScroll.getScrollX() == strip.brandStep);
        // Scroll 0 selects the first car, 2 steps the third and 1 step the second, as the next
        // assertions trace.
        swipe(strip.brandScroll, 0);
        assertEquals("川A 11111", text(home, R.id.now_car_brand));
        assertEquals("1", text(home, R.id.now_car_index));
        swipe(strip.brandScroll, strip.brandStep * 2);
        assertEquals("川C 33333", text(home, R.id.now_car_brand));
        swipe(strip.brandScroll, strip.brandStep);
        assertEquals("川B 22222", text(home, R.id.now_car_brand));
        Host.screenshot(home, "home-strip");
        // buy_protect opens Maintenance for the selected middle car, shown with its car picker.
        clickId(home, R.id.buy_protect);
        Maintenance booking = follow(Maintenance.class);
        assertEquals(View.VISIBLE, booking.findViewById(R.id.pick_car).getVisibility());
        assertTrue(Host.texts(booking).contains("川B 22222"));
    }

    /** With 7 cars the strip opens at the middle (4th) car's place. */
    @Test
    public void homeStripOfSevenCarsOpensAtTheMiddleCar() throws Exception {
        Host.logIn();
        for (int i = 1; i <= 7; i++) {
            seedCar("川A1111" + i, 111);
        }
        Home home = Host.open(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("rs", false));
        // Seven cars open at the 4th, 3 steps in; with three it was the 2nd at 1 step, so the
        // strip starts at the middle car.
        Idle.until(() -> "4".equals(text(home, R.id.now_car_index)));
        HomeFragment strip = (HomeFragment) home.getSupportFragmentManager().getFragments().get(0);
        Idle.until(() -> strip.brandScroll.getScrollX() == strip.brandStep * 3);
    }

    /** A finger drag of the strip to scroll position x, let go. */
    static void swipe(android.widget.HorizontalScrollView strip, int x) {
        long now = SystemClock.uptimeMillis();
        // DOWN, a direct scrollTo and UP make a finished drag ending at x; settling lets the strip
        // snap and update the labels.
        strip.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        strip.scrollTo(x, 0);
        strip.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 10, 0));
        Idle.settle();
    }

    // ---- 4. book a maintenance -----------------------------------------------------------------

    @Test
    public void bookMaintenanceWithPlanTimeAndStore() throws Exception {
        Host.logIn();
        JSONObject car = seedCar("川A11111", 111);
        Maintenance booking = Host.open(Maintenance.class, new Intent(RuntimeEnvironment.getApplication(), Maintenance.class)
                .putExtra("car", car.toString()));
        // The default plan 小保养 and its goods load before anything is chosen.
        Idle.until(() -> "小保养".equals(text(booking, R.id.package_name)));
        Idle.until(() -> ((ViewGroup) booking.findViewById(R.id.goods_list)).getChildCount() > 0);
        Host.screenshot(booking, "maintenance");

        // Time is checked before store, so booking with neither asks for the time.
        click(booking, "立即预约");
        assertEquals("请选择保养时间", ShadowToast.getTextOfLatestToast());

        click(booking, "更换套餐");
        Plan plans = follow(Plan.class);
        RecyclerView planList = list(plans, R.id.plans);
        Idle.until(() -> planList.getAdapter().getItemCount() == 2);
        // view_detail in the 大保养 row opens its PlanDetail.
        Host.row(planList, row(planList, "大保养")).findViewById(R.id.view_detail).performClick();
        PlanDetail detail = follow(PlanDetail.class);
        Idle.until(() -> ((ViewGroup) detail.findViewById(R.id.goods_list)).getChildCount() > 0);
        assertEquals("(机油+三滤)", text(detail, R.id.plan_name));
        click(detail, "选择此套餐");
        // Results return innermost first: the detail to Plan, then Plan to the booking.
        answer(plans, detail);
        answer(booking, plans);
        Idle.until(() -> "大保养".equals(text(booking, R.id.package_name)));

        click(booking, "保养时间");
        PickTime time = follow(PickTime.class);
        // timePicker is set only after PickTime builds its view, so wait before using it.
        Idle.until(() -> time.timePicker != null);
        time.calendarView.setSelectedDate(java.util.Calendar.getInstance());
        // Today at hour 0 has always passed, so it is refused with a toast and PickTime stays
        // open.
        pickHour(time, 0);
        assertEquals("必须晚于当前时间！！", ShadowToast.getTextOfLatestToast());
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DATE, 1);
        time.calendarView.setSelectedDate(tomorrow);
        pickHour(time, 10);
        // Tomorrow at 10:00 is accepted and PickTime finishes with the chosen time.
        answer(booking, time);

        // With no store yet, booking toasts and also starts the store picker itself.
        click(booking, "立即预约");
        assertEquals("请选择保养门店", ShadowToast.getTextOfLatestToast());
        Intent storePick = Host.next();
        assertEquals(MerchantPickActivity.class.getName(), storePick.getComponent().getClassName());
        MerchantPickActivity stores = (MerchantPickActivity) Host.follow(storePick);
        // The picker's list is found by walking the views; its adapter may still be unset, hence
        // the null check in the wait.
        RecyclerView storeList = findList(stores.getWindow().getDecorView());
        Idle.until(() -> storeList.getAdapter() != null && has(storeList, "锦江汽车服务中心"));
        Host.tap(storeList, row(storeList, "锦江汽车服务中心"));
        answer(booking, stores);
        Idle.until(booking::isFinishing);

        // The booking finishes and starts Order with "book" 1, whose screen then selects tab 1.
        Intent orders = Host.next();
        assertEquals(Order.class.getName(), orders.getComponent().getClassName());
        assertEquals(1, orders.getIntExtra("book", 0));
        JSONObject booked = new JSONArray(Host.call("GET", "api/maintain/index", "size=20&page=0")).getJSONObject(0);
        assertEquals("锦江汽车服务中心", booked.getJSONObject("store").getString("name"));
        // The new maintenance order carries the 大保养 fee of 598.
        assertEquals(598.0, new JSONArray(Host.call("GET", "api/maintainorder/index", "size=20&page=0"))
                .getJSONObject(0).getJSONObject("maintainorder").getDouble("fee"), 0.001);
        Order screen = (Order) Host.follow(orders);
        assertEquals(1, screen.tabs.getSelectedTabPosition());
    }

    static void pickHour(PickTime time, int hour) {
        clickId(time, R.id.about_time);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.time_hour)).setValue(hour);
        dialog.findViewById(R.id.p_b).performClick();
        Idle.settle();
    }

    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                // A hidden list is passed over and the search goes on through later children.
                if (found != null && found.isShown()) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- 5. bookings ---------------------------------------------------------------------------

    @Test
    public void bookingsListCancelAndOpenTheStore() throws Exception {
        Host.logIn();
        JSONObject car = seedCar("川A11111", 111);
        seedBooking(car);
        seedBooking(car);
        // "book" 1 opens Order on the bookings tab.
        Order order = Host.open(Order.class, new Intent(RuntimeEnvironment.getApplication(), Order.class).putExtra("book", 1));
        RecyclerView bookings = (RecyclerView) order.bookingFragment.getView().findViewById(R.id.items);
        Idle.until(() -> bookings.getAdapter().getItemCount() == 2);
        Host.screenshot(order, "bookings");

        Host.row(bookings, 0).findViewById(R.id.store_detail).performClick();
        // Drains intents until a Merchant for the booked store appears; any other intent is
        // consumed on the way.
        Idle.until(() -> {
            Intent next = Host.next();
            return next != null && Merchant.class.getName().equals(next.getComponent().getClassName())
                    && next.getStringExtra("store").contains("锦江汽车服务中心");
        });

        Host.row(bookings, 0).findViewById(R.id.navigator).performClick();
        // No navigation app is installed here, so the row's navigator shows a dialog saying none
        // was found.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "没有找到导航应用"));
        ShadowDialog.getLatestDialog().dismiss();

        Host.row(bookings, 0).findViewById(R.id.cancel_button).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The positive button confirms the cancellation.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> bookings.getAdapter().getItemCount() == 1);
        assertEquals("保养预约取消成功", ShadowToast.getTextOfLatestToast());
        // Only bookings with status below 2 are counted, so one still-open booking remains.
        assertEquals(1, new JSONArray(Host.call("GET", "api/maintain/index", "size=20&page=0&query="
                + java.net.URLEncoder.encode("{\"maintain.status\":{\"<\":\"2\"}}", "UTF-8"))).length());

        // A booking cancelled elsewhere meanwhile: the stand-in's refusal is shown, the row stays.
        int id = new JSONArray(Host.call("GET", "api/maintain/index", "size=20&page=0")).getJSONObject(1)
                .getJSONObject("maintain").getInt("id");
        // The status change is made on the backend only, so the list still shows the row.
        Host.call("PUT", "api/maintain/status", "id=" + id);
        Host.row(bookings, 0).findViewById(R.id.cancel_button).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> "该预约已完成或已取消".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the row count is unchanged.
        assertEquals(1, bookings.getAdapter().getItemCount());
    }

    // ---- 6. records and pay --------------------------------------------------------------------

    @Test
    public void recordPaidByCoinShowsPaid() throws Exception {
        JSONObject member = Host.logIn();
        seedBooking(seedCar("川A11111", 111));
        // Gives the member 400 coins on the backend so coin covers the whole 338 fee.
        for (JSONObject row : Host.backend().members) {
            if (row.getInt("id") == member.getInt("id")) {
                row.put("money", 400);
            }
        }
        Order order = openRecords();
        RecyclerView records = records(order);
        Host.row(records, 0).findViewById(R.id.go_pay).performClick();
        Pay pay = follow(Pay.class);
        // 338.00 by coin leaves 0.00 cash; 400 − 338 leaves 62 coins, checked at the end.
        Idle.until(() -> "338.00".equals(text(pay, R.id.coin_pay)));
        assertEquals("0.00", text(pay, R.id.cash_pay));
        Host.screenshot(pay, "pay");
        click(pay, "确认支付");
        Idle.until(pay::isFinishing);
        // Pay's result tells Order to mark the record paid.
        answer(order, pay);
        assertEquals("已付款", ((TextView) Host.row(records, 0).findViewById(R.id.status_text)).getText().toString());
        assertEquals(62.0, new JSONObject(Host.call("GET", "api/member/coin", "")).getDouble("total_coin"), 0.001);
    }

    @Test
    public void payOpensWithAZeroFeeGivenAsANumber() {
        Host.logIn();
        // The fee comes as a double rather than a string and must still show 0.00.
        Pay pay = Host.open(Pay.class, new Intent(RuntimeEnvironment.getApplication(), Pay.class)
                .putExtra("fee", 0.0).putExtra("id", 1));
        Idle.until(() -> "0.00".equals(text(pay, R.id.coin_pay)));
        assertEquals("0.00", text(pay, R.id.cash_pay));
    }

    @Test
    public void payByWeChatOrAlipayStaysUnpaidAndTellsWhy() throws Exception {
        Host.logIn();
        seedBooking(seedCar("川A11111", 111));
        Order order = openRecords();
        Host.row(records(order), 0).findViewById(R.id.go_pay).performClick();
        Pay pay = follow(Pay.class);
        // This member has no coins, so all of the fee falls to cash.
        Idle.until(() -> "0.00".equals(text(pay, R.id.coin_pay)));

        // WeChat answers unpaid (cancelled): the mask closes, Pay stays.
        click(pay, "确认支付");
        // The mask shows while the WeChat request is out; the entry screen's answer closes it.
        Idle.until(() -> pay.maskPopup.popupWindow.isShowing());
        follow(WXPayEntryActivity.class);
        Idle.until(() -> !pay.maskPopup.popupWindow.isShowing());
        assertTrue(!pay.isFinishing());

        // A WeChat failure is told in a dialog.
        WXAPIFactory.setPayResultForTest(-1);
        try {
            click(pay, "确认支付");
            Idle.until(() -> pay.maskPopup.popupWindow.isShowing());
            follow(WXPayEntryActivity.class);
            Idle.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            WXAPIFactory.setPayResultForTest(BaseResp.ErrCode.ERR_USER_CANCEL);
        }
        assertTrue(Host.texts(pay).size() > 0);

        // Alipay's failure is toasted; its cancel says nothing and leaves the order unpaid.
        ShadowDialog.getLatestDialog().dismiss();
        // Position 1 of the pay ways selects Alipay for the next attempt.
        Host.tap(list(pay, R.id.pay_ways), 1);
        java.util.Map<String, String> failed = new java.util.HashMap<>();
        // Status "4000" with this memo comes back as the toast "支付失败，" followed by the memo.
        failed.put("resultStatus", "4000");
        failed.put("memo", "订单支付失败");
        PayTask.setPayResultForTest(failed);
        try {
            click(pay, "确认支付");
            Idle.until(() -> "支付失败，订单支付失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // null clears the forced Alipay result.
            PayTask.setPayResultForTest(null);
        }
        assertTrue(!pay.isFinishing());
        // After all three attempts the order's paid amount is still 0.
        assertEquals(0.0, new JSONArray(Host.call("GET", "api/maintainorder/index", "size=20&page=0"))
                .getJSONObject(0).getJSONObject("maintainorder").getDouble("pay"), 0.001);
    }

    @Test
    public void weChatPaidReachesPlanPayAsPaymentOver() {
        PlanPay planPay = Host.open(PlanPay.class, new Intent(RuntimeEnvironment.getApplication(), PlanPay.class)
                .putExtra("id", "1").putExtra("position", 3));
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        android.os.Bundle extras = new android.os.Bundle();
        paid.toBundle(extras);
        // The OK PayResp is passed as the entry's extras; it finishes at once and PlanPay then
        // finishes RESULT_OK, echoing position 3.
        WXPayEntryActivity entry = Host.open(WXPayEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(extras));
        assertTrue(entry.isFinishing());
        Idle.until(planPay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(planPay).getResultCode());
        assertEquals(3, shadowOf(planPay).getResultIntent().getIntExtra("position", -1));
    }

    static Order openRecords() {
        // "book" 0 opens the records tab; callers rely on exactly one record being listed.
        Order order = Host.open(Order.class, new Intent(RuntimeEnvironment.getApplication(), Order.class).putExtra("book", 0));
        Idle.until(() -> records(order).getAdapter().getItemCount() == 1);
        return order;
    }

    static RecyclerView records(Order order) {
        return (RecyclerView) order.recordFragment.getView().findViewById(R.id.items);
    }

    // ---- 7. comment on a paid record -----------------------------------------------------------

    @Test
    public void commentOnPaidRecordShowsOnRecordAndStore() throws Exception {
        JSONObject member = Host.logIn();
        seedBooking(seedCar("川A11111", 111));
        // Booking a car also creates its maintenance order, read here for its id.
        JSONObject record = new JSONArray(Host.call("GET", "api/maintainorder/index", "size=20&page=0")).getJSONObject(0);
        for (JSONObject row : Host.backend().members) {
            if (row.getInt("id") == member.getInt("id")) {
                row.put("money", 400);
            }
        }
        // The post must answer 423; status() returns the code without reading a body, so an error
        // code does not throw.
        assertEquals(423, status("POST", "api/maintainorder/wechat", "sign=1&coin=1&id="
                + record.getJSONObject("maintainorder").getInt("id")));
        Order order = openRecords();
        RecyclerView records = records(order);
        Host.row(records, 0).findViewById(R.id.go_comment).performClick();
        AddComment comment = follow(AddComment.class);
        click(comment, "提交评价");
        // Submitting with no stars chosen is refused with a toast.
        assertEquals("请给出您的星级评分", ShadowToast.getTextOfLatestToast());
        ViewGroup stars = (ViewGroup) comment.findViewById(R.id.star_group);
        // The fourth child of the star group.
        stars.getChildAt(3).performClick();
        // Adding the member's mobile makes the text unique on the store's comment page.
        String brief = "保养很快 " + member.getString("mobile");
        ((EditText) comment.findViewById(R.id.text_input)).setText(brief);
        click(comment, "提交评价");
        Idle.until(comment::isFinishing);
        answer(order, comment);
        // After the result comes back, the row shows has_comment and hides go_comment.
        assertEquals(View.VISIBLE, Host.row(records, 0).findViewById(R.id.has_comment).getVisibility());
        assertEquals(View.GONE, Host.row(records, 0).findViewById(R.id.go_comment).getVisibility());

        // Store 1 is the store seedBooking books, so the new comment must appear there.
        Comment storeComments = Host.open(Comment.class, new Intent(RuntimeEnvironment.getApplication(), Comment.class).putExtra("id", 1));
        Idle.until(() -> Host.texts(storeComments).contains(brief));
        Host.screenshot(storeComments, "store-comments");
    }

    static int status(String method, String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + Host.backend().port() + "/" + path).openConnection();
        http.setRequestMethod(method);
        // Sends the logged-in member's token in a "token" header.
        http.setRequestProperty("token", TokenManager.getToken(RuntimeEnvironment.getApplication()));
        http.setDoOutput(true);
        // Closing the stream ends the form body before the response code is read.
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return http.getResponseCode();
    }
}
