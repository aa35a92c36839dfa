/*
 * Drives the app's insurance screens under Robolectric against a backend reached through Host, and
 * checks each screen both by what it shows and by what the backend stored afterwards. Each test
 * logs in or adds a car through the backend's own calls and opens a screen with Host.open. It then
 * moves between screens by taking each started intent with next() and either handing it to
 * Host.follow or answering it with receiveResult. Idle.until and Idle.settle pace the main looper,
 * so asserts run only after asynchronous loads land. The helpers at the end build photos, pick
 * dates and shops, dispatch taps and wrap the backend's HTTP calls.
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
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;

import com.cynorio.car.R;
import com.cynorio.car.controllers.activities.Car.Pick;
import com.cynorio.car.controllers.activities.Insurance.InsuranceExplain;
import com.cynorio.car.controllers.activities.Insurance.InsuranceGrid;
import com.cynorio.car.controllers.fragments.InsuranceOfferFragment;
import com.cynorio.car.controllers.fragments.MyInsuranceFragment;

import host.Host;
import host.Idle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/** Insurance: the quote path, quotes and policies, an offer, paying it, the products, the plain screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsuranceJobsTest {

    /**
     * Typed as the identification code on ConfirmCar and later compared with the record the
     * backend saved, so every read-back assertion depends on it matching in both places.
     */
    private static final String VIN = "LSVAU2180N2123456";
    /**
     * HostInfo accepts this number, while hostInfoChecksInOrder shows that the same digits ending
     * in 1 instead of X get the same rejection toast.
     */
    private static final String ID_CARD = "11010519491231002X";

    /**
     * Runs before each test. It grants camera and storage permissions up front, so the photo flows
     * go straight to the camera or gallery intent with no prompt, and it stores the city whose id
     * the insurance screens read.
     */
    @Before
    public void grant() {
        Host.backend(); // before any app class reads the backend's address
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The city as Welcome stores a located one.
        new PrefStore(RuntimeEnvironment.getApplication()).putString("city_id", "33008")
                .putString("city_name", "成都市").putString("default_city_id", "33008");
    }

    // ---- 1. a quote, the whole path ----

    /** Legacy graphics: native BitmapFactory cannot read files on this JVM; screenshots are in the other tests. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void quoteRequestTakesTheWholePath() throws Exception {
        // Logs in first so the car added next belongs to this member, and later list calls return
        // only this member's cars and quotes.
        String mobile = Host.logIn().getString("mobile");
        String carId = addCar(mobile, "川A1Q001");

        InsuranceExplain explain = Host.open(InsuranceExplain.class, null);
        WebView page = explain.findViewById(R.id.wv_content);
        // The explain page loads its HTML asynchronously; waiting on getLastLoadDataWithBaseURL
        // makes the comparison see the backend's text rather than null.
        Idle.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertEquals(Host.backend().data.getJSONObject("webset").getString("insurance_explain"),
                shadowOf(page).getLastLoadDataWithBaseURL().data);
        explain.goBuy(null);

        // next() waits for the intent goBuy started, and Host.follow turns it into the running
        // grid activity.
        InsuranceGrid grid = (InsuranceGrid) Host.follow(next());
        RecyclerView companies = grid.findViewById(R.id.company);
        Idle.until(() -> companies.getAdapter().getItemCount() == 3);
        // The second company row passes its id to Pick as the id extra, checked here as 2 and
        // later saved as the quote's insurance field.
        Host.tap(companies, 1);
        Intent toPick = next();
        assertEquals("2", toPick.getStringExtra("id"));

        Pick pick = (Pick) Host.follow(toPick);
        RecyclerView cars = pick.findViewById(R.id.cars);
        Idle.until(() -> cars.getAdapter().getItemCount() == 1);
        Host.tap(cars, 0);

        // Tapping the car in Pick leads to ConfirmCar; settling lets it bind the chosen company's
        // name before its texts are read.
        ConfirmCar confirm = (ConfirmCar) Host.follow(next());
        Idle.settle();
        assertTrue(Host.texts(confirm).contains("人保财险"));
        this.<EditText>view(confirm, R.id.et_shibiema).setText(VIN);
        this.<EditText>view(confirm, R.id.et_fadongji).setText("E1234567");
        // DatePickerDialog months are zero-based, so 2019, 2, 5 is read back as 2019-03-05 in the
        // next test.
        pickDate(confirm, 2019, 2, 5);
        pickShop(confirm, 1, "成都一号店");
        confirm.findViewById(R.id.tv_photo).performClick();
        galleryPhoto(confirm);
        confirm.findViewById(R.id.btn_next).performClick();

        Intent toOwner = next();
        // The car record is read from the backend, not the screen, to prove btn_next saved the
        // typed values, the stored city and an uploaded licence image id above zero.
        JSONObject info = post("api/carinfo/query", "car=" + carId);
        assertEquals(VIN, info.getString("vincode"));
        assertEquals("E1234567", info.getString("engine"));
        assertEquals("33008", "" + info.getJSONObject("city").get("id"));
        assertTrue(info.getInt("license_image") > 0);
        // The shop picked with id 1 travels on as the store extra and ends up as the quote's store
        // field.
        assertEquals("1", toOwner.getStringExtra("store"));

        HostInfo owner = (HostInfo) Host.follow(toOwner);
        this.<EditText>view(owner, R.id.et_realname).setText("张三");
        this.<EditText>view(owner, R.id.et_idcard).setText(ID_CARD);
        this.<EditText>view(owner, R.id.et_phone).setText(mobile);
        // The front side goes through the camera path and the back side through the gallery path,
        // so both upload routes feed the owner_image and owner_image_opposite ids checked at the
        // end.
        owner.findViewById(R.id.fl_zhengmian).performClick();
        cameraPhoto(owner);
        owner.findViewById(R.id.fl_fanmian).performClick();
        galleryPhoto(owner);
        owner.findViewById(R.id.btn_next).performClick();

        SelectInsurance select = (SelectInsurance) Host.follow(next());
        RecyclerView covers = select.findViewById(R.id.rv_insurance);
        // Four covers load; positions 1 and 2 are toggled on, and position 2 then shows its nested
        // list of child options.
        Idle.until(() -> covers.getAdapter().getItemCount() == 4);
        covers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_insurance_parent).performClick();
        covers.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_insurance_parent).performClick();
        // Settling lets the expanded child list lay out; before layout,
        // findViewHolderForAdapterPosition on it would have no holder to return.
        Idle.settle();
        RecyclerView children = covers.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rv_insurance_child);
        children.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_insurance_child).performClick();
        Idle.settle();
        select.findViewById(R.id.btn_next).performClick();

        // Submitting opens GetOfferDetail. The quote itself is checked through the backend's list,
        // whose first row is this member's only quote.
        assertEquals(GetOfferDetail.class.getName(), next().getComponent().getClassName());
        JSONObject quote = get("api/iobook/index", "page=0&size=20").getJSONObject(0);
        assertEquals(carId, quote.getString("car_id"));
        assertEquals("2", quote.getString("insurance"));
        assertEquals("1", quote.getString("store"));
        assertEquals("33008", quote.getString("city"));
        assertEquals("张三", quote.getString("owner"));
        assertEquals(ID_CARD, quote.getString("owner_id"));
        assertEquals(mobile, quote.getString("owner_mobile"));
        assertTrue(quote.getInt("owner_image") > 0 && quote.getInt("owner_image_opposite") > 0);
        assertEquals("4250.00", quote.getString("price")); // 950 compulsory + 2100 + 1200
        // Two commercial entries, one per parent cover toggled on at positions 1 and 2.
        assertEquals(2, quote.getJSONArray("commercial").length());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void confirmCarChecksInOrderThenReadsTheSavedRecordBack() throws Exception {
        String mobile = Host.logIn().getString("mobile");
        String carId = addCar(mobile, "川A1Q002");
        // Opened with no intent, ConfirmCar has no car, so the very first check on btn_next is the
        // car check.
        ConfirmCar noCar = Host.open(ConfirmCar.class, null);
        noCar.findViewById(R.id.btn_next).performClick();
        assertEquals("请选择车辆", ShadowToast.getTextOfLatestToast());

        ConfirmCar confirm = openConfirmCar(carId);
        // Each pass fills the field whose toast the previous pass expected and then expects the
        // next toast, which shows the checks run in exactly this order; for example, step 1 types
        // the VIN and then expects the engine-number toast.
        String[] toasts = {"请输入车辆识别码", "请输入发动机号", "请选择车辆注册时间", "请选择购险门店", "请上传行驶证照片"};
        for (int step = 0; step < toasts.length; step++) {
            if (step == 1) this.<EditText>view(confirm, R.id.et_shibiema).setText(VIN);
            if (step == 2) this.<EditText>view(confirm, R.id.et_fadongji).setText("E7654321");
            if (step == 3) pickDate(confirm, 2019, 2, 5);
            if (step == 4) confirm.findViewById(R.id.ll_gouxian).performClick(); // not bought at a store
            confirm.findViewById(R.id.btn_next).performClick();
            assertEquals(toasts[step], ShadowToast.getTextOfLatestToast());
        }
        confirm.findViewById(R.id.tv_photo).performClick();
        galleryPhoto(confirm);
        confirm.findViewById(R.id.btn_next).performClick();
        Intent toOwner = next();
        assertEquals(HostInfo.class.getName(), toOwner.getComponent().getClassName());
        // No shop was picked, so the store extra is absent.
        assertNull(toOwner.getStringExtra("store"));

        // The saved record is read back; only the engine number changes.
        ConfirmCar again = openConfirmCar(carId);
        // The saved record loads into the form asynchronously; waiting for the VIN to appear
        // proves the identification code was read back.
        Idle.until(() -> VIN.equals(this.<EditText>view(again, R.id.et_shibiema).getText().toString()));
        // Picked as 2019, month 2, day 5 earlier; the zero-based month shows as 03.
        assertEquals("2019-03-05", this.<TextView>view(again, R.id.tv_date).getText().toString());
        this.<EditText>view(again, R.id.et_fadongji).setText("E0000001");
        again.findViewById(R.id.ll_gouxian).performClick();
        again.findViewById(R.id.btn_next).performClick();
        assertEquals(HostInfo.class.getName(), next().getComponent().getClassName());
        // The backend record shows that the new engine number replaced the old one while the VIN
        // stayed, with no new licence photo chosen on this form.
        JSONObject info = post("api/carinfo/query", "car=" + carId);
        assertEquals("E0000001", info.getString("engine"));
        assertEquals(VIN, info.getString("vincode"));

        // Another car, with no record, picked on the same form: the first car's licence photo is not sent for it.
        addCar(mobile, "川A1Q008");
        // Row 1 of the member's car list is handed back as the picked car; the VIN field clearing
        // below shows it is a car without a saved record.
        String other = get("api/car/index", "size=30").getJSONObject(1).toString();
        again.findViewById(R.id.ll_pickcar).performClick();
        // The pick result is delivered straight to the form as a car extra, the way Pick answers
        // the request.
        shadowOf(again).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("car", other));
        Idle.until(() -> this.<EditText>view(again, R.id.et_shibiema).getText().length() == 0);
        this.<EditText>view(again, R.id.et_shibiema).setText(VIN);
        this.<EditText>view(again, R.id.et_fadongji).setText("E7654321");
        pickDate(again, 2019, 2, 5);
        again.findViewById(R.id.btn_next).performClick();
        // Every field is filled again, yet the licence photo is still missing, so the photo
        // uploaded for the first car was dropped when the car changed.
        assertEquals("请上传行驶证照片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostInfoChecksInOrder() throws Exception {
        // Opened with only car, city and company extras, so the checks run on an empty owner form.
        HostInfo owner = Host.open(HostInfo.class, new Intent(RuntimeEnvironment.getApplication(), HostInfo.class)
                .putExtra("car_id", "1").putExtra("city", "33008").putExtra("id", "1"));
        Host.screenshot(owner, "host-info");
        // Each row pairs a value typed into fields[step] with the toast then expected. Row 0 types
        // nothing and row 2 retypes the id card, so each field is shown to be validated before the
        // next one is checked.
        String[][] steps = {{null, "请输入真实姓名"}, {"张三", "请输入正确的证件号码"},
                {"110105194912310021", "请输入正确的证件号码"}, {ID_CARD, "请输入正确的手机号码"},
                {"12345678901", "请输入正确的手机号码"}, {"13800000000", "请上传身份证正面照片"}};
        // fields[0] is never read, because steps[0][0] is null.
        int[] fields = {0, R.id.et_realname, R.id.et_idcard, R.id.et_idcard, R.id.et_phone, R.id.et_phone};
        for (int step = 0; step < steps.length; step++) {
            if (steps[step][0] != null) this.<EditText>view(owner, fields[step]).setText(steps[step][0]);
            owner.findViewById(R.id.btn_next).performClick();
            assertEquals(steps[step][1], ShadowToast.getTextOfLatestToast());
        }
    }

    /** Legacy graphics, where even an empty file decodes as a picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void hostInfoKeepsNoPhotoWhenTheCameraIsLeft() throws Exception {
        HostInfo owner = Host.open(HostInfo.class, new Intent(RuntimeEnvironment.getApplication(), HostInfo.class)
                .putExtra("car_id", "1").putExtra("city", "33008").putExtra("id", "1"));
        this.<EditText>view(owner, R.id.et_realname).setText("张三");
        this.<EditText>view(owner, R.id.et_idcard).setText(ID_CARD);
        this.<EditText>view(owner, R.id.et_phone).setText("13800000000");
        owner.findViewById(R.id.fl_zhengmian).performClick();
        // Cancelling the camera leaves the file it was given empty; the front placeholder label
        // stays visible and the front photo is still required.
        shadowOf(owner).receiveResult(openCamera(), Activity.RESULT_CANCELED, null);
        Idle.settle();
        assertEquals(View.VISIBLE, owner.findViewById(R.id.tv_zhengmian).getVisibility());
        owner.findViewById(R.id.btn_next).performClick();
        assertEquals("请上传身份证正面照片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectInsuranceNeedsACoverageOrTheLastPlan() throws Exception {
        String mobile = Host.logIn().getString("mobile");
        String carId = addCar(mobile, "川A1Q003");
        // Every owner detail the earlier screens would pass is supplied directly as extras, so
        // only the coverage choice is under test.
        SelectInsurance select = Host.open(SelectInsurance.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectInsurance.class).putExtra("car_id", carId).putExtra("city", "33008").putExtra("insurance", "1")
                .putExtra("owner", "张三").putExtra("owner_id", ID_CARD).putExtra("owner_mobile", mobile)
                .putExtra("owner_image", "701").putExtra("owner_image_opposite", "702"));
        RecyclerView covers = select.findViewById(R.id.rv_insurance);
        Idle.until(() -> covers.getAdapter().getItemCount() == 4);
        Host.screenshot(select, "select-insurance");
        // With no cover chosen and no last-plan option, the commercial-cover toast blocks the
        // step.
        select.findViewById(R.id.btn_next).performClick();
        assertEquals("请选择商业险", ShadowToast.getTextOfLatestToast());

        // Choosing the last plan alone is enough. The quote is stored with like_last 1 and priced
        // 950.00, the compulsory part with no commercial covers, against 4250.00 in the full path.
        select.findViewById(R.id.ll_gouxian).performClick();
        select.findViewById(R.id.btn_next).performClick();
        // The offer test later opens GetOfferDetail with this same from value and no id, and sees
        // its empty layout.
        assertEquals("SelectInsurance", next().getStringExtra("from"));
        JSONObject quote = get("api/iobook/index", "page=0&size=20").getJSONObject(0);
        assertEquals("1", quote.getString("like_last"));
        assertEquals("950.00", quote.getString("price"));
    }

    // ---- 2. quotes and policies ----

    @Test
    public void quotesAndPoliciesListTheirRowsAndTakeResultsBack() throws Exception {
        String mobile = Host.logIn().getString("mobile");
        String carId = addCar(mobile, "川A1Q004");
        // Three quotes of one car; only the first is paid, leaving two open quotes and one policy.
        String paid = quote(carId), open = quote(carId), refused = quote(carId);
        // member returns the backend's own member object, so this balance is what the pay call of
        // type 0 draws on.
        member(mobile).put("money", 10000);
        call("POST", "api/iobook/pay", "id=" + paid + "&type=0");

        MyInsuranceActivity screen = Host.open(MyInsuranceActivity.class, null);
        InsuranceOfferFragment offers = null;
        MyInsuranceFragment orders = null;
        // The two lists are found by type among the activity's fragments so that their rows can be
        // checked separately.
        for (Object fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InsuranceOfferFragment) offers = (InsuranceOfferFragment) fragment;
            else if (fragment instanceof MyInsuranceFragment) orders = (MyInsuranceFragment) fragment;
        }
        RecyclerView quoteRows = offers.items, policyRows = orders.items;
        // Both fragments load independently, so the wait covers both counts together.
        Idle.until(() -> quoteRows.getAdapter().getItemCount() == 2 && policyRows.getAdapter().getItemCount() == 1);
        Host.screenshot(screen, "my-insurance");
        Idle.settle();
        quoteRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content).performClick();
        Intent toRefused = next();
        // Row 0 is the last quote created, so open quotes are listed newest first. The intent
        // carries the quote id, tab 1 and the row's position.
        assertEquals(refused, toRefused.getStringExtra("id"));
        assertEquals(1, toRefused.getIntExtra("tab", 0));
        assertEquals(0, toRefused.getIntExtra("position", -1));
        // RESULT_CHANGED with position 0 removes that row at once, without a reload, as the count
        // read right after shows.
        shadowOf(screen).receiveResult(toRefused, GetOfferDetail.RESULT_CHANGED, new Intent().putExtra("position", 0));
        assertEquals(1, quoteRows.getAdapter().getItemCount());
        Idle.settle();
        quoteRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content).performClick();
        Intent toPaid = next();
        assertEquals(open, toPaid.getStringExtra("id"));
        // RESULT_OK on the last open row empties the list, shows the no-data view and moves the
        // tab layout to its second tab.
        shadowOf(screen).receiveResult(toPaid, Activity.RESULT_OK, new Intent().putExtra("position", 0));
        assertEquals(View.VISIBLE, offers.noData.getVisibility());
        assertEquals(1, ((android.support.design.widget.TabLayout) screen.findViewById(R.id.tablayout)).getSelectedTabPosition());

        // Policy rows react to a click on the whole item view and pass tab 2 with the paid quote's
        // id.
        policyRows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toPolicy = next();
        assertEquals(paid, toPolicy.getStringExtra("id"));
        assertEquals(2, toPolicy.getIntExtra("tab", 0));
    }

    // ---- 3. an offer ----

    @Test
    public void offerShowsItsPricesAndARefusalReopensConfirmCar() throws Exception {
        String mobile = Host.logIn().getString("mobile");
        String carId = addCar(mobile, "川A1Q005");
        // One quote of insurance 1, priced 950 + 2100 + 1200 by the quote helper.
        String id = quote(carId);
        GetOfferDetail offer = Host.open(GetOfferDetail.class, new Intent(RuntimeEnvironment.getApplication(),
                GetOfferDetail.class).putExtra("id", id).putExtra("tab", 1).putExtra("position", 0));
        RecyclerView covers = offer.findViewById(R.id.rv_offer_detail);
        Idle.until(() -> covers.getAdapter().getItemCount() == 4);
        Idle.settle();
        Host.screenshot(offer, "offer");
        java.util.List<String> texts = Host.texts(offer);
        // 3300.00 is 4250.00 less the 950 compulsory part, that is 2100 + 1200; both totals, the
        // plate and the company name are expected on screen.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("4250.00", "¥3300.00", "425.00",
                "川A1Q005", "平安保险", "¥4250.00")));
        // The cover price may show with or without the currency sign, so either form is accepted.
        assertTrue(texts.toString(), texts.contains("¥2100.00") || texts.contains("2100.00"));
        // The first cover's holder rebound to a cover not offered, as on recycling: unchosen, no price.
        RecyclerView.ViewHolder row = covers.findViewHolderForAdapterPosition(0);
        // Binding position 3 onto position 0's holder checks that the adapter clears the radio and
        // hides the price for a cover not in the offer, rather than keeping the state of the
        // earlier bind.
        covers.getAdapter().onBindViewHolder(row, 3);
        assertFalse(((RadioButton) row.itemView.findViewById(R.id.rb_insurance)).isChecked());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.tv_money).getVisibility());

        // Paying passes the quote id to PlanPay, and the phone number starts a dial intent.
        offer.findViewById(R.id.tv_pay).performClick();
        Intent toPay = next();
        assertEquals(PlanPay.class.getName(), toPay.getComponent().getClassName());
        assertEquals(id, toPay.getStringExtra("id"));
        offer.findViewById(R.id.phone_number).performClick();
        assertEquals(Intent.ACTION_DIAL, next().getAction());

        offer.findViewById(R.id.not_accept).performClick();
        sheet().getContentView().findViewById(R.id.btn_post).performClick();
        Intent toConfirm = next();
        assertEquals(ConfirmCar.class.getName(), toConfirm.getComponent().getClassName());
        assertEquals(carId, toConfirm.getStringExtra("car_id"));
        assertEquals("1", toConfirm.getStringExtra("insurance"));
        // The offer screen sets RESULT_CHANGED, which the list that opened it answers by dropping
        // the row, as in the list test.
        assertEquals(GetOfferDetail.RESULT_CHANGED, shadowOf(offer).getResultCode());
        // The filter asks for unpaid quotes; none remain, so the refused quote no longer counts as
        // open.
        assertEquals(0, get("api/iobook/index", "query=" + enc("{\"iobook.pay_status\":0}")).length());

        // Refusing it again: the stand-in's message.
        GetOfferDetail stale = Host.open(GetOfferDetail.class, new Intent(RuntimeEnvironment.getApplication(),
                GetOfferDetail.class).putExtra("id", id).putExtra("tab", 1).putExtra("position", 0));
        RecyclerView staleCovers = stale.findViewById(R.id.rv_offer_detail);
        Idle.until(() -> staleCovers.getAdapter().getItemCount() == 4);
        // Refusing the same id again brings the backend's already-handled message as a toast,
        // awaited because the call returns asynchronously.
        stale.findViewById(R.id.not_accept).performClick();
        sheet().getContentView().findViewById(R.id.btn_post).performClick();
        Idle.until(() -> "该报价已处理".equals(ShadowToast.getTextOfLatestToast()));

        // With no id but from set to SelectInsurance, the screen shows its empty layout and hides
        // the full one.
        GetOfferDetail pending = Host.open(GetOfferDetail.class, new Intent(RuntimeEnvironment.getApplication(),
                GetOfferDetail.class).putExtra("from", "SelectInsurance"));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.ll_empty).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.fl_full).getVisibility());
    }

    // ---- 4. paying an offer ----

    @Test
    public void payingAnOfferNeedsAWayAndCoinSettlesIt() throws Exception {
        String mobile = Host.logIn().getString("mobile");
        String id = quote(addCar(mobile, "川A1Q006"));
        // Position 3 is a row index the screen must hand back unchanged in its result.
        PlanPay pay = Host.open(PlanPay.class, new Intent(RuntimeEnvironment.getApplication(), PlanPay.class)
                .putExtra("id", id).putExtra("position", 3));
        Idle.until(() -> "4250.00".equals(this.<TextView>view(pay, R.id.tv_money).getText().toString()));
        Host.screenshot(pay, "plan-pay");
        // No payment method is chosen yet, so the first press only warns.
        pay.findViewById(R.id.btn_pay).performClick();
        assertEquals("请选择付款方式", ShadowToast.getTextOfLatestToast());

        java.util.Map<String, String> failed = new java.util.HashMap<>();
        failed.put("resultStatus", "4000");
        failed.put("memo", "订单支付失败");
        // PayTask's result is fixed for this block, and the toast joins the failure prefix with
        // the memo. The finally block resets it, so later presses and other tests get the default
        // behaviour.
        com.alipay.sdk.app.PayTask.setPayResultForTest(failed);
        try {
            pay.findViewById(R.id.ll_zfb_pay).performClick();
            pay.findViewById(R.id.btn_pay).performClick();
            Idle.until(() -> "支付失败，订单支付失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            com.alipay.sdk.app.PayTask.setPayResultForTest(null);
        }
        pay.findViewById(R.id.btn_pay).performClick(); // unpaid: cancelled in the payment app
        Idle.settle();
        assertTrue(!pay.isFinishing());

        // With the balance raised to 5000, at least the 4250.00 price, the next press completes:
        // the screen finishes with RESULT_OK, hands back position 3, and one order appears.
        member(mobile).put("money", 5000);
        pay.findViewById(R.id.btn_pay).performClick();
        Idle.until(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(3, shadowOf(pay).getResultIntent().getIntExtra("position", -1));
        assertEquals(1, get("api/insuranceorder/index", "page=0&size=20").length());
    }

    // ---- 5. insurance products ----

    @Test
    public void productsOfTheStoredCityAndTheirDetail() throws Exception {
        // Removing the stored member logs the app out, so the get-price and get-offer buttons
        // below lead to Login.
        new PrefStore(RuntimeEnvironment.getApplication()).remove("member");
        InsuranceActivity list = Host.open(InsuranceActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.rv_insurance);
        // The products are those of the city stored in grant: two rows.
        Idle.until(() -> rows.getAdapter().getItemCount() == 2);
        Host.screenshot(list, "insurance-products");
        Host.tap(rows, 1);
        InsuranceDetailActivity detail = (InsuranceDetailActivity) Host.follow(next());
        assertTrue(Host.texts(detail).containsAll(java.util.Arrays.asList("新车专享", "新车首年优惠")));
        assertEquals("<p>新车购置一年内可投保。</p>",
                shadowOf((WebView) detail.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data);

        // Switching the stored city id changes which products the new list loads: one product for
        // this id.
        new PrefStore(RuntimeEnvironment.getApplication()).putString("city_id", "1001");
        InsuranceNewActivity products = Host.open(InsuranceNewActivity.class, null);
        RecyclerView items = products.findViewById(R.id.rv_insurance);
        Idle.until(() -> items.getAdapter().getItemCount() == 1);
        // tv_get_price and sd_adv are separate targets inside one row, so each tap is aimed at
        // that child's centre through the list's own touch dispatch.
        tap(items, 0, R.id.tv_get_price);
        assertEquals(Login.class.getName(), next().getComponent().getClassName());
        tap(items, 0, R.id.sd_adv);
        InsuranceDetailNewActivity newDetail = (InsuranceDetailNewActivity) Host.follow(next());
        assertTrue(Host.texts(newDetail).contains("京城畅行险"));
        newDetail.findViewById(R.id.btn_get_offer).performClick();
        assertEquals(Login.class.getName(), next().getComponent().getClassName());

        // After logging in and adding a car, the same button goes to Pick instead, carrying from
        // insurance_detail and product id 3.
        String carId = addCar(Host.logIn().getString("mobile"), "川A1Q007");
        tap(items, 0, R.id.tv_get_price);
        Intent toPick = next();
        assertEquals(Pick.class.getName(), toPick.getComponent().getClassName());
        assertEquals("insurance_detail", toPick.getStringExtra("from"));
        assertEquals("3", toPick.getStringExtra("id"));
        String car = get("api/car/index", "size=30").getJSONObject(0).toString();
        // Opened from Mine with a car item already chosen, the get-price button skips Pick and
        // passes that item straight to ConfirmCar.
        InsuranceNewActivity fromGarage = Host.open(InsuranceNewActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), InsuranceNewActivity.class).putExtra("from", "Mine").putExtra("item", car));
        RecyclerView garageItems = fromGarage.findViewById(R.id.rv_insurance);
        Idle.until(() -> garageItems.getAdapter().getItemCount() == 1);
        tap(garageItems, 0, R.id.tv_get_price);
        Intent toConfirm = next();
        assertEquals(ConfirmCar.class.getName(), toConfirm.getComponent().getClassName());
        assertEquals(car, toConfirm.getStringExtra("item"));
        ConfirmCar confirm = (ConfirmCar) Host.follow(toConfirm);
        // ConfirmCar shows the plate with a space after its first two characters.
        assertTrue(Host.texts(confirm).contains("川A 1Q007"));
        Host.screenshot(confirm, "confirm-car");
        // The item passed on is the one car this member added.
        assertEquals(carId, "" + new JSONObject(car).getJSONObject("car").getInt("id"));
    }

    // ---- 6. the plain screens ----

    @Test
    public void myInsuranceNewAndViolationQueryOpenWithTheirLayouts() throws Exception {
        // Both screens only need to open with their titles; MyInsuranceNew also shows its empty
        // message.
        MyInsuranceNew mine = Host.open(MyInsuranceNew.class, null);
        assertTrue(Host.texts(mine).containsAll(java.util.Arrays.asList("我的保险", "暂无保险信息")));
        Host.screenshot(mine, "my-insurance-new");
        ViolationQueryActivity violations = Host.open(ViolationQueryActivity.class, null);
        assertTrue(Host.texts(violations).contains("违章查询"));
        assertNotNull(violations.findViewById(R.id.wv_content));
        Host.screenshot(violations, "violation-query");
    }

    // ---- helpers ----


    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity activity, int id) {
        // The caller's type argument picks the view type, so a wrong type fails with
        // ClassCastException where the result is used.
        return (T) activity.findViewById(id);
    }

    private static Intent next() {
        // A one-slot array holds the intent because the lambda cannot assign a local variable; the
        // wait ends at the first non-null Host.next().
        Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = Host.next()) != null);
        return next[0];
    }

    private ConfirmCar openConfirmCar(String carId) throws Exception {
        String car = null;
        // Searches the member's cars, up to 30, for the one with this id, and passes its whole
        // JSON row as item, with company id 1 fixed.
        JSONArray cars = get("api/car/index", "size=30");
        for (int i = 0; i < cars.length(); i++) {
            if (cars.getJSONObject(i).getJSONObject("car").getString("id").equals(carId)) car = cars.getJSONObject(i).toString();
        }
        ConfirmCar confirm = Host.open(ConfirmCar.class, new Intent(RuntimeEnvironment.getApplication(), ConfirmCar.class)
                .putExtra("item", car).putExtra("id", "1").putExtra("name", "平安保险").putExtra("from", "insurance_detail"));
        // Settling lets the form load any saved record before the caller asserts.
        Idle.settle();
        return confirm;
    }

    /** A quote of the member's car with two covers, through the stand-in: 950 + 2100 + 1200. */
    private static String quote(String carId) throws Exception {
        // The commercial list is URL-encoded JSON naming two covers, the second with a child
        // option, which matches the two commercial covers seen on screen.
        return post("api/iobook/add", "car_id=" + carId + "&insurance=1&store=1&city=33008&owner=" + enc("张三")
                + "&owner_id=" + ID_CARD + "&owner_mobile=13800000000&owner_image=701&owner_image_opposite=702"
                + "&commercial=" + enc("[{\"cid\":2},{\"cid\":3,\"children\":32}]")).getString("id");
    }

    private static JSONObject member(String mobile) {
        // Returns the object held in the backend's member list, so callers change the member's
        // money there directly; an unknown mobile fails the test with that mobile as the message.
        for (JSONObject member : Host.backend().members) {
            if (member.optString("mobile").equals(mobile)) return member;
        }
        throw new AssertionError(mobile);
    }

    private static void tap(RecyclerView list, int position, int id) {
        // Settling first lays out the row, so findViewByPosition finds it.
        Idle.settle();
        View target = list.getLayoutManager().findViewByPosition(position).findViewById(id);
        // Coordinates are made relative to the list. For example, a target at window x 120 with
        // width 100, in a list at x 20, is touched at 120 - 20 + 50 = 150.
        int[] at = new int[2], origin = new int[2];
        target.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        touch(list, at[0] - origin[0] + target.getWidth() / 2f, at[1] - origin[1] + target.getHeight() / 2f);
    }

    private static void touch(RecyclerView list, float x, float y) {
        // Down and up share coordinates and are 50 ms apart, far short of a long press, so the
        // child sees a click; settling then runs whatever the click posted.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Idle.settle();
    }

    private static void pickDate(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.ll_pickdate).performClick();
        // The click opens a DatePickerDialog, taken here as the latest dialog shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.settle(); // the dialog hands the click on through the main looper
    }

    private static void pickShop(Activity activity, int id, String name) {
        activity.findViewById(R.id.ll_gouxian_mendian).performClick();
        // The shop list is answered directly with an id and a name, the way SelectShopList returns
        // them.
        Intent toShops = next();
        assertEquals(SelectShopList.class.getName(), toShops.getComponent().getClassName());
        shadowOf(activity).receiveResult(toShops, Activity.RESULT_OK,
                new Intent().putExtra("id", id).putExtra("name", name));
    }

    private static File photoFile() throws Exception {
        // A real 800 by 500 JPEG in a temp file, so decoding and uploading see a valid picture.
        File file = File.createTempFile("photo", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static PopupWindow sheet() {
        // The action sheets are PopupWindows, and the latest one shown is the one just opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** From the open action sheet: 从相册选择, then the gallery hands back a picture. */
    private static void galleryPhoto(Activity activity) throws Exception {
        sheet().getContentView().findViewById(R.id.gallery_button).performClick();
        Intent toGallery = next();
        assertEquals(Intent.ACTION_GET_CONTENT, toGallery.getAction());
        shadowOf(activity).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
        // Waiting for the upload-success toast and then clearing toasts keeps the next check from
        // reading this one.
        Idle.until(() -> "图片上传成功".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** From the open action sheet: 拍照; the camera writes into the file it was given. */
    private static void cameraPhoto(Activity activity) throws Exception {
        Intent toCamera = openCamera();
        File newest = null;
        // The activity creates an empty file in its pictures directory for the camera. The newest
        // empty file is taken as that target, and the JPEG is written into it the way a camera
        // would.
        for (File file : activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            if (file.length() == 0 && (newest == null || file.lastModified() >= newest.lastModified())) {
                newest = file;
            }
        }
        try (InputStream in = new java.io.FileInputStream(photoFile()); OutputStream out = new FileOutputStream(newest)) {
            in.transferTo(out);
        }
        // The result carries no data, because the activity reads the photo from the file it chose.
        shadowOf(activity).receiveResult(toCamera, Activity.RESULT_OK, null);
        Idle.until(() -> "图片上传成功".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** From the open action sheet: 拍照, with a camera app installed; the camera's intent. */
    private static Intent openCamera() throws Exception {
        // Installing a camera app lets the capture intent resolve, so the sheet's camera button
        // starts it.
        Host.installCamera();
        sheet().getContentView().findViewById(R.id.camera_button).performClick();
        Intent toCamera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.getAction());
        return toCamera;
    }

    // The stand-in's own calls, with this device's token, for what other screens set up.

    private static Object call(String method, String path, String form) throws Exception {
        // A leading bracket means an array. An empty body becomes an empty object, so post callers
        // always get a JSONObject.
        String body = Host.call(method, path, form == null ? "" : form).trim();
        return body.startsWith("[") ? new JSONArray(body) : new JSONObject(body.isEmpty() ? "{}" : body);
    }

    private static JSONArray get(String path, String form) throws Exception {
        // Used only for paths whose body is a JSON array.
        return (JSONArray) call("GET", path, form);
    }

    private static JSONObject post(String path, String form) throws Exception {
        return (JSONObject) call("POST", path, form);
    }

    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String addCar(String mobile, String carNo) throws Exception {
        // Adds a car with a fixed model, mileage and start time and returns its id; the plate is
        // URL-encoded because it holds non-ASCII characters.
        return post("api/car/add", "car_modal=111&car_no=" + enc(carNo) + "&mileage=1000&start_time=1551744000").getString("id");
    }
}
