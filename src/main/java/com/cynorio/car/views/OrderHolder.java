/*
 * Fills one shop-order row from a flat order JSON. It shows the order number and store name,
 * rebuilds the list of goods sub-rows with per-item prices and overall count and total, and shows
 * logistics details taken from the first goods item. It also shows one status section out of six.
 * At construction it walks the row's view tree once and keeps every view whose plain tag is one of
 * six status names, copying that name under the order_status tag key. bind later derives a status
 * name from fee, pay, coin, status and pickup_type, shows the views carrying that name and hides
 * the rest. The row index from setPosition and the order number from bind are also stored as tags
 * on the root view, so code holding only the view can read them back.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.activities.Goods;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHolder extends JsonViewHolder {
    private TextView orderNoView;
    private View needPayBlock;
    private View needPayLine;
    private TextView storeNameView;
    private LinearLayout goodsList;
    private TextView orderAmountView;
    private TextView totalFeeView;
    private TextView logisticsNameView;
    private TextView logisticsNoView;
    /**
     * Filled once by the constructor; bind only toggles the visibility of these views and never
     * searches the tree again.
     */
    List<View> statusViews = new ArrayList<>();
    private int position;
    Context context;


    public void setPosition(int position) {
        this.position = position;
        // The position goes onto the root view under the order_list_position key as well as into
        // the field.
        itemView.setTag(R.id.order_list_position, position);
    }

    public OrderHolder(View view, Context context) {
        super(view);
        this.context = context;
        orderNoView = (TextView) view.findViewById(R.id.order_no);
        goodsList = (LinearLayout) view.findViewById(R.id.goods_list);
        orderAmountView = (TextView) view.findViewById(R.id.order_amount);
        totalFeeView = (TextView) view.findViewById(R.id.total_fee);
        logisticsNameView = (TextView)view.findViewById(R.id.logistics_name);
        logisticsNoView = (TextView)view.findViewById(R.id.logistics_no);
        storeNameView = (TextView)view.findViewById(R.id.store_name);
        needPayBlock = view.findViewById(R.id.need_pay_block);
        needPayLine = view.findViewById(R.id.need_pay_line);
        // If the tree walk throws, addAll is never reached and statusViews stays empty, so bind
        // then shows no status section.
        try {
            // These six names are the only tags collected, and apart from the fallback they are
            // the only values bind can choose.
            statusViews.addAll(collectStatusViews((ViewGroup) view, "NEED_PAY", "NEED_SEND", "CONFIRM_RECEIVE", "WAIT_TO_PCIK", "RECEIVED", "PICKED"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Recursively collects the child views whose tag matches one of the given status tags
    private List<View> collectStatusViews(@NonNull ViewGroup viewGroup, Object... tags) throws Exception{
        List<View> found = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            // A tagged view is checked against the names but never searched inside, so only
            // untagged views are descended into.
            if (view.getTag() != null) {
                for (Object tag : tags) {
                    if (tag.equals(view.getTag())) {
                        // Copying the matched tag under order_status gives bind a fixed key to
                        // compare, separate from the view's plain tag.
                        view.setTag(R.id.order_status, view.getTag());
                        found.add(view);
                        break;
                    }
                }
            } else {
                ViewGroup subGroup = null;
                try {
                    // The cast throws for a plain View, which is caught and leaves subGroup null,
                    // so leaves are skipped and only ViewGroups are searched recursively.
                    subGroup = (ViewGroup) view;
                } catch (Exception e) { }
                if (subGroup != null) {
                    found.addAll(collectStatusViews(subGroup, tags));
                }
            }
        }
        return found;
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        if (json.has("order_no") && orderNoView != null) {
            orderNoView.setText(json.getString("order_no"));
            // The order number is also stored on the root view under order_list_item.
            itemView.setTag(R.id.order_list_item, json.getString("order_no"));
        }

        if (json.has("store_name")&&storeNameView!=null){
            storeNameView.setText(json.getString("store_name"));
        }

        if (goodsList != null) {
            // Goods sub-rows are inflated anew on every bind, so the old ones are removed first;
            // otherwise rebinding would stack them.
            goodsList.removeAllViews();
        }
        // Likewise the logistics views start hidden, as in the layout.
        if (logisticsNoView != null) {
            logisticsNoView.setVisibility(View.GONE);
        }
        if (logisticsNameView != null) {
            logisticsNameView.setVisibility(View.GONE);
        }

        // Running totals over the goods: amount sums goods_number, and total sums each item's
        // price times its number.
        int amount = 0;
        double total = 0;
        if (json.has("goods_list") && goodsList != null) {
            JSONArray goodsArray = json.getJSONArray("goods_list");
            for (int i = 0; i < goodsArray.length(); i++) {

                // Inflating with attachToRoot false applies goodsList's layout params without
                // adding the row, which is then added by hand.
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_order_goods, goodsList, false);
                goodsList.addView(itemView);

                TextView goodsTitle = (TextView) itemView.findViewById(R.id.goods_title);
                TextView goodsPrice = (TextView) itemView.findViewById(R.id.goods_price);
                TextView goodsAmount = (TextView) itemView.findViewById(R.id.amount);
                TextView goodsFee = (TextView) itemView.findViewById(R.id.total_fee);
                SimpleDraweeView goodsImage = (SimpleDraweeView) itemView.findViewById(R.id.goods_image);

                JSONObject item = goodsArray.getJSONObject(i);

                // Logistics fields are read only from the first goods item. If a key is absent,
                // the view stays hidden.
                if (i == 0){

                    // An express_no that is present but empty hides the view, the same as a
                    // missing key; only a non-empty value is shown. The name below follows the
                    // same rule.
                    if (item.has("express_no")&&logisticsNoView!=null){
                        String no = item.getString("express_no");
                        if (no != null && no.length() >= 1) {
                            logisticsNoView.setText(item.getString("express_no"));
                            logisticsNoView.setVisibility(View.VISIBLE);
                        } else {
                            logisticsNoView.setVisibility(View.GONE);
                        }
                    }

                    if (item.has("express_name")&&logisticsNameView!=null){
                        String name = item.getString("express_name");
                        if (name != null && name.length() >= 1) {
                            logisticsNameView.setText(item.getString("express_name"));
                            logisticsNameView.setVisibility(View.VISIBLE);
                        }else {
                            logisticsNameView.setVisibility(View.GONE);
                        }

                    }

                }

                if (item != null) {

                    if (goodsTitle != null && item.has("goods_name")) {
                        goodsTitle.setText(item.getString("goods_name"));
                    }

                    // A missing goods_price counts as 0, so the row shows ￥0.00 and adds nothing
                    // to the total.
                    double price = 0;
                    if (item.has("goods_price")) {
                        price = item.getDouble("goods_price");
                    }
                    if (goodsPrice != null) {
                        goodsPrice.setText(String.format(Locale.CHINA, "￥%.2f", price));
                    }
                    double fee = 0;
                    // Without goods_number the item adds nothing to amount and its fee stays 0.
                    // With it, fee is price times number, e.g. 12.50 × 3 = 37.50, and 3 is added
                    // to amount.
                    if (item.has("goods_number")) {
                        amount += item.getInt("goods_number");
                        fee = price * item.getInt("goods_number");
                        goodsAmount.setText(String.format(Locale.CHINA, "%d 件", item.getInt("goods_number")));
                    }
                    if (goodsFee != null) {
                        goodsFee.setText(String.format(Locale.CHINA, "￥%.2f", fee));
                    }

                    if (goodsImage != null && item.has("goods_image")) {
                        String[] images = item.getString("goods_image").split(",");
                        if (images.length > 0) {
                            // The first image id is requested at 75 by 75, each scaled by screen
                            // density, with w and h put into one parameter set.
                            goodsImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(images[0]), ImageApi.putParam(ImageApi.newParams("w", 75 * AppUtils.getDensity(context)), "h", 75 * AppUtils.getDensity(context)))));
                        }
                    }

                    if (item.has("goods_id")) {
                        // Only a positive goods_id makes the sub-row clickable, and the click
                        // opens Goods with that id as the id extra.
                        int goodsId = item.getInt("goods_id");
                        if (goodsId > 0) {
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent goods = new Intent(context, Goods.class);
                                    goods.putExtra("id", goodsId);
                                    context.startActivity(goods);
                                }
                            });
                        }
                    }
                    // A separator goes between items but not after the last one, so n items get n
                    // − 1 lines.
                    if (i < goodsArray.length() - 1) {
                        View line = LayoutInflater.from(context).inflate(R.layout.item_order_line, goodsList, false);
                        if (line != null) {
                            goodsList.addView(line);
                        }
                    }

                    // total sums only these per-item fees, so it is not read from the order's own
                    // fee field.
                    total = total + fee;
                }
            }
        }

        if (orderAmountView != null) {
            orderAmountView.setText(String.format(Locale.CHINA, "%d 件", amount));
        }
        if (totalFeeView != null) {
            totalFeeView.setText(String.format(Locale.CHINA, "￥%.2f", total));
        }
        // Order-level fields default to 0 when absent. pay is counted only when pay_time is
        // present and positive, so a pay value with no pay time counts as nothing paid.
        int status = 0;
        int pickup = 0;
        double pay = 0;
        double fee = 0;
        double coin = 0;
        if (json.has("status")) {
            status = json.getInt("status");
        }
        if (json.has("pickup_type")) {
            pickup = json.getInt("pickup_type");
        }
        if (json.has("pay") && json.has("pay_time") && json.getInt("pay_time") > 0) {
            pay = json.getDouble("pay");
        }
        if (json.has("fee")) {
            fee = json.getDouble("fee");
        }
        if (json.has("coin")) {
            coin = json.getDouble("coin");
        }
        // The pay block and its line start visible on every bind and are hidden below only for
        // NEED_SEND and for the fallback case.
        if (needPayBlock != null) {
            needPayBlock.setVisibility(View.VISIBLE);
        }
        if (needPayLine != null) {
            needPayLine.setVisibility(View.VISIBLE);
        }
        // Pick the status tag whose views are shown
        String tag = "UNKOWN";
        // Checks run in order and the first match wins. Any amount still due, meaning fee above
        // pay plus coin, gives NEED_PAY whatever the status, e.g. fee 100, pay 60 and coin 30
        // leave 10 due. After that, a pickup_type below 1 leads to NEED_SEND, CONFIRM_RECEIVE or
        // RECEIVED, and above 0 to WAIT_TO_PCIK or PICKED, with status ranges choosing among them.
        if (fee > pay + coin) {
            tag = "NEED_PAY";
        } else if (pickup < 1 && status == 1) {
            tag = "NEED_SEND";
            if (needPayBlock != null) {
                needPayBlock.setVisibility(View.GONE);
            }
            if (needPayLine != null) {
                needPayLine.setVisibility(View.GONE);
            }
        } else if (pickup < 1 && status > 1 && status <= 4) {
            tag = "CONFIRM_RECEIVE";
        } else if (pickup > 0 && status > 0 && status <= 4) {
            tag = "WAIT_TO_PCIK";
        } else if (pickup < 1 && status > 4) {
            tag = "RECEIVED";
        } else if (pickup > 0 && status > 4) {
            tag = "PICKED";
        } else {
            // Reached when nothing is due and status is 0 or below, e.g. pickup 0 and status 0.
            // The tag stays UNKOWN, which no collected view carries, so every status view is
            // hidden along with the pay block.
            if (needPayBlock != null) {
                needPayBlock.setVisibility(View.GONE);
            }
            if (needPayLine != null) {
                needPayLine.setVisibility(View.GONE);
            }
        }

        // Only views carrying the chosen name become visible and all others in the list are
        // hidden, which also clears whatever an earlier bind showed.
        for (int i = 0; i < statusViews.size(); i++) {
            if (statusViews.get(i) != null) {
                if (statusViews.get(i).getTag(R.id.order_status) != null && statusViews.get(i).getTag(R.id.order_status).toString().equals(tag)) {
                    statusViews.get(i).setVisibility(View.VISIBLE);
                } else {
                    statusViews.get(i).setVisibility(View.GONE);
                }
            }
        }
    }
}
