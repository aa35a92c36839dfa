/*
 * Fills an insurance order row from JSON: the company name comes from the top level and the other
 * fields from the nested insuranceorder object. Each view is written only when its key exists, so
 * a recycled holder keeps earlier text for absent keys. Two static helpers turn second-based
 * timestamps into yyyy.MM.dd strings, one of them shifted by a day count for the coin expiry line.
 * A JSONException or NumberFormatException from a bad value ends bind partway.
 */
package com.cynorio.car.views;

import android.view.View;
import android.widget.TextView;

import com.cynorio.car.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceViewHolder extends JsonViewHolder {

    private TextView orderNoView;
    private TextView deadlineView;
    private TextView companyView;
    private TextView insuranceNameView;
    private TextView carNumView;
    private TextView insuranceNumView;
    private TextView sumView;
    private TextView coinView;
    private TextView tubeDeadlineView;
    private View detailView;

    public InsuranceViewHolder(View itemView) {
        super(itemView);
        orderNoView = (TextView) itemView.findViewById(R.id.num);
        deadlineView = (TextView) itemView.findViewById(R.id.deadline);
        companyView = (TextView) itemView.findViewById(R.id.company);
        insuranceNameView = (TextView) itemView.findViewById(R.id.insurancename);
        carNumView = (TextView) itemView.findViewById(R.id.carnum);
        insuranceNumView = (TextView) itemView.findViewById(R.id.insurancenum);
        sumView = (TextView) itemView.findViewById(R.id.sumnum);
        coinView = (TextView) itemView.findViewById(R.id.tube);
        tubeDeadlineView = (TextView) itemView.findViewById(R.id.tube_deadline);
        detailView = itemView.findViewById(R.id.view_detail);
    }


    @Override
    public void bind(JSONObject json) throws JSONException{
        // company_name
        if (json.has("company_name")) {
            companyView.setText(json.getString("company_name"));
        }

        if(json.has("insuranceorder")){
            JSONObject order = json.getJSONObject("insuranceorder");

            // coins
            if (order.has("coin")) {
                coinView.setText(order.getString("coin"));
            }

            //订单号 order_no
            if(order.has("order_no")){
                // An empty order_no shows the placeholder text instead of a blank number.
                if(order.getString("order_no").length() >0){
                    orderNoView.setText(order.getString("order_no"));
                }else {
                    orderNoView.setText("订单生成中...");
                }
            }

            //是否含有详单
            if(order.has("io_book") &&order.getInt("io_book") > 0){
                detailView.setVisibility(View.VISIBLE);
            }else {
                detailView.setVisibility(View.GONE);
            }

            // car_no
            if(order.has("car_no")){
                carNumView.setText(order.getString("car_no"));
            }

            // insurance_name
            if (order.has("vincode") && json.has("insurance_name")) {
                insuranceNameView.setText(String.format(Locale.CHINA, "%s",json.getString("insurance_name")));
            }

            //总价 price
            if (order.has("price")) {
                // Prices get two decimals and a yen sign, e.g. 1234.5 becomes ¥1234.50.
                sumView.setText(String.format(Locale.CHINA, "¥%.2f", order.getDouble("price")));
            }

            // commercial_price
            if (order.has("commercial_price")) {
                insuranceNumView.setText(String.format(Locale.CHINA, "¥%.2f",order.getDouble("commercial_price")));
            }
            //订单的创建时间
            if (order.has("create_time")) {
                // Here expires is a day count and must exist whenever create_time does. E.g.
                // create_time 1500000000 with expires 365 shows the date 365 days later.
                tubeDeadlineView.setText("该途币于"+formatDateAfterDays(order.getString("create_time"),Long.parseLong(order.getString("expires"))) + "过期,\n可用于保养抵扣");
            }

            //生效时间
            if(order.has("effective_time")){
                if(order.getInt("effective_time") > 0){
                    //开始时间
                    String time = formatTimestamp(order.getString("effective_time"));
                    // expires is counted in 182-day halves, then split into whole years and a
                    // remaining half. E.g. 546 gives 3 halves, so 1 year plus "半" and the text
                    // ends "1年半"; 365 gives 2 halves, so "1年".
                    int halfYears = Integer.parseInt(order.getString("expires"))/182;
                    int years = halfYears/2 ;
                    int halfYear = halfYears % 2;

                    deadlineView.setText(time + "起" + years + "年" +( halfYear == 0 ? "" : "半"));
                }else {
                    deadlineView.setText("订单生成中...");
                }
            }
        }
    }

    public static String formatTimestamp(String timestamp){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
        // Seconds are multiplied by 1000 for Date's milliseconds; the pattern uses the default
        // locale and time zone.
        long lt = Long.parseLong(timestamp) * 1000;
        return simpleDateFormat.format(new Date(lt));
    }

    /**
     * timestamp is in seconds and days is in days. days = 30 adds 30 × 86400 = 2592000 seconds
     * before the conversion to milliseconds.
     */
    public static String formatDateAfterDays(String timestamp,long days){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
        long next = (Long.parseLong(timestamp) + days * 24 * 60 * 60) * 1000;

        return simpleDateFormat.format(new Date(next));
    }
}
