/*
 * Shows a form for adding a car. The brand and modal arrive as JSON strings in the launching
 * intent, and a further modal is picked through a child activity. The first-drive month and the
 * plate region come from two dialogs that are built once, while the plate number and mileage are
 * typed in. onCreate seeds today's year and month and creates carRequest before initViews binds
 * the views and initData builds the dialogs. addNewCar copies the form into carRequest's fields,
 * checks them and sends the request; on success it broadcasts "add_car" and closes.
 */
package com.cynorio.car.controllers.activities.Car;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.plugin.LocationPlugin;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.dialog.CustomDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.CarApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Add extends BaseActivity {

  private static final int modalRequestCode = 0;
  private static final int layoutId = R.layout.activity_car_add;

  public EditText mileageEdit;

  protected SimpleDraweeView brandImage;
  private TextView firstDriveTimeText;

  protected JSONObject brandJson;
  protected JSONObject modalJson;
  protected TextView brandText;
  protected TextView modalText;
  protected EditText plateNumberEdit;
  protected TextView plateLocationText;
  /**
   * year and month (1 to 12) hold the last confirmed date; they set the date picker's start values
   * and are overwritten when the dialog is confirmed.
   */
  private int year;
  private int month;
  private CustomDialog datePicker;

  private CustomDialog platePicker;

  /**
   * Its public fields gather the form values: carModal is set from the Modal result, and the rest
   * are set in addNewCar.
   */
  private CarApi carRequest;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("添加爱车");
    Calendar calendar = Calendar.getInstance();
    year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH counts from zero, so March (2) becomes 3 to match the 1 to 12 month picker.
    month = calendar.get(Calendar.MONTH) + 1;
    carRequest = new CarApi(appContext);
    initViews();
  }

  @Override
  protected int getLayoutId() {
    return layoutId;
  }

  public void initViews() {
    brandImage = (SimpleDraweeView) findViewById(R.id.brand_image);
    brandText = (TextView) findViewById(R.id.brand);
    modalText = (TextView) findViewById(R.id.modal_text);
    firstDriveTimeText = (TextView) findViewById(R.id.first_drive_time);
    plateLocationText = (TextView) findViewById(R.id.plate_location);
    plateNumberEdit = (EditText) findViewById(R.id.plate_text);
    mileageEdit = (EditText) findViewById(R.id.mileage);

    // This runs after the lookups because initData writes into brandImage and brandText, and the
    // dialog listeners use the label views. A JSON error is only printed, and any later step,
    // including building the dialogs, does not run.
    try {
      initData();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 初始化数据
   */
  public void initData() throws JSONException {
    if (getIntent() != null && getIntent().hasExtra("car_brand")) {
      brandJson = new JSONObject(getIntent().getStringExtra("car_brand"));
      // Skips a missing image_name and one whose text is exactly "null".
      if (brandImage != null && brandJson.has("image_name") && !brandJson.getString("image_name").equals("null")) {
        Uri uri = Uri.parse(ImageApi.carImageUrl(brandJson.getString("image_name")));
        brandImage.setImageURI(uri);
      }
    }

    if (getIntent() != null && getIntent().hasExtra("car_modal")) {
      modalJson = new JSONObject(getIntent().getStringExtra("car_modal"));
      // The label joins the brand and modal names with a space; for example, brand "A" and modal
      // "B" give "A B".
      if (brandText != null && modalJson.has("name") && brandJson.has("name")) {
        brandText.setText(String.format(Locale.CHINA, "%s %s", brandJson.getString("name"), modalJson.getString("name")));
      }
    }

    // 初始化时间选择对话框
    datePicker = createDatePicker();

    // 初始化车牌所在地选择对话框
    platePicker = createPlatePicker();
  }

  /**
   * 选择车型
   */
  public void selectModal(View view) throws JSONException {
    Intent intent = new Intent(this, Modal.class);
    // Asks Modal for the next level down by passing type + 1 and the current id and name as the
    // parent; for example, type "2" with id "15" sends type 3 and parent_id 15.
    if (modalJson.has("type")) intent.putExtra("type", Integer.valueOf(modalJson.getString("type")) + 1);
    if (modalJson.has("id")) intent.putExtra("parent_id", Integer.valueOf(modalJson.getString("id")));
    if (modalJson.has("name")) intent.putExtra("parent_name", modalJson.getString("name"));
    startActivityForResult(intent, modalRequestCode);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK reply that carries a car_modal extra is used; any other result leaves the label
    // and carModal unchanged.
    if (requestCode == modalRequestCode && resultCode == RESULT_OK && data != null) {
      if (data.hasExtra("car_modal")) {
        try {
          JSONObject modal = new JSONObject(data.getStringExtra("car_modal"));
          modalText.setText(modal.getString("name"));
          carRequest.carModal = modal.getInt("id");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

    }
  }

  /**
   * 创建日期选择器
   */
  public CustomDialog createDatePicker() {
    final CustomDialog.Builder builder = new CustomDialog.Builder(appContext);
    final CustomDialog dialog = builder.setContentView(R.layout.date_picker)
        .setTitle("请选择上路时间")
        .setPositiveButtonId(R.id.p_b)
        .setNegativeButtonId(R.id.n_b)
        .setPositiveText("确定")
        .setNegativeText("取消")
        .create();

    View view = builder.getContentView();

    final NumberPicker yearPicker = (NumberPicker) view.findViewById(R.id.date_year);
    final NumberPicker monthPicker = (NumberPicker) view.findViewById(R.id.date_month);

    // The year range runs from 30 years back to the current year, for example 1994 to 2024.
    // Wrapping is off, so scrolling stops at either end.
    Calendar calendar = Calendar.getInstance();
    int thisYear = calendar.get(Calendar.YEAR);
    yearPicker.setMaxValue(thisYear);
    yearPicker.setMinValue(thisYear - 30);
    yearPicker.setValue(year);
    yearPicker.setWrapSelectorWheel(false);

    monthPicker.setMaxValue(12);
    monthPicker.setMinValue(1);
    monthPicker.setValue(month);

    yearPicker.getChildAt(0).setFocusable(false);
    monthPicker.getChildAt(0).setFocusable(false);

    // 事件监听
    builder.setClickListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          year = yearPicker.getValue();
          month = monthPicker.getValue();
          // Single-digit months are padded so the label matches the yyyy/MM pattern that addNewCar
          // parses; for example, 2015 and 3 give "2015/03", and 2015 and 11 give "2015/11".
          if (month > 9)
            firstDriveTimeText.setText(String.format(Locale.CHINA, "%d/%d", year, month));
          else
            firstDriveTimeText.setText(String.format(Locale.CHINA, "%d/%02d", year, month));
        }
        // Either button closes the dialog; cancelling keeps the previous year and month.
        dialog.cancel();
      }
    });

    return dialog;
  }

  /**
   * 创建车牌选择器
   */
  public CustomDialog createPlatePicker() {
    final CustomDialog.Builder builder = new CustomDialog.Builder(appContext);
    final CustomDialog dialog = builder.setContentView(R.layout.plate_picker)
        .setTitle("请选择车牌所在地")
        .setPositiveButtonId(R.id.p_b)
        .setNegativeButtonId(R.id.n_b)
        .setPositiveText("确定")
        .setNegativeText("取消")
        .create();

    View view = builder.getContentView();
    final NumberPicker provincePicker = (NumberPicker) view.findViewById(R.id.plate_province);
    final NumberPicker cityPicker = (NumberPicker) view.findViewById(R.id.plate_city);
    // Takes the first 31 entries of LocationPlugin.PROVINCES. Both pickers run from 1 to their
    // array's length, so the chosen value minus 1 is the index; for example, value 1 shows
    // provinces[0].
    final String[] provinces = new String[31];
    for (int i = 0; i < 31; i++) {
      provinces[i] = LocationPlugin.PROVINCES[i];
    }
    final String[] cities = LocationPlugin.LETTERS;

    provincePicker.setMinValue(1);
    provincePicker.setMaxValue(provinces.length);
    cityPicker.setMinValue(1);
    cityPicker.setMaxValue(cities.length);
    provincePicker.setDisplayedValues(provinces);
    cityPicker.setDisplayedValues(cities);

    provincePicker.getChildAt(0).setFocusable(false);
    cityPicker.getChildAt(0).setFocusable(false);

    builder.setClickListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          int province = provincePicker.getValue() - 1;
          int city = cityPicker.getValue() - 1;
          // The province and letter are joined with no separator, and addNewCar puts this text in
          // front of the typed plate number.
          plateLocationText.setText(String.format(Locale.CHINA, "%s%s", provinces[province], cities[city]));
        }
        dialog.cancel();
      }
    });

    return dialog;
  }


  /**
   * 弹出日期选择器
   */
  public void selectDate(View view) {
    datePicker.show();
  }

  /**
   * 弹出车牌选择器
   */
  public void selectPlate(View view) {
    platePicker.show();
  }

  /**
   * 添加爱车
   */
  public void addNewCar(View view) {
    // The full plate is the region label plus the typed text and must be exactly 7 characters; for
    // example, a two-character region plus five typed characters passes. Anything else stops here,
    // before any request is sent.
    carRequest.carNo = plateLocationText.getText().toString() + plateNumberEdit.getText().toString();
    if (carRequest.carNo.length() != 7) {
      Toaster.showToast("车牌号有误", appContext);
      return;
    }
    if (carRequest.carModal < 1) {
      Toaster.showToast("请选择车型", appContext);
      return;
    }
    // The first-drive label is parsed with the same yyyy/MM pattern that the date dialog writes.
    carRequest.mileage = ValidationUtils.parseIntOrZero(mileageEdit.getText().toString());
    carRequest.startTime = DateUtils.parseToSeconds(firstDriveTimeText.getText().toString(), "yyyy/MM");
    carRequest.add(new ApiResponse() {
      @Override
      public ApiResponse parse() throws JSONException {
        // Status 200 sends the "add_car" broadcast and closes the form. Any other status shows the
        // x-api-message header, decoded by AppUtils.decodeParam.
        if (statusCode == 200) {
          Intent intent = new Intent();
          intent.setAction("add_car");
          sendBroadcast(intent);
          finish();
        } else {
          Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
        }
        return null;
      }

      @Override
      public ApiResponse parseError() {
        // On the error path the form stays open, so the user can correct it and send again.
        Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
        return null;
      }
    });
  }
}
