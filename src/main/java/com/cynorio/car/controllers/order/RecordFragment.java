/*
 * Shows a paged, pull-to-refresh list of maintenance orders. setup, run from onCreateView, wires
 * the adapter, APIs and saved coordinates, then loads the first page. initData fetches through the
 * shared Pager, rewrites its page, size and total from response headers, clears old rows when page
 * 0 arrives and toggles the empty view. Scrolling near the end schedules refreshTask to load more
 * while paging.hasMore(). Row taps go to handleAction, which opens Pay or AddComment through the
 * host Order activity for a result, or looks up the store and opens Merchant; updatePaid and
 * updateState let the host write results back into rows.
 */
package com.cynorio.car.controllers.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.adapter.RecordAdapter;
import com.cynorio.car.api.MaintenanceApi;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.activities.Car.Order;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.cynorio.car.controllers.activities.maintain.AddComment;
import com.cynorio.car.controllers.activities.maintain.Pay;
import com.cynorio.car.controllers.fragments.BaseFragment;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged, pull-to-refresh list of order records with pay, comment and store actions.
 */
public class RecordFragment extends BaseFragment {
  public LinearLayoutManager layoutManager;
  public RecordAdapter adapter;
  public MaintenanceApi api;
  public StoreApi storeApi;
  /**
   * Shared by initData and the scroll listener; reset() on pull-to-refresh so loading starts again
   * from the first page.
   */
  public Pager paging = new Pager();

  /**
   * Resolved in onCreateView and copied into every row's JSON as color_active and color_normal for
   * the adapter.
   */
  public int colorActive;
  public int colorNormal;

  public RecordFragment.Views views = new RecordFragment.Views();

  /**
   * Defaults used until setup reads the values saved under keys x and y; they are sent with the
   * store lookup.
   */
  public double coordinateX = 120.0;
  public double coordinateY = 30.0;
  public Handler handler = new Handler();

  /**
   * Host activity; Pay and AddComment are started from it for a result, so request codes 1 and 2
   * return to it. Only newInstance sets it.
   */
  public Order order;

  /**
   * Sets context, store and host activity, and resets paging so the first load starts from the
   * beginning.
   */
  public static RecordFragment newInstance(Order order, Context context, PrefStore store) {
    RecordFragment fragment = new RecordFragment();

    fragment.setContext(context);
    fragment.setLocalStore(store);

    fragment.order = order;
    fragment.paging.reset();

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_record, container, false);
    views.bind(layout);

    colorActive = getColorCompat(R.color.goods_price);
    colorNormal = getColorCompat(R.color.has_pay);

