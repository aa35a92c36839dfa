package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.api.OrderApi;
import com.cynorio.car.controllers.order.OrderListFragment;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.OrderHolder;

import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;

/**
 * Order list adapter that shows orders as OrderHolder rows and also changes them in place after
 * server calls and local events. Reopen and close send the order id through OrderApi. On success
 * they rewrite the order's status in the JSON, update or drop the row, and report through
 * OrderListFragment.OrderCallback. Failures show the decoded x-api-message header as a toast. The
 * ByOrderNo methods search the list in order for the first matching order_no, then pay, mark paid,
 * remove or close that row.
 */
public class OrderAdapter extends JsonListAdapter<JsonViewHolder> {
    /**
     * Shared client for reopen and close; fetchDetail builds its own OrderApi instead.
     */
    private OrderApi orderApi;

    public OrderAdapter(Context context) {
        super(context);
        orderApi = new OrderApi(context);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_order, viewGroup, false);
        return new OrderHolder(v, viewGroup.getContext());
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        // Lets the base class bind first, then hands the holder its position.
        super.bindItem(holder, position);
        if (position > -1 && position < getItemCount()) {
            ((OrderHolder) holder).setPosition(position);
        }
    }

    public void reopenOrder(int position, final OrderListFragment.OrderCallback callback) throws JSONException {
        JSONObject order = getItem(position);
        if (order != null && order.has("id")) {
            int id = order.getInt("id");
            // Orders without an id, or with an id of zero or less, are ignored: no request is sent
            // and the callback is not called.
            if (id > 0) {
                RequestParams params = new RequestParams();
                params.put("id", id);
                orderApi.reopenOrder(params, new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        // On success the order is set to status 0 in place; the row is not
                        // notified here, only the callback is told.
                        order.put("status", 0);
                        callback.onResult(position, order);
                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        // The server message arrives in the x-api-message header and is decoded
                        // before it is shown.
                        Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), context);
                        return null;
                    }
                });
            }
        }
    }

    public void closeOrder(int position, final int access, final OrderListFragment.OrderCallback callback) throws JSONException {
        JSONObject order = getItem(position);
        if (order != null && order.has("id")) {
            int id = order.getInt("id");
            if (id > 0) {
                RequestParams params = new RequestParams();
                params.put("id", id);
                orderApi.closeOrder(params, new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        // Status 5 is written before the row changes. Access 2 removes the row,
                        // and any other value replaces it with the updated order. The callback
                        // still receives the original position, which after a removal points at
                        // the next row.
                        order.put("status", 5);
                        if (access != 2) {
                            replaceItem(order, position);
                        } else {
                            removeItem(position);
                        }
                        callback.onResult(position, order);
                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), context);
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Requests detail through pickupOrder with the row's id. Out-of-range positions and orders
     * without an id send nothing.
     */
    public void fetchDetail(int position, ApiResponse rsp) {
        if (position > -1 && position < getItemCount()) {
            JSONObject order = items.get(position);
            OrderApi api = new OrderApi(context);
            if (order != null && order.has("id")) {
                try {
                    api.pickupOrder(order.getInt("id"), rsp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Stores the paid amount and removes the row once the fee is covered (fee <= pay). For
     * example, fee 100 with pay 100 removes it, while pay 80 keeps it without any notify.
     */
    public void markPaid(int position, double pay) {
        JSONObject order = items.get(position);
        if (order != null) {
            try {
                order.put("pay", pay);
                if (order.getDouble("fee") <= pay) {
                    removeItem(position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops at the first order whose order_no equals orderNo; with no match nothing changes.
     */
    public void markPaidByOrderNo(String orderNo, double pay) throws JSONException {
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (item != null && item.has("order_no") && item.getString("order_no").equals(orderNo)) {
                markPaid(i, pay);
                break;
            }
        }
    }

    /**
     * Uses the same first-match search as markPaidByOrderNo, then removes that row.
     */
    public void removeByOrderNo(String orderNo) throws JSONException {
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (item != null && item.has("order_no") && item.getString("order_no").equals(orderNo)) {
                removeItem(i);
                break;
            }
        }
    }

    public void payByOrderNo(String orderNo, double pay) throws JSONException {
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (item != null && item.has("order_no") && item.getString("order_no").equals(orderNo)) {
                payOrder(i, pay);
                break;
            }
        }
    }

    /**
     * Records the paid amount and the current time in seconds as pay_time, then puts the order
     * back through replaceItem.
     */
    public void payOrder(int position, double pay) throws JSONException {
        JSONObject order = items.get(position);
        if (order != null) {
            order.put("pay", pay);
            order.put("pay_time", DateUtils.currentSeconds());
        }
        replaceItem(order, position);
    }

    /**
     * Local counterpart of closeOrder for an order found by number. It sets status 5, removes the
     * row when access is 2 and otherwise replaces it; unlike closeOrder, no callback is called.
     */
    public void updateStatusByOrderNo(String orderNo, int access) throws JSONException {
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (item != null && item.has("order_no") && item.getString("order_no").equals(orderNo)) {
                item.put("status", 5);
                if (access == 2) {
                    removeItem(i);
                } else {
                    replaceItem(item, i);
                }
                break;
            }
        }
    }
}
