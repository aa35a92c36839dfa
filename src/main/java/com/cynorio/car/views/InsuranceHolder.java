/*
 * Binds one insurance quote from a JSON object into a list row and forwards clicks on that row.
 * The constructor looks up the views and registers this holder as click listener on the content
 * area, the empty layout and the pay and refuse buttons. onClick passes the clicked view and the
 * position stored by setPosition to the SimpleTouchListener callback. bind fills company, product,
 * car number, prices, coin amount and cover period, and a price of "0.00" swaps the pay controls
 * for the empty layout. setPosition must be called before clicks arrive, or the callback receives
 * the previous position.
 */
package com.cynorio.car.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ConsoleLog;

import com.cynorio.car.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 车险报价列表
 *
 * */
public class InsuranceHolder extends JsonViewHolder implements  View.OnClickListener{


    TextView insuranceTitle;
    TextView num;
    TextView deadline;

    TextView insuranceName ;
    TextView carNumber ;
    TextView commercialPrice;
    TextView price;
    TextView tube;//车险券

    TextView sum;
    TextView tvTip;
    LinearLayout payLayout;//付款和拒绝布局
    LinearLayout emptyLayout;//没有报价时，显示的布局
    RelativeLayout content;//整个投保信息布局

    TextView tvPay;
    TextView tvRefuse;
    TextView company;
    private SimpleTouchListener listener;

    /**
     * Row index reported to the listener on click; only setPosition updates it, not bind.
     */
    private int position;
    public void setPosition(int position){
        this.position  =position;
    }

    /**
     * The four clickable views are used at once, so the layout must contain ll_empty, content,
     * tv_pay and tv_refuse, or construction throws a NullPointerException.
     */
    public InsuranceHolder(View itemView, SimpleTouchListener listener) {
        super(itemView);
        this.listener = listener;
        this.insuranceTitle = (TextView) itemView.findViewById(R.id.tv_insurance);
        this.num = (TextView) itemView.findViewById(R.id.num);
        this.deadline = (TextView) itemView.findViewById(R.id.deadline);
        this.company = (TextView) itemView.findViewById(R.id.company);
        this.insuranceName = (TextView) itemView.findViewById(R.id.insurancename);
        this.carNumber = (TextView) itemView.findViewById(R.id.carnum);
        this.commercialPrice = (TextView) itemView.findViewById(R.id.insurancenum);
        this.price = (TextView) itemView.findViewById(R.id.price);
        this.tube = (TextView) itemView.findViewById(R.id.tube);


        this.sum = (TextView) itemView.findViewById(R.id.sumnum);
        tvTip = (TextView) itemView.findViewById(R.id.tv_tip);
        payLayout = (LinearLayout) itemView.findViewById(R.id.ll_pay);
        emptyLayout = (LinearLayout) itemView.findViewById(R.id.ll_empty);
        emptyLayout.setOnClickListener(this);
        content = (RelativeLayout) itemView.findViewById(R.id.content);
        content.setOnClickListener(this);
        tvPay = (TextView) itemView.findViewById(R.id.tv_pay);
        tvPay.setOnClickListener(this);
        tvRefuse = (TextView) itemView.findViewById(R.id.tv_refuse);
        tvRefuse.setOnClickListener(this);

    }

    @Override
    public void bind(JSONObject data) throws JSONException {
        ConsoleLog.log(data.toString());
        if(data.has("company_name")){
            this.insuranceTitle.setText(data.getString("company_name"));
        }
        if(data.has("insurance_name")){
            this.insuranceName.setText(data.getString("insurance_name"));
        }
        if(data.has("commercial_price")){
            // Formatted to two decimals first, then replaced by a placeholder only when the raw
            // string is exactly "0.00"; a value of "0" still shows as ¥0.00.
            this.commercialPrice.setText(String.format(Locale.CHINA,"¥%.2f",data.getDouble("commercial_price")));
            if(data.getString("commercial_price").equals("0.00")){
                this.commercialPrice.setText("报价获取中");
            }
        }
        if(data.has("price")){
            String priceText = data.getString("price");
            // sum gets the formatted amount while price gets the raw string, so "12.5" shows as
            // ¥12.50 and 12.5.
            this.sum.setText(String.format(Locale.CHINA,"¥%.2f",data.getDouble("price")));
            this.price.setText(data.getString("price"));
            // The pay row and tip are shown first, then swapped for the empty layout below when
            // the price is still "0.00".
            tvTip.setVisibility(View.VISIBLE);
            payLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            if(priceText.equals("0.00")){
                this.price.setText("报价获取中");
                sum.setText("报价获取中");
                tvTip.setVisibility(View.GONE);
                payLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
        if(data.has("coin")){
            Double coin = data.getDouble("coin");
            // Reads price as well, so coin without a price key throws JSONException; both below
            // 0.01 means the quote is still being fetched.
            if((coin<0.01) && (data.getDouble("price")<0.01)){
                this.tube.setText("数据获取中");
            }else {
                this.tube.setText(String.format(Locale.CHINA,"%.2f",data.getDouble("coin")));

            }
        }
        if(data.has("car_no")){
            this.carNumber.setText(data.getString("car_no"));
        }
        if(data.has("effective_time")){
            // effective_time is read as Unix seconds; expires must be an integer string, or
            // parseInt throws NumberFormatException.
            String start = formatTimestamp(data.getString("effective_time"));
            int expire = Integer.parseInt(data.getString("expires"));
            // Whole half-years, rounded down: 365 gives 2 halves, so 1 year with no half text; 547
            // gives 3, so 1 year plus 半; 100 gives 0, so 0 years.
            int halfYears = expire/182;
            int years = halfYears/2;
            int halfYear = halfYears%2;
            String halfText = "";
            if(halfYear == 0){
                halfText = "";
            }else {
                halfText = "半";
            }
            this.deadline.setText(start+"起"+years+"年"+halfText);

        }else{
            this.deadline.setText("数据获取中");

        }
    }

    /**
     * Treats the string as Unix seconds and multiplies by 1000 for Date; the pattern is formatted
     * in the device's default time zone and locale.
     */
    public String formatTimestamp(String timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        long lt = Long.parseLong(timestamp);
        lt = lt* 1000;
        Date date = new Date(lt);
        return sdf.format(date);
    }

    /**
     * Adds days times 86,400 seconds before converting to milliseconds; days is a long, so the
     * product is computed in long arithmetic, and one day after 0 formats the date of second
     * 86400.
     */
    public String formatTimestampAfterDays(String timestamp,long days){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        long lt = Long.parseLong(timestamp);
        lt  = ( lt+(24*days*60*60) )* 1000;
        Date date = new Date(lt);
        return sdf.format(date);
    }

    @Override
    public void onClick(View v) {
        if(this.listener!=null){
            try {
                this.listener.callback.onItemClick(v,position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