    setup();
    return layout;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    setContext(context);
    // Replaces any store given to newInstance with a new PrefStore on the attached context.
    localStore = new PrefStore(context);
  }

  public void setup() {
    adapter = new RecordAdapter(context, createItemListener());
    storeApi = new StoreApi(context);
    api = new MaintenanceApi(context);

    // Double.valueOf throws NumberFormatException if the saved string is not a number.
    coordinateX = Double.valueOf(localStore.getString("x", "120.0"));
    coordinateY = Double.valueOf(localStore.getString("y", "30.0"));

    layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    views.list.setAdapter(adapter);
    views.list.setLayoutManager(layoutManager);
    views.list.addOnScrollListener(createScrollListener());
    views.list.addItemDecoration(new SpaceItemDecoration(context, 10, LinearLayoutManager.VERTICAL));

    // A pull refresh restarts paging and loads with fromCache false, while the initial load and
    // scroll loads pass true.
    views.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        paging.reset();
        initData(false);
      }
    });
    // Shows the spinner before the first load; both response callbacks clear it.
    views.refresher.setRefreshing(true);
    initData(true);
  }

  public void initData(boolean fromCache) {
    // When no pages remain, only the spinner is stopped and nothing is requested.
    if (paging.hasMore()) {
      api.listMaintenanceOrders(paging, new ApiResponse() {
        @Override
        public ApiResponse parse() throws JSONException {
          views.refresher.setRefreshing(false);

          // Page 0 marks the first page, so old rows are cleared before adding and a refresh does
          // not append duplicates.
          if (paging.page == 0) {
            adapter.clearItems();
          }

          // Missing headers fall back to total 0, page size 20 and page 0.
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

          JSONArray array = getJsonArray();
          int length = array.length();
          List<JSONObject> list = new ArrayList<>();

          for (int i = 0; i < length; i++) {
            JSONObject object = array.getJSONObject(i);
            object.put("color_active", colorActive);
            object.put("color_normal", colorNormal);

            list.add(object);
          }

          if (list.size() > 0) {
            adapter.addItems(list);
          }

          // The empty view shows only when there are no results on an early page: total 0 at page
          // 0 shows it, total 5 hides it.
          if (paging.total < 1 && paging.page < 2) {
            if (views.emptyView != null) {
              views.emptyView.setVisibility(View.VISIBLE);
            }
          } else {
            if (views.emptyView != null) {
              views.emptyView.setVisibility(View.GONE);
            }
          }

          return null;
        }

        @Override
        public ApiResponse parseError() {
          views.refresher.setRefreshing(false);

          // A 401 or 403 opens Login, and the server message is still shown.
          if (statusCode == 401 || statusCode == 403) {
            Intent intent = new Intent(context, Login.class);
            context.startActivity(intent);
          }
          Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), context);

          // Only a failure on the first page shows the empty view; a failed later page keeps the
          // rows already listed.
          if (paging.page < 1 && views.emptyView != null) {
            views.emptyView.setVisibility(View.VISIBLE);
          }
          return null;
        }
      }, fromCache);
    } else {
      views.refresher.setRefreshing(false);
    }
  }

  public ScrollListener createScrollListener() {
    return new ScrollListener(new ApiResponse() {
      @Override
      public ApiResponse parse() throws JSONException {
        // Triggers when item count minus visible children is at most the first visible position:
        // with 20 items, 6 visible and first position 14, 20 - 6 = 14 <= 14 starts a load.
        int lastItem = layoutManager.getItemCount();
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int visibleItem = views.list.getChildCount();

        // Near the end of the list: load the next page after a short delay
        if (lastItem - visibleItem <= firstItem) {
          if (paging.hasMore()) {
            views.refresher.setRefreshing(true);

            // Removing the pending task first collapses scroll events inside 400 ms into a single
            // load.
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
   * Runs the delayed next-page load with fromCache true.
   */
  public Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      initData(true);
    }
  };

  /**
   * Row taps go to handleAction with the tapped child view and row position; long presses are
   * ignored.
   */
  public SimpleTouchListener createItemListener() {
    return new SimpleTouchListener(context, views.list, new SimpleTouchListener.TapCallback() {
      @Override
      public void onItemClick(View view, int position) throws JSONException {
        handleAction(view, position);
      }

      @Override
      public void onItemLongPress(View view, int position) {}
    });
  }

  @SuppressWarnings("all")
  public void handleAction(View view, int position) throws JSONException {
    JSONObject item = adapter.getItem(position);

    switch (view.getId()) {
      case R.id.go_pay: {
        if (item != null && item.has("maintainorder")) {
          JSONObject maintainorder = item.getJSONObject("maintainorder");
          if (maintainorder != null && maintainorder.has("fee") && maintainorder.has("pay")) {
            double fee = maintainorder.getDouble("fee");
            double pay = maintainorder.getDouble("pay");
            int id = maintainorder.getInt("id");

            // Pay is offered only while something is owed, and the remaining amount is passed: fee
            // 300 with pay 120 sends 180.
            if (fee > pay) {
              Intent intent = new Intent(this.order, Pay.class);
              intent.putExtra("fee", fee - pay);
              intent.putExtra("id", id);
              intent.putExtra("position", position);

              this.order.startActivityForResult(intent, 1);
            }
          }
        }
        break;
      }
      case R.id.go_comment: {
        if (item != null && item.has("maintainorder")) {
          JSONObject maintainorder = item.getJSONObject("maintainorder");
          if (maintainorder != null && maintainorder.has("fee") && maintainorder.has("pay")) {
            double fee = maintainorder.getDouble("fee");
            double pay = maintainorder.getDouble("pay");
            int id = maintainorder.getInt("id");

            // Commenting is allowed only once fully paid (fee <= pay); the whole row JSON goes
            // along as detail.
            if (fee <= pay) {
              Intent intent = new Intent(this.order, AddComment.class);
              intent.putExtra("position", position);
              intent.putExtra("id", id);
              intent.putExtra("detail", item.toString());

              this.order.startActivityForResult(intent, 2);
            }
          }
        }
        break;
      }
      case R.id.store_detail_block: {
        views.refresher.setRefreshing(true);

        RequestParams storeParams = new RequestParams();

        // A row without maintainorder sends no query; a missing store id queries store.id 0.
        if (item != null && item.has("maintainorder")) {
          JSONObject store = item.optJSONObject("store");
          if (store != null && store.has("id")) {
            storeParams.put("query", QueryBuilder.condition("store.id", store.getInt("id")));
          } else {
            storeParams.put("query", QueryBuilder.condition("store.id", 0));
          }
        }

        storeParams.put("x", coordinateX);
        storeParams.put("y", coordinateY);
        // Only the first match is needed, so one result from page 0 is requested.
        storeParams.put("size", 1);
        storeParams.put("page", 0);

        storeApi.listStoresByQuery(storeParams, new ApiResponse() {
          @Override
          public ApiResponse parse() throws JSONException {
            views.refresher.setRefreshing(false);
            JSONArray ret = getJsonArray();
            JSONObject store = null;

            // The first result opens Merchant with its JSON; an empty result shows a not-found
            // toast.
            if (ret.length() > 0) {
              store = ret.getJSONObject(0);
            }

            if (store != null) {
              Intent intent = new Intent(context, Merchant.class);
              intent.putExtra("store", store.toString());

              context.startActivity(intent);
            } else {
              Toaster.showToast("未找到门店详情", context);
            }

            return null;
          }

          @Override
          public ApiResponse parseError() {
            views.refresher.setRefreshing(false);
            Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), context);

            return null;
          }
        }, true);

        break;
      }
    }
  }

  /**
   * Lets the host write a new paid amount into the row at position after Pay returns.
   */
  public void updatePaid(int position, double pay) throws JSONException {
    adapter.setPay(position, pay);
  }

  /**
   * Passes the given state to the adapter's setCommentId for the row at position.
   */
  public void updateState(int position, int state) throws JSONException {
    adapter.setCommentId(position, state);
  }

  /**
   * Holds the views of the fragment layout, looked up once in bind; the refresher's colors are set
   * only if it exists.
   */
  static class Views {
    public RecyclerView list;
    public SwipeRefreshLayout refresher;
    public TextView emptyView;

    public void bind(View view) {
      list = (RecyclerView) view.findViewById(R.id.items);
      refresher = (SwipeRefreshLayout) view.findViewById(R.id.refresher);
      emptyView = (TextView) view.findViewById(R.id.no_data);

      if (refresher != null) {
        refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
      }
    }
  }
}
