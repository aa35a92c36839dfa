/*
 * Gathers and submits registration details for one of the member's cars: VIN text, engine text,
 * registration date, city, a license photo, the guohuRadio flag and, when gouxianRadio is checked,
 * a shop. A car arrives as a JSON string, from the "item" extra, from the Pick screen or from a
 * match found by selectCarById, and fillCarInfo shows it and calls loadCarDetail, which fetches
 * any saved record and either fills the form or clears it. submit validates the form and then
 * calls updateRecord when loadCarDetail left a recordId, or createRecord otherwise; both open
 * HostInfo when the server answers 200. Child screens for city, shop, car, insurance, camera and
 * gallery all come back through onActivityResult, keyed by request code, and a new photo is
 * uploaded at once so that licenseImage holds the server's image id. Form state lives in instance
 * fields shared by the view listeners and the asynchronous response callbacks.
 */
package com.cynorio.car.controllers.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.media.image.ImageUtils;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.CustomPopup;

import com.loopj.android.http.RequestParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.CarApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.api.RegionApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Car.Pick;
import com.cynorio.car.controllers.activities.Insurance.InsuranceGrid;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmCar extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The city and
     * car pickers use the bare codes 5 and 6 instead, so any new code must avoid 1 to 6 and 99.
     */
    public final static int REQUEST_CAMERA = 1;
    public final static int REQUEST_GALLERY = 2;
    public final static int REQUEST_SHOP = 3;
    public final static int REQUEST_HOST_INFO = 4;
    public final static int REQUEST_INSURANCE = 99;

    /**
     * Photo source sheet built by initPopup; its camera and gallery buttons lead to openCamera and
     * openGallery.
     */
    private CustomPopup actionSheet;
    private CustomPopup secondActionSheet;

    private Button nextButton;

    private EditText vinEdit;
    private EditText engineEdit;
    private TextView dateText;
    private LinearLayout dateLayout;
    private SimpleDraweeView photoImage;
    private TextView photoHint;
    private LinearLayout guohuLayout;
    private RadioButton guohuRadio;
    private LinearLayout gouxianLayout;
    private RadioButton gouxianRadio;
    private LinearLayout shopLayout;
    private TextView shopText;
    private SimpleDraweeView carLogo;
    private TextView plateText;
    private TextView brandText;
    private LinearLayout cityLayout;
    private TextView cityText;
    private TextView insuranceText;

    /**
     * Path of the photo being handled. openCamera sets it to the camera's target file,
     * onActivityResult replaces it with the gallery path and then with the path of the resized
     * copy, and uploadPhoto does nothing while it is null or empty.
     */
    private String photoPath;
    private String brandName = "";
    private String carNo = "";
    /**
     * Today's date from initDate, used only as the date picker's starting selection. month is
     * zero-based as Calendar returns it, so January is 0.
     */
    public int year;
    public int month;
    public int day;
    public Calendar calendar;
    private ProgressDialog progressDialog;

    /**
     * Holds the license image id as a string. It starts empty, is set by loadCarDetail or a
     * successful upload, and is emptied by clearForm and when an upload starts.
     */
    private String licenseImage = "";
    /**
     * License image id as loaded from the saved record; updateRecord compares it with licenseImage
     * to decide whether to send license_image.
     */
    private int licenseImageId;
    /**
     * Server _id of the saved record for the chosen car. loadCarDetail sets it and clearForm nulls
     * it; a non-empty value makes submit update rather than create.
     */
    private String recordId;
    /**
     * Seeded from the "id" extra, replaced by a non-empty "insurance" extra or by the
     * InsuranceGrid result, and passed to HostInfo as "id".
     */
    private String insuranceId;
    private String insuranceName;
    /**
     * Stays -1 until fillCarInfo reads a car id; submit refuses to continue while it is -1.
     */
    private int carId = -1;
    private String cityId;
    private String cityName;
    /**
     * Values as last loaded by loadCarDetail, kept so that updateRecord sends only changed fields.
     * startTime is the yyyy-MM-dd text of the saved date and is compared with the date label's
     * text.
     */
    private String vinCode;
    private String engineNo;
    private int transfer;
    private String startTime;
    /**
     * Stays -1 until a shop is picked; it is sent to HostInfo as "store" only when gouxianRadio is
     * checked.
     */
    private int shopId = -1;
    /**
     * Set by updateRecord for each changed field it finds, and reset by fillCarInfo and clearForm.
     */
    private boolean mDirty = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity; it is handed to the
     * action sheet builder.
     */
    private final Handler mHandler = new Handler();
    private boolean mLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews reads views and intent extras, so it runs after super.onCreate.
        super.onCreate(savedInstanceState);
        setTitle("车辆信息确认");
        initViews();
    }

    /**
     * Becomes true once fillCarInfo reads a car object with an id. submit and selectCarById both
     * check it, and nothing in this class sets it back to false.
     */
    boolean carSelected = false;

    private void initViews() {
        // The "id" extra seeds insuranceId; a non-empty "insurance" extra read later in this
        // method takes precedence.
        insuranceId = getIntent().getStringExtra("id");
        if (getIntent().hasExtra("name")) {
            insuranceName = getIntent().getStringExtra("name");
        } else {
            insuranceName = "";
        }


        // The action sheet and today's date are prepared before any listener that needs them is
        // attached.
        initPopup();
        initDate();
        vinEdit = (EditText) findViewById(R.id.et_shibiema);
        engineEdit = (EditText) findViewById(R.id.et_fadongji);
        shopText = (TextView) findViewById(R.id.tv_mendian);

        carLogo = (SimpleDraweeView) findViewById(R.id.car_logo);
        plateText = (TextView) findViewById(R.id.car_plate_text);
        brandText = (TextView) findViewById(R.id.car_brand);

        insuranceText = (TextView) findViewById(R.id.tv_insurance);

        // The label shows the insurance name when one came in with the intent, and the placeholder
        // text otherwise.
        if (insuranceText != null) {
            if (insuranceName != null && insuranceName.length() > 0) {
                insuranceText.setText(insuranceName);
            } else {
                insuranceText.setText("请选择");
            }
        }

        View insuranceLayout = findViewById(R.id.ll_insruance);
        if (insuranceLayout != null) {
            insuranceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConfirmCar.this, InsuranceGrid.class);
                    // The id string is converted to an int before it is handed to InsuranceGrid.
                    intent.putExtra("id", ValidationUtils.parseIntOrZero(insuranceId));

                    startActivityForResult(intent, REQUEST_INSURANCE);
                }
            });
        }

        dateText = (TextView) findViewById(R.id.tv_date);
        dateLayout = (LinearLayout) findViewById(R.id.ll_pickdate);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        cityText = (TextView) findViewById(R.id.tv_city);
        // cityId falls back to "0" when no default is stored. That value is not empty, so submit's
        // city check passes on it, while cityName stays null until a city is picked or loaded.
        cityId = localStore.getString("default_city_id", "0");
        cityText.setText(localStore.getString("city_name"));

        cityLayout = (LinearLayout) findViewById(R.id.ll_city);
        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmCar.this, City.class);
                // Request code 5 is the city picker; its result fills cityName, cityId and the
                // label.
                startActivityForResult(intent, 5);
            }
        });

        guohuLayout = (LinearLayout) findViewById(R.id.ll_guohu_car);
        guohuRadio = (RadioButton) findViewById(R.id.rb_guohu);

        // Tapping the whole row toggles guohuRadio both ways, which lets the user uncheck it; a
        // RadioButton on its own only checks itself when clicked.
        guohuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guohuRadio.isChecked()) {
                    guohuRadio.setChecked(false);
                } else {
                    guohuRadio.setChecked(true);
                }
            }
        });

        gouxianLayout = (LinearLayout) findViewById(R.id.ll_gouxian);
        gouxianRadio = (RadioButton) findViewById(R.id.rb_gouxian);
        // gouxianRadio starts checked, so submit requires a shop until the user unchecks it.
        // Unchecking hides the shop row and drops both the shop check and the "store" extra.
        gouxianRadio.setChecked(true);

        shopLayout = (LinearLayout) findViewById(R.id.ll_gouxian_mendian);
        gouxianLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gouxianRadio.isChecked()) {
                    gouxianRadio.setChecked(false);
                    shopLayout.setVisibility(View.GONE);
                } else {
                    gouxianRadio.setChecked(true);
                    shopLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Request code REQUEST_SHOP; the result sets shopText and shopId.
        shopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmCar.this, SelectShopList.class);
                startActivityForResult(intent, REQUEST_SHOP);
            }
        });

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Request code 6 is the car picker; its "car" extra goes to fillCarInfo.
        findViewById(R.id.ll_pickcar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmCar.this, Pick.class);
                startActivityForResult(intent, 6);
            }
        });

        photoHint = (TextView) findViewById(R.id.tv_photo);
        photoImage = (SimpleDraweeView) findViewById(R.id.sd_photo);
        photoHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the hint or the photo opens the same camera/gallery sheet anchored at
                // the tapped view.
                if (actionSheet != null) {
                    actionSheet.showAtGravity(photoHint);
                }
            }
        });

        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionSheet != null) {
                    actionSheet.showAtGravity(photoImage);
                }
            }
        });

        // An "item" extra carries a car JSON in the shape fillCarInfo reads, which selects the car
        // and loads its saved record.
        String item = getIntent().getStringExtra("item");
        if (item != null && !TextUtils.isEmpty(item)) {
            fillCarInfo(item);
        }

        String insuranceId = getIntent().getStringExtra("insurance");
        if (insuranceId != null && !TextUtils.isEmpty(insuranceId)) {
            this.insuranceId = insuranceId;
        }

        // With a "car_id" extra the car list is fetched to fill the header, and the saved record
        // is requested directly; both requests start at once. car_id must be a decimal integer
        // string because Integer.valueOf parses it.
        String carId = getIntent().getStringExtra("car_id");
        if (carId != null && !TextUtils.isEmpty(carId)) {
            selectCarById(carId);

            loadCarDetail(Integer.valueOf(carId));
        }
    }

    /**
     * Scans the member's car list for the entry whose car.id, as text, equals carIdString, and
     * passes the whole entry to fillCarInfo. The first match ends the scan. If none matches,
     * carSelected stays false and a toast asks for a car. Responses other than 200 change nothing.
     */
    private void selectCarById(final String carIdString) {
        MemberApi memberApi = new MemberApi(appContext);
        memberApi.listCars(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (statusCode == 200) {
                    JSONArray cars = getJsonArray();
                    JSONObject carObject;
                    for (int i = 0, l = cars.length(); i < l; i++) {
                        carObject = cars.getJSONObject(i);
                        if (carObject.has("car")) {
                            JSONObject car = carObject.getJSONObject("car");
                            if (car.has("id")) {
                                // The id is compared as a string, so id 42 matches "42" but not
                                // "042".
                                if (("" + car.getInt("id")).equals(carIdString)) {
                                    fillCarInfo(carObject.toString());
                                    break;
                                }
                            }
                        }
                    }

                    if (!carSelected) {
                        Toaster.showToast("请选择车辆", appContext);
                    }

                    return null;
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: car, city, VIN,
     * engine, date, the shop when gouxianRadio is checked, then the uploaded license id.
     * uploadPhoto empties licenseImage while an upload runs, so submitting mid-upload is refused.
     */
    private void submit() {

        if (!carSelected) {
            Toaster.showToast("请选择车辆", this);
            return;
        }

        if (carId == -1) {
            Toaster.showToast("请选择车辆", this);
            return;
        }

        if (TextUtils.isEmpty(cityId)) {
            Toaster.showToast("请选择城市", this);
            return;
        }

        if (TextUtils.isEmpty(vinEdit.getText().toString())) {
            Toaster.showToast("请输入车辆识别码", this);
            return;
        }

        if (TextUtils.isEmpty(engineEdit.getText().toString())) {
            Toaster.showToast("请输入发动机号", this);
            return;
        }

        if (TextUtils.isEmpty(dateText.getText().toString())) {
            Toaster.showToast("请选择车辆注册时间", this);
            return;
        }

        if (gouxianRadio.isChecked()) {
            if (TextUtils.isEmpty(shopText.getText().toString())) {
                Toaster.showToast("请选择购险门店", this);
                return;
            }
        }

        if (TextUtils.isEmpty(licenseImage)) {
            Toaster.showToast("请上传行驶证照片", this);
            return;
        }

        // A recordId means loadCarDetail found a saved record for this car.
        if (recordId != null && !TextUtils.isEmpty(recordId)) {
            updateRecord();
        } else {
            createRecord();
        }

    }

    /**
     * Sends every field as a new record for carId. guohuRadio is sent as 1 or 0, the date as epoch
     * seconds and licenseImage as the uploaded id.
     */
    private void createRecord() {
        String shibiema = vinEdit.getText().toString();
        String fadongji = engineEdit.getText().toString();
        int guohu = 0;
        if (guohuRadio.isChecked()) {
            guohu = 1;
        }


        // The label text is parsed back into a date in the default time zone and reduced to whole
        // seconds. Text that does not parse leaves timestamp at 0.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        long timestamp = 0;
        try {
            Date d = simpleDateFormat.parse(dateText.getText().toString());//日期解析
            timestamp = d.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CarApi carApi = new CarApi(appContext);
        // Seconds are narrowed to int for the call; an int holds second counts up to 2147483647.
        carApi.addCarInfo("" + carId, cityId, cityName, shibiema, fadongji, (int) timestamp, licenseImage, guohu, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // parse acts only on status 200, which moves on to HostInfo; with any other status
                // the screen stays as it is.
                if (statusCode == 200) {
                    openHostInfo();
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * Builds a partial update keyed by recordId. city is always sent as a JSON string with id and
     * name, and each other field is sent only when it differs from the value loadCarDetail stored;
     * each difference also sets mDirty.
     */
    private void updateRecord() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", recordId);
        String shibiema = vinEdit.getText().toString();
        String fadongji = engineEdit.getText().toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        long timestamp = 0;
        try {
            Date d = simpleDateFormat.parse(dateText.getText().toString());//日期解析
            timestamp = d.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int guohu = 0;
        if (guohuRadio.isChecked()) {
            guohu = 1;
        }

        JSONObject city = new JSONObject();
        try {
            city.put("id", cityId);
            city.put("name", cityName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put("city", city.toString());

        // vinCode is the stored text, compared with the field text.
        if (!("" + vinCode).equals(shibiema)) {
            mDirty = true;
            requestParams.put("vincode", shibiema);
        }

        // Requires engineNo to have been loaded, i.e. the record had an "engine" key, since equals
        // is called on it.
        if (!engineNo.equals(fadongji)) {
            mDirty = true;
            requestParams.put("engine", fadongji);
        }

        // guohu is 1 when guohuRadio is checked and 0 otherwise. For example, a loaded transfer of
        // 0 with the radio now checked sends transfer=1.
        if (guohu != transfer) {
            mDirty = true;
            requestParams.put("transfer", guohu);
        }

        // Requires startTime to have been loaded. The comparison is on text, so a picked date
        // written as 2020-3-5 differs from a loaded 2020-03-05 and is sent. A date that failed to
        // parse leaves timestamp at 0 and is not sent.
        if (!startTime.equals(dateText.getText().toString())) {
            if (timestamp != 0) {
                mDirty = true;
                requestParams.put("start_time", (int) timestamp);
            }
        }

        // licenseImage must hold a decimal id here; submit has already refused an empty one. For
        // example, a loaded id 17 and a new upload returning "23" sends license_image=23.
        if (licenseImageId != Integer.valueOf(licenseImage).intValue()) {
            mDirty = true;
            requestParams.put("license_image", licenseImage);
        }

        CarApi carApi = new CarApi(appContext);
        carApi.updateCarInfo(requestParams, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (statusCode == 200) {
                    openHostInfo();
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                // The server's x-api-message header is decoded and shown as a toast.
                String message = AppUtils.decodeParam(getHeader("x-api-message"));
                Toaster.showToast(message, appContext);

                return null;
            }
        });

    }

    /**
     * Passes the car id and city id, the shop id only when gouxianRadio is checked, and
     * insuranceId as "id". A RESULT_OK coming back from HostInfo closes this screen with RESULT_OK
     * as well.
     */
    private void openHostInfo() {
        Intent intent = new Intent(this, HostInfo.class);
        intent.putExtra("car_id", "" + carId);
        if (gouxianRadio.isChecked()) {
            intent.putExtra("store", "" + shopId);
        }
        intent.putExtra("city", cityId);

        intent.putExtra("id", insuranceId);

        startActivityForResult(intent, REQUEST_HOST_INFO);
    }

    private void initDate() {
        // Locale.CHINA gives a Gregorian calendar in the default time zone, read here for today's
        // year, month and day.
        calendar = Calendar.getInstance(Locale.CHINA);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void showDatePicker() {
        // The picker always opens on today's date from initDate, not on the date currently shown
        // in the label.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence the +1. The parts are not zero-padded, so year
                // 2020, month index 2 and day 5 show as 2020-3-5, which the yyyy-MM-dd parsers
                // still read because numeric fields split at the dashes.
                dateText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Reads car_logo first; if it is missing, the JSONException skips everything after it. It then
     * reads car.id to select the car and request its saved record, then car_no for the plate, then
     * the one_name/two_name pair for the brand label.
     */
    private void fillCarInfo(String item) {
        mDirty = false;
        try {
            JSONObject object = new JSONObject(item);
            carLogo.setImageURI(Uri.parse(ImageApi.carImageUrl(object.getString("car_logo"))));
            JSONObject car = null;
            if (object.has("car")) {
                car = object.getJSONObject("car");
                carId = car.getInt("id");
                carSelected = true;
                // carId and carSelected are set before the record request, so submit can pass its
                // car checks even before the detail arrives.
                loadCarDetail(carId);
                if (plateText != null) {
                    if (car.has("car_no")) {
                        carNo = car.getString("car_no");
                        // Plates longer than two characters get a space after the second
                        // character, so "AB1234" shows as "AB 1234"; shorter ones are shown as
                        // they are.
                        if (carNo != null && carNo.length() > 2) {
                            plateText.setText(carNo.substring(0, 2) + " " + carNo.substring(2));
                        } else {
                            plateText.setText(carNo);
                        }
                    }

                }
            }
            if (object.has("one_name")) {
                // Two spaces separate one_name from two_name; a two_name without a one_name is
                // ignored.
                brandName = object.getString("one_name") + "  ";
                if (object.has("two_name")) {
                    brandName += object.getString("two_name");
                }
                if (brandText != null) {
                    brandText.setText(brandName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the saved record for the car. When the record has an _id, each field that is present
     * is copied into the form and into the value updateRecord compares against; fields that are
     * absent keep their previous values. When there is no _id, the form is cleared so that submit
     * creates a new record.
     */
    private void loadCarDetail(int carId) {
        CarApi carApi = new CarApi();
        String carIdString = "" + carId;
        carApi.queryCarInfo(carIdString, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (statusCode == 200) {
                    JSONObject object = getJsonObject();
                    if (object.has("_id")) {
                        recordId = object.getString("_id");
                        if (object.has("vincode")) {
                            vinCode = object.getString("vincode");
                            vinEdit.setText(vinCode);
                        }

                        if (object.has("engine")) {
                            engineNo = object.getString("engine");
                            engineEdit.setText(engineNo);
                        }
                        if (object.has("license_image")) {
                            licenseImageId = object.getInt("license_image");
                            licenseImage = "" + licenseImageId;
                            showLicensePhoto(licenseImageId);
                        }
                        if (object.has("start_time")) {
                            SimpleDateFormat simpleDateFormat;
                            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            // start_time is read as seconds, so "86400" becomes 86400000 ms, and
                            // is formatted in the default time zone. The formatted text is kept in
                            // startTime for updateRecord's comparison.
                            long timestamp = new Long(object.getString("start_time")) * 1000;
                            String date = simpleDateFormat.format(new Date(timestamp));
                            startTime = date;
                            dateText.setText(date);
                        }
                        if (object.has("city")) {
                            try {
                                // When "city" is an object, its id and name are taken from it;
                                // getJSONObject throws on any other shape, which sends control to
                                // the catch.
                                JSONObject cityObject = object.getJSONObject("city");
                                if (cityObject.has("id")) {
                                    cityId = "" + cityObject.getInt("id");
                                }
                                if (cityObject.has("name")) {
                                    cityName = cityObject.getString("name");
                                }
                            } catch (JSONException jsonException) {
                                // "city" may be a plain id instead of an object; look up its name
                                cityId = "" + object.getInt("city");

                                // Only positive ids are looked up. The name arrives through a
                                // separate request, so cityName keeps its old value until that
                                // callback runs.
                                if (object.getInt("city") > 0) {
                                    RegionApi regionApi = new RegionApi(appContext);
                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("id", cityId);

                                    regionApi.queryRegions(requestParams, new ApiResponse() {
                                        @Override
                                        public ApiResponse parse() throws JSONException {
                                            // The first region returned supplies the name; an
                                            // empty array leaves cityName unchanged.
                                            JSONArray cities = getJsonArray();

                                            if (cities.length() > 0) {
                                                JSONObject city = cities.getJSONObject(0);
                                                if (city != null) {
                                                    if (city.has("name")) {
                                                        cityName = city.getString("name");
                                                    }
                                                }
                                            }

                                            return null;
                                        }

                                        @Override
                                        public ApiResponse parseError() {
                                            return null;
                                        }
                                    });
                                }

                            }
                        }
                        if (object.has("transfer")) {
                            transfer = object.getInt("transfer");
                            // Only 0 and 1 change the radio; any other value is kept in transfer
                            // but leaves the radio as it was.
                            if (transfer == 0) {
                                guohuRadio.setChecked(false);
                            }
                            if (transfer == 1) {
                                guohuRadio.setChecked(true);
                            }
                        }
                    } else {
                        // With no saved record, clearForm also nulls recordId, so submit will
                        // create a record.
                        clearForm();
                    }
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * Empties the record fields but keeps the city, shop, car and insurance choices. vinCode,
     * engineNo and startTime keep their old values, which are only read by updateRecord, and
     * updateRecord cannot run while recordId is null.
     */
    private void clearForm() {
        vinEdit.setText("");
        engineEdit.setText("");
        dateText.setText("");

        // The placeholder is shown again and the photo hidden, and the photo id is dropped with it.
        photoHint.setVisibility(View.VISIBLE);
        photoImage.setVisibility(View.GONE);
        licenseImage = "";

        guohuRadio.setChecked(false);

        mDirty = false;
        recordId = null;
    }

    /**
     * Swaps the placeholder for the image view and loads the stored image by its id through
     * ImageApi.imageUrl.
     */
    private void showLicensePhoto(int licenseImage) {
        photoHint.setVisibility(View.GONE);
        photoImage.setVisibility(View.VISIBLE);
        photoImage.setImageURI(Uri.parse(ImageApi.imageUrl(licenseImage)));
    }

    /**
     * Uploads the file at photoPath and keeps the returned image id in licenseImage. A
     * non-cancelable progress dialog stays up until one of the callbacks hides it. A body without
     * success true and an image key counts as a failure and leaves licenseImage empty.
     */
    public void uploadPhoto() {
        if (photoPath != null && photoPath.length() > 0) {
            showProgress("图片正在上传");
            // The shown photo is no longer the one behind licenseImage until this upload succeeds.
            licenseImage = "";

            ImageApi imageApi = new ImageApi(appContext);
            imageApi.uploadImage(photoPath, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    JSONObject object = getJsonObject();
                    if (object.has("success") && object.getBoolean("success") && object.has("image")) {
                        // The id is kept as text; updateRecord later reads it with
                        // Integer.valueOf.
                        licenseImage = object.getString("image");
                        hideProgress();
                        Toaster.showToast("图片上传成功", appContext);
                    } else {
                        hideProgress();
                        Toaster.showToast("图片上传失败", appContext);
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    hideProgress();
                    String message = AppUtils.decodeParam(getHeader("x-api-message"));
                    Toaster.showToast(message, appContext);

                    return null;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo;
        switch (requestCode) {
            case REQUEST_CAMERA:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The captured file is decoded and saved again under a new JPEG_ name, so
                        // photoPath ends up pointing to that copy rather than to the camera's
                        // file.
                        photo = ImageUtils.decodeBitmap(photoPath, -1, 600);

                        photoPath = ImageUtils.saveBitmap(photo, ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));

                        // The bitmap is recycled only after saveBitmap has written it.
                        if (photo != null && !photo.isRecycled()) {
                            photo.recycle();
                        }
                        if (photoPath != null && photoPath.length() > 0) {
                            photoHint.setVisibility(View.GONE);
                            photoImage.setVisibility(View.VISIBLE);

                            photoImage.setImageURI(Uri.parse("file://" + photoPath));
                            // Shows the local file at once and then uploads it; licenseImage stays
                            // empty until the upload succeeds.
                            uploadPhoto();
                        }
                        break;
                }
                break;
            case REQUEST_GALLERY:
                if (data != null) {
                    // The picked content URI is turned into a file path before decoding, and then
                    // goes through the same resize, save and upload steps as a camera photo.
                    photoPath = ImageUtils.getPathFromUri(data.getData(), appContext);

                    photo = ImageUtils.decodeBitmap(photoPath, -1, 600);
                    photoPath = ImageUtils.saveBitmap(photo, ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));

                    if (photo != null && !photo.isRecycled()) {
                        photo.recycle();
                    }

                    if (photoPath != null && photoPath.length() > 0) {
                        photoHint.setVisibility(View.GONE);
                        photoImage.setVisibility(View.VISIBLE);
                        photoImage.setImageURI(Uri.parse("file://" + photoPath));
                        uploadPhoto();
                    }
                }
                break;
            case REQUEST_SHOP:
                if (data != null) {
                    // A missing "id" extra leaves shopId at -1 while the name still fills
                    // shopText, which is the value submit checks.
                    String name = data.getStringExtra("name");
                    shopText.setText(name);
                    shopId = data.getIntExtra("id", -1);
                }
                break;
            case REQUEST_HOST_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    // Passes the success on to this screen's caller.
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
            case 5:
                if (data != null) {
                    cityName = data.getStringExtra("city_name");
                    cityId = data.getStringExtra("city_id");
                    cityText.setText(cityName);
                }
                break;
            case 6:
                if (data != null) {
                    String carInfo = data.getStringExtra("car");
                    // fillCarInfo resets mDirty and requests the newly picked car's saved record.
                    fillCarInfo(carInfo);
                }
                break;
            case REQUEST_INSURANCE:
                // Insurance changes apply only on RESULT_OK; each extra that is present replaces
                // its own field.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        if (data.hasExtra("id")) {
                            insuranceId = data.getStringExtra("id");
                        }
                        if (data.hasExtra("name")) {
                            insuranceName = data.getStringExtra("name");
                            if (insuranceText != null) {
                                insuranceText.setText(insuranceName);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_confirm_car;
    }


    /**
     * Builds the full-screen action sheet once. Its cancel button dismisses it, and the camera and
     * gallery buttons check runtime permissions first on Android 6.0 and above.
     */
    public void initPopup() {
        actionSheet = new CustomPopup.Builder()
                .setContext(appContext)
                .setAnimationStyle(R.style.pop_in_pop_anim)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setLayoutId(R.layout.pop_action_sheet)
                .setGravity(Gravity.NO_GRAVITY)
                .setHandler(mHandler)
                .setFocusable(true)
                .setClickListener(R.id.cancel_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionSheet != null) {
                            actionSheet.dismiss();
                        }
                    }
                })
                .setTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning false leaves touches to the normal handling.
                        return false;
                    }
                })
                .setClickListener(R.id.camera_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(ConfirmCar.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(ConfirmCar.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // The rationale toast appears only when the system says one should
                                // be shown; the permission request is made either way.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(ConfirmCar.this, Manifest.permission.CAMERA)) {
                                    Toast.makeText(ConfirmCar.this, "我们需要使用照相机拍照", Toast.LENGTH_SHORT).show();
                                }
                                // Camera and storage write permissions are requested together
                                // under code 100, so the camera opens from this tap only when both
                                // were already granted.
                                ActivityCompat.requestPermissions(ConfirmCar.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                            } else {
                                openCamera();
                            }
                        } else {
                            openCamera();
                        }
                    }
                })
                .setClickListener(R.id.gallery_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The gallery needs only read access and uses code 101.
                            if (ContextCompat.checkSelfPermission(ConfirmCar.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(ConfirmCar.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    Toast.makeText(ConfirmCar.this, "我们需要读取相册中的照片", Toast.LENGTH_SHORT).show();
                                }
                                ActivityCompat.requestPermissions(ConfirmCar.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                            } else {
                                openGallery();
                            }
                        } else {
                            openGallery();
                        }
                    }
                })
                .build();
    }

    /**
     * Creates the target file and records its path in photoPath before launching, so
     * onActivityResult knows where the camera wrote. Every app that can handle the capture intent
     * is granted read and write access to the file's URI. If no app handles the intent, or the
     * file cannot be created, this only logs.
     */
    private void openCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            Uri photoUri = null;
            File photoFile = null;
            try {
                photoFile = ImageUtils.createImageFile(appContext);
                photoPath = photoFile.getAbsolutePath();

                photoUri = ImageUtils.getUriForFile(appContext, photoFile);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoUri);
            } catch (IOException e) {
                ConsoleLog.log("相机打开失败");
            }

            if (photoUri != null) {
                List<ResolveInfo> resolvedIntentActivities = appContext.getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                    String packageName = resolvedIntentInfo.activityInfo.packageName;

                    appContext.grantUriPermission(packageName, photoUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(captureIntent, REQUEST_CAMERA);
            }
        } else {
            ConsoleLog.log("相机打开失败");
        }
    }

    private void openGallery() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for image content that can be opened as a
        // stream; the returned URI is turned into a path in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sheet is dismissed whenever the activity pauses, including when the camera or
        // gallery screen comes to the front.
        if (actionSheet != null) {
            actionSheet.dismiss();
        }
    }

    public void showProgress(String message) {
        // One dialog is reused while it exists; setCancelable(false) keeps back presses from
        // closing it until hideProgress runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        // Nulling the reference makes the next showProgress build a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
