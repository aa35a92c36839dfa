/*
 * Lets the user pick a service date and arrival time, and returns it to the caller as epoch
 * seconds under "time" with RESULT_OK. onPostCreate sets up a single-selection calendar that
 * starts today. When a "store" extra is present, it loads that store's opening hours. The
 * time-picker dialog is built only after that load succeeds or fails, so selectTime does nothing
 * until then. The dialog limits hours to the store's range and minutes to five-minute steps, and
 * confirm runs only when the combined date and time is later than now.
 */
package com.cynorio.car.controllers.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.dialog.CustomDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.cynorio.car.R;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.BaseActivity;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PickTime extends BaseActivity {
    public CustomDialog timePicker;
    public int selectedHour;
    public int selectedMinute;
    public MaterialCalendarView calendarView;
    public TextView timeText;
    /**
     * The chosen moment in seconds since the epoch; it stays 0 until a time is picked.
     */
    public long selectedTime = 0;
    /**
     * Hour bounds for the picker; they default to the whole day and are narrowed by the store's
     * start_time and end_time.
     */
    public int endHour = 23;
    public int startHour = 0;
    /**
     * These arrays run in parallel: the minute picker works on indices 0 to 11, and one index
     * gives both the minute and its label, so index 3 gives 15 and "15".
     */
    public int[] minuteValues = new int[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    public String[] minuteLabels = new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择保养时间");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pick_time;
    }

    @Override
    protected void onPostCreate() {
        Calendar instance = Calendar.getInstance();
        timeText = (TextView) findViewById(R.id.about_time);

        calendarView = (MaterialCalendarView) findViewById(R.id.calendar);
        if (calendarView != null) {
            calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
            calendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
            Calendar today = Calendar.getInstance();
            calendarView.setSelectedDate(today);
            // Days before today cannot be selected; an earlier hour on today's date is still
            // caught by the time check in the dialog.
            calendarView.state().edit().setMinimumDate(instance).commit();
        }
        if(getIntent()!=null){
            if(getIntent().hasExtra("store")){
                initData(getIntent().getIntExtra("store",0));
            }
        }
    }

    public CustomDialog createTimePicker() {
        final CustomDialog.Builder builder = new CustomDialog.Builder(appContext);
        final CustomDialog dialog = builder.setContentView(R.layout.time_picker)
                .setTitle("请选择预计到店时间")
                .setPositiveButtonId(R.id.p_b)
                .setNegativeButtonId(R.id.n_b)
                .setPositiveText("确定")
                .setNegativeText("取消")
                .create();
        View v = builder.getContentView();
        final NumberPicker hourPicker = (NumberPicker) v.findViewById(R.id.time_hour);
        final NumberPicker minutePicker = (NumberPicker) v.findViewById(R.id.time_minute);
        hourPicker.setMaxValue(endHour);
        hourPicker.setMinValue(startHour);
        hourPicker.setWrapSelectorWheel(false);
        minutePicker.setMaxValue(11);
        minutePicker.setMinValue(0);
        minutePicker.setDisplayedValues(minuteLabels);

        hourPicker.getChildAt(0).setFocusable(false);
        minutePicker.getChildAt(0).setFocusable(false);

        builder.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    selectedHour = hourPicker.getValue();
                    int minuteIndex = minutePicker.getValue();
                    selectedMinute = minuteValues[minuteIndex];
                    // Builds HH:mm text; hour 9 with minute index 6 gives "09:30".
                    String time = selectedHour < 10 ? "0" + selectedHour : selectedHour + "";
                    time += ":" + minuteLabels[minuteIndex];
                    timeText.setText(time);
                    CalendarDay selectedDate = calendarView.getSelectedDate();
                    if (selectedDate != null) {
                        Calendar instance = selectedDate.getCalendar();
                        // The date is assembled as yyyy.MM.dd HH:mm to match the parse pattern;
                        // day 5 of month 3 with "09:30" becomes the year, a dot, then "03.05
                        // 09:30".
                        String day = instance.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + instance.get(Calendar.DAY_OF_MONTH) + " " + time : instance.get(Calendar.DAY_OF_MONTH) + " " + time;
                        int month = (instance.get(Calendar.MONTH) + 1);
                        String monthDay;
                        if (month < 10)
                            monthDay = "0" + month + "." + day;
                        else
                            monthDay = month + "." + day;
                        String dateTime = instance.get(Calendar.YEAR) + "." + monthDay;
                        selectedTime = DateUtils.parseToSeconds(dateTime, "yyyy.MM.dd HH:mm");
                        Date date = new Date();
                        // selectedTime is in seconds, so it is multiplied by 1000 before comparing
                        // it with the current time in milliseconds. A past time only shows a toast
                        // and is not returned.
                        if (selectedTime * 1000 < date.getTime()) {
                            Toast.makeText(PickTime.this, "必须晚于当前时间！！", Toast.LENGTH_SHORT).show();
                        } else {
                            confirm();
                        }
                    }
                }
                // The dialog is cancelled after either button, including after a rejected past
                // time.
                dialog.cancel();
            }
        });

        return dialog;
    }

    public void initData(int id) {
        StoreApi storeApi = new StoreApi(appContext);
        storeApi.getStore("" + id, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject data = this.getJsonObject();
                if (data.has("start_time")) {
                    // start_time and end_time are multiplied by 1000 as seconds, and only their HH
                    // field is kept as the picker bound.
                    startHour = ValidationUtils.parseIntOrZero(DateUtils.formatTime(data.getLong("start_time") * 1000, "HH"));
                }
                if (data.has("end_time")) {
                    endHour = ValidationUtils.parseIntOrZero(DateUtils.formatTime(data.getLong("end_time") * 1000, "HH"));
                }
                timePicker = createTimePicker();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // On failure the picker is still built with the default or previously set bounds,
                // so a time can still be chosen.
                timePicker = createTimePicker();
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                return null;
            }
        });
    }

    /**
     * This does nothing until initData's response has created the dialog, and it never opens the
     * dialog when there was no store extra.
     */
    public void selectTime(View view) {
        if (timePicker != null)
            timePicker.show();
    }

    public void confirm() {
        Intent i = new Intent();
        i.putExtra("time", selectedTime);
        setResult(RESULT_OK, i);
        finish();
    }
}
