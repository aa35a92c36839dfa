/*
 * Shows one tab's paged list of orders and handles the buttons on each order. onActivityCreated
 * creates the OrderApi loader, builds the views and loads the first page; loadOrders fills the
 * OrderAdapter and copies paging figures from response headers into the shared Pager.
 * Pull-to-refresh resets that Pager, and the scroll listener asks for the next page after a short
 * delay. Button clicks call adapter methods and then tell the host activity's OrderFragment so
 * other tabs follow. updateFee, removeOrderItem and removeOrder apply such changes here, matching
 * by position when the change came from this list type and by order number otherwise.
 */
package com.cynorio.car.controllers.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.eltanix.Listener.ItemClickSupport;
import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.OrderAdapter;
import com.cynorio.car.api.OrderApi;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Product.Qr;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.activities.maintain.Pay;
import com.cynorio.car.controllers.fragments.BaseFragment;
import com.cynorio.car.views.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends BaseFragment {

    public OrderAdapter adapter;

    public SwipeRefreshLayout refresher;

    public LinearLayoutManager layoutManager;

    public RecyclerView recyclerView;

    /**
     * Created in onActivityCreated; loadOrders must not run before that.
     */
    public OrderApi loader;

    /**
     * Stays -1 until newInstance sets it; it is sent with every list request and compared with the
     * originating list type to choose position or order-number matching.
     */
    private int listType = -1;

    public void setListType(int listType) {
        this.listType = listType;
    }

    private static final int layoutId = R.layout.fragment_order_list;

    public View rootView;

    /**
     * Shared by the first load, the refresh listener and the scroll listener: reset before a fresh
     * load, overwritten from each response's headers, and hasMore gates every request.
     */
    public Pager paging = new Pager();

    /**
     * Used only to delay and debounce refreshTask from the scroll listener.
     */
    private Handler handler = new Handler();

    /**
     * Posted by the scroll listener; it shows the spinner and requests the next page.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresher.setRefreshing(true);
            loadOrders();
        }
    };

    public static OrderListFragment newInstance(Context context, PrefStore source, int listType) {
        OrderListFragment fragment = new OrderListFragment();
        fragment.setContext(context);
        fragment.setLocalStore(source);
        fragment.setListType(listType);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Protected, so a subclass can inflate a different layout through onCreateView.
     */
    protected int getLayoutId() {
       return OrderListFragment.layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(this.getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader and views are made before the first load because loadOrders and its callbacks
        // use loader, refresher and adapter.
        loader = new OrderApi(context);

        initViews();

        // Starts from a reset Pager with the spinner on; parse or parseError turns the spinner
        // off.
        paging.reset();
        refresher.setRefreshing(true);
        loadOrders();
    }

    /**
     * When paging.hasMore() is false no request is sent and no callback runs.
     */
    private void loadOrders() {
        if (paging.hasMore())
        loader.listOrders(paging, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                refresher.setRefreshing(false);

                // This check runs before the page header is read, so it sees the page the request
                // was sent with; after a reset it clears old rows, and the first page replaces the
                // list instead of being appended.
                if (paging.page == 0) {
                    adapter.clearItems();
                }

                // Missing headers fall back to total 0, size 20 and page 0, and present ones go
                // through parseIntOrZero; headers of 45, 20 and 1 leave total 45, size 20 and page
                // 1 for the next hasMore check.
                if (getHeader("x-api-total") != null) {
                    paging.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                } else {
                    paging.total = 0;
                }

                if (getHeader("x-api-size") != null) {
                    paging.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                } else {
                    paging.size = 20;
                }

                if (getHeader("x-api-page") != null) {
                    paging.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                } else {
                    paging.page = 0;
                }

                // Elements are gathered first so the adapter gets one batch; an empty page adds
                // nothing.
                JSONArray orders = getJsonArray();
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < orders.length(); i++) {
                    items.add(orders.getJSONObject(i));
                }

                if (items.size() > 0)
                    adapter.addItems(items);

                return null;
            }

            @Override
            public ApiResponse parseError() {
                refresher.setRefreshing(false);
                // 401 and 403 open the login screen; any other error shows the decoded
                // x-api-message header as a toast.
                if (statusCode == 401 || statusCode == 403) {
                    Intent i = new Intent(OrderListFragment.this.context, Login.class);
                    startActivity(i);
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), context);
                }
                return null;
            }
        }, this.listType);
    }


    public void initViews() {
        refresher = (SwipeRefreshLayout)rootView.findViewById(R.id.refresher);

        adapter = new OrderAdapter(context);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.order_item);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(context, 10f, 1));

        recyclerView.setAdapter(adapter);

        // Clicks are delivered only for these four button ids inside an item, along with the
        // item's adapter position.
        ItemClickSupport.attach(this.recyclerView, R.id.cancel_order, R.id.confirm_receive, R.id.pay_order, R.id.pickup)
            .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, final int position, View v) {
                switch (v.getId()) {
                    case R.id.cancel_order:
                        try {
                            // reopenOrder reports back through OrderCallback, and the result goes
                            // to OrderFragment.updateOrders with this list type; a missing
                            // order_no leaves orderNo null.
                            OrderListFragment.this.adapter.reopenOrder(position, new OrderCallback() {
                                @Override
                                public void onResult(int position, JSONObject obj) {
                                    // Slot 3 of the host activity's fragments array is cast to
                                    // OrderFragment; nothing is forwarded while that slot is null.
                                    Fragment f = ((YiTuMall)OrderListFragment.this.context).fragments[3];
                                    if (f != null) {
                                        String orderNo = null;
                                        try { orderNo = obj.getString("order_no"); } catch (JSONException e) {}

                                        ((OrderFragment)f).updateOrders(orderNo, position, OrderListFragment.this.listType);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.pay_order:
                        // Payment opens only for an item whose id is greater than 0; if fee is
                        // missing, getDouble throws, the exception is printed and no screen
                        // starts.
                        JSONObject obj = OrderListFragment.this.adapter.getItem(position);
                        if (obj != null) {
                            try {
                                if (obj.has("id")) {
                                    int id = obj.getInt("id");
                                    if (id > 0) {
                                        // Started through the host activity with
                                        // ORDER_REQUEST_CODE, so the result reaches the activity,
                                        // not this fragment; list_type, order_no and position
                                        // travel along to locate the row afterwards.
                                        Intent i = new Intent(OrderListFragment.this.context, Pay.class);
                                        i.putExtra("id", id);
                                        i.putExtra("list_type", OrderListFragment.this.listType);

                                        if (obj.has("order_no"))
                                            i.putExtra("order_no", obj.getString("order_no"));

                                        i.putExtra("position", position);

                                        i.putExtra("isGoodsOrder", true);
                                        i.putExtra("fee", obj.getDouble("fee"));

                                        ((YiTuMall)OrderListFragment.this.context)
                                            .startActivityForResult(i, YiTuMall.ORDER_REQUEST_CODE);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.confirm_receive:
                        // The order is closed only after the user confirms; closeOrder gets this
                        // list type, and its callback passes the order number to
                        // OrderFragment.notifyTab.
                        new AlertDialog.Builder(OrderListFragment.this.context)
                            .setTitle("确认收货")
                            .setMessage("请务必在收到货后点击，提前点击可能对您带来损失！")
                            .setPositiveButton("我已收到货物", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        OrderListFragment.this.adapter.closeOrder(position, OrderListFragment.this.listType, new OrderCallback() {
                                            @Override
                                            public void onResult(int position, JSONObject obj) {
                                                Fragment f = ((YiTuMall) OrderListFragment.this.context).fragments[3];
                                                if (f != null) {
                                                    String orderNo = null;
                                                    try { orderNo = obj.getString("order_no"); } catch (JSONException e) {}

                                                    ((OrderFragment) f).notifyTab(orderNo, OrderListFragment.this.listType);
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                        break;
                    case R.id.pickup:
                        // Read before the dialog opens and captured for the later response, so the
                        // QR screen gets this item's order_no and goods_list.
                        final JSONObject order = OrderListFragment.this.adapter.getItem(position);
                        new AlertDialog.Builder(OrderListFragment.this.context)
                            .setTitle("门店提货")
                            .setMessage("请务必在门店提货时出示二维码。也不要将二维码发送给他人，以免造成您的损失！")
                            .setPositiveButton("好的，我要提货", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OrderListFragment.this.adapter.fetchDetail(position, new ApiResponse() {
                                        @Override
                                        public ApiResponse parse() throws JSONException {
                                            JSONObject obj = getJsonObject();
                                            // A response without str shows a failure toast instead
                                            // of opening the QR screen.
                                            if (obj != null && obj.has("str")) {
                                                Intent i = new Intent(OrderListFragment.this.context, Qr.class);

                                                // getJSONArray throws if goods_list is missing,
                                                // which ends parse with a JSONException.
                                                JSONArray goodsList = order.getJSONArray("goods_list");

                                                i.putExtra("order_no", order.getString("order_no"));
                                                i.putExtra("code", obj.getString("str"));

                                                // size defaults to 0 and becomes the count of goods
                                                // whose og_status is 1; statuses 1, 0, 1 give 2.
                                                i.putExtra("size", 0);
                                                if (goodsList != null && goodsList.length() > 0) {
                                                    int total = 0;
                                                    for (int j = 0; j < goodsList.length(); j++) {
                                                        JSONObject g = goodsList.getJSONObject(j);
                                                        if (g != null && g.has("og_status") && g.getInt("og_status") == 1) {
                                                            total++;
                                                        }
                                                    }
                                                    i.putExtra("size", total);
                                                }

                                                ((YiTuMall)OrderListFragment.this.context)
                                                    .startActivityForResult(i, 100);
                                            } else {
                                                Toaster.showToast("提货二维码生成失败", OrderListFragment.this.context);
                                            }
                                            return null;
                                        }

                                        @Override
                                        public ApiResponse parseError() {
                                            // Same error handling as the list load, but the login
                                            // screen is started through the context.
                                            if (statusCode == 401 || statusCode == 403) {
                                                Intent i = new Intent(OrderListFragment.this.context, Login.class);
                                                OrderListFragment.this.context.startActivity(i);
                                            } else {
                                                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), OrderListFragment.this.context);
                                            }
                                            return null;
                                        }
                                    });
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();

                        break;
                }
            }
        });

        // Attached after the adapter so that scrolling near the end can load further pages.
        recyclerView.addOnScrollListener(createScrollListener());

        if (refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull restarts from the first page; the old rows are cleared only when that
                    // page's response arrives.
                    paging.reset();
                    loadOrders();
                }
            });
        }
    }

    /**
     * Receives the position and order JSON once an adapter action has finished.
     */
    public abstract static class OrderCallback {
        public abstract void onResult(int position, JSONObject order);
    }

    public void updateItem(int position, JSONObject order) {
        adapter.replaceItem(order, position);
    }

    /**
     * A position only fits the list that produced it, so the same list type removes by position
     * and other tabs find the row by order number; an order cancelled in list type 1 goes by
     * position there and by order_no in list type 0.
     */
    public void removeOrderItem(String orderNo, int position, int listType) throws JSONException {
        if (listType == this.listType) {
            this.adapter.removeItem(position);
        } else {
            this.adapter.removeByOrderNo(orderNo);
        }
    }

    private RecyclerView.OnScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Triggers when the rows before the first visible one cover every row not on
                // screen: with 20 items, 6 on screen and first visible 14, 20 - 6 = 14 <= 14.
                int visibleItemCount = recyclerView.getChildCount();
                int pastItemsCount = layoutManager.findFirstVisibleItemPosition();

                int totalItemCount = layoutManager.getItemCount();
                // Near the end of the list: load the next page after a short delay
                if ((totalItemCount - visibleItemCount) <= pastItemsCount) {
                    if (paging.hasMore()) {
                        refresher.setRefreshing(true);
                        // Removing the pending task first collapses repeated scroll events into
                        // one load 400 ms after the last.
                        handler.removeCallbacks(refreshTask);
                        handler.postDelayed(refreshTask, 400);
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
     * List type 0 updates by position when the change came from list type 0 and by order number
     * otherwise; list type 1 uses markPaid by position only for its own changes; every other case,
     * list types 2 and 3 included, goes through markPaidByOrderNo.
     */
    public void updateFee(String orderNo, int position, int listType, double fee) throws JSONException {
        if (this.listType == 0 && listType == this.listType) {
            this.adapter.payOrder(position, fee);
        } else if (this.listType == 0) {
            this.adapter.payByOrderNo(orderNo, fee);
        } else if (this.listType == 1 && listType == this.listType) {
            this.adapter.markPaid(position, fee);
        } else {
            this.adapter.markPaidByOrderNo(orderNo, fee);
        }
   }

    /**
     * Passes the order number and this list type to updateStatusByOrderNo; a JSONException is only
     * printed.
     */
    public void removeOrder(String orderNo) {
        try {
            this.adapter.updateStatusByOrderNo(orderNo, this.listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
