/*
 * Shows a paged, pull-to-refresh list of stores, filtered by district and sorted by a chosen
 * option picked from one shared popup dropdown. bindViews wires the list, refresher and filter
 * bars and starts the first load. initData fetches a page with the current districtId and
 * sortValue and appends results through the adapter. onResume builds the popup that both filter
 * toggles reuse, so the toggles expect it to exist by then. Tapping a store opens its details,
 * booking or map navigation, or, in pick mode, hands its id back to the calling activity.
 */
package com.cynorio.car.controllers.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.MapNavigator;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.CustomPopup;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.adapter.DropDownAdapter;
import com.cynorio.car.adapter.StoreAdapter;
import com.cynorio.car.api.RegionApi;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.MerchantPickActivity;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.cynorio.car.views.DividerItemDecoration;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListFragment extends BaseFragment {

	/**
	 * Runs the delayed load-more task on the main thread and is handed to the popup builder.
	 */
	final private Handler handler = new Handler();
	public RecyclerView shopList;
	public LinearLayoutManager layoutManager;
	/**
	 * Holds the page, size and total that initData sends and that every response overwrites from
	 * its headers.
	 */
	public Pager pager = new Pager();
	public float popup_height;
	private DropDownAdapter dropdownAdapter;
	public StoreAdapter storeAdapter;
	public SwipeRefreshLayout refresher;

	public LinearLayout selectBlock;
	public LinearLayout selectAreaBlock;
	public LinearLayout selectSortBlock;
	public TextView selectAreaText;
	public TextView selectSortText;
	public TextView noData;
	public ImageView selectAreaArrow;
	public ImageView selectSortArrow;

	/**
	 * Raw order value sent as the "order" parameter; null means no order is sent.
	 */
	public String sortValue;
	/**
	 * Zero means every district, so initData adds no district query.
	 */
	public int districtId;

	/**
	 * when set, tapping a store returns it to the calling activity
	 */
	boolean pickMode = false;


	/**
	 * track dropdown for display correctly
	 */
	private boolean isAreaDropdownOn = false;
	private boolean isSortBarOn = false;

	/**
	 * Both lists feed the one dropdownAdapter, swapped in by whichever toggle opens the popup.
	 */
	private List<JSONObject> areas = new ArrayList<JSONObject>();
	private List<JSONObject> sortOptions = new ArrayList<JSONObject>();


	/**
	 * anchor view, popup always show below this view
	 */
	private View anchorView;

	public CustomPopup dropdown;

	/**
	 * Context and store are set directly here; onCreateView falls back to the container's context
	 * and a new PrefStore if either is missing.
	 */
	public static ShopListFragment newInstance(Context ctx, PrefStore store) {
		ShopListFragment fragment = new ShopListFragment();
		fragment.setContext(ctx);
		fragment.setLocalStore(store);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shop_list, container, false);

		if (this.context == null) {
			this.setContext(container.getContext());
		}

		if (this.localStore == null && this.context != null) {
			this.setLocalStore(new PrefStore(this.context));
		}

		bindViews(rootView);

		// select all area
		this.districtId = 0;

		try {
			this.loadSortOptions();
			this.loadAreas();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Clearing the popup here makes onResume build a new one against this view's anchor.
		this.dropdown = null;
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();

		// Only builds when absent, so resuming with an existing popup keeps it and its state.
		if (this.dropdown == null) {
			showDropdown(R.layout.drop_down_pop);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.dropdown != null) this.dropdown.dismiss();
	}

	public void setPickMode(boolean pickMode) {
		this.pickMode = pickMode;
	}

	/**
	 * Load area list
	 *
	 * @throws JSONException
	 */
	public void loadAreas() throws JSONException {

		JSONObject item = new JSONObject();
		item.put("id", 0);
		item.put("name", "不限区域");
		item.put("active", true);

		areas.clear();
		areas.add(item);
		RegionApi regionApi = new RegionApi(this.context);
		RequestParams params = new RequestParams();
		// Regions are asked for under the saved city id, or "1" when none is saved, capped at 50.
		params.put("parent_id", this.localStore.getString("city_id", "1"));
		params.put("size", 50);

		// The reply comes back later, so the "all areas" entry is always first and regions are
		// appended after it.
		regionApi.queryRegions(params, new ApiResponse() {
			@Override
			public ApiResponse parse() throws JSONException {

				JSONArray regions = getJsonArray();

				for (int i = 0, count = regions.length(); i < count; ++i) {
					// Each region is marked inactive so only the "all areas" entry starts
					// selected.
					regions.getJSONObject(i).put("active", false);
					areas.add(regions.getJSONObject(i));
				}
				return null;
			}

			@Override
			public ApiResponse parseError() {
				return null;
			}
		});
	}


	protected void loadSortOptions() throws JSONException {

		sortOptions.clear();

		// This entry has no "value", so picking it sets sortValue back to null.
		JSONObject defaultItem = new JSONObject();
		defaultItem.put("name", "默认排序");
		defaultItem.put("active", true);
		sortOptions.add(defaultItem);

		JSONObject distanceItem = new JSONObject();
		distanceItem.put("name", "离我最近");
		distanceItem.put("active", false);
		distanceItem.put("value", "[\"distance ASC\"]");
		sortOptions.add(distanceItem);

		JSONObject levelItem = new JSONObject();
		levelItem.put("name", "评分最高");
		levelItem.put("active", false);
		levelItem.put("value", "[\"level DESC\"]");
		sortOptions.add(levelItem);


	}


	public void bindViews(View rootView) {

		this.selectBlock = (LinearLayout) rootView.findViewById(R.id.select_block);
		this.selectAreaBlock = (LinearLayout) rootView.findViewById(R.id.select_area_block);
		this.selectSortBlock = (LinearLayout) rootView.findViewById(R.id.select_sort_block);
		this.selectAreaText = (TextView) rootView.findViewById(R.id.select_area);
		this.selectSortText = (TextView) rootView.findViewById(R.id.select_sort);
		this.noData = (TextView) rootView.findViewById(R.id.no_data);

		this.selectAreaArrow = (ImageView) rootView.findViewById(R.id.select_area_arrow);
		this.selectSortArrow = (ImageView) rootView.findViewById(R.id.select_sort_arrow);


		this.layoutManager = new LinearLayoutManager(context);
		this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		this.shopList = (RecyclerView) rootView.findViewById(R.id.shops);
		this.storeAdapter = new StoreAdapter(this.context, createItemListener(shopList));

		this.shopList.setLayoutManager(this.layoutManager);
		this.shopList.setAdapter(this.storeAdapter);
		this.shopList.addItemDecoration(new SpaceItemDecoration(this.context, 10, 1));
		this.shopList.addOnScrollListener(new ScrollListener(createScrollListener()));

		this.dropdownAdapter = new DropDownAdapter(context);

		this.refresher = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_refresher);
		this.refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
		// A pull reloads from a reset pager; the list is cleared only once a response reports page
		// 0.
		this.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pager.reset();
				initData(false);
			}
		});

		// Without select_block the anchor stays null and showDropdown uses the full screen height.
		if (this.selectBlock != null) this.anchorView = this.selectBlock;


		if (this.selectSortBlock != null) {
			this.setupSortToggle();
		}

		if (this.selectAreaBlock != null) {
			this.setupAreaToggle();
		}

		this.pager.reset();
		this.initData(true);
	}


	/**
	 * Does nothing when pager.hasMore() is false; isSilent is passed on to the request unchanged.
	 */
	protected void initData(boolean isSilent) {
		if (this.pager.hasMore()) {

			// The saved location is sent as x and y; a missing value becomes 0.
			double _x = Double.valueOf(this.localStore.getString("x", "0"));
			double _y = Double.valueOf(this.localStore.getString("y", "0"));

			StoreApi api = new StoreApi(this.context);
			RequestParams params = new RequestParams();
			params.put("x", _x);
			params.put("y", _y);
			params.put("size", this.pager.size);
			params.put("page", this.pager.page);

			if (this.districtId > 0) {
				params.put("query", QueryBuilder.condition("store.district", "" + this.districtId));
			}

			if (this.sortValue != null) {
				params.put("order", this.sortValue);
			}

			api.listStoresByQuery(params, new ApiResponse() {
				@Override
				public ApiResponse parse() throws JSONException {

					// This check reads the page as it was before the headers below overwrite it.
					if (pager.page == 0) {

						storeAdapter.clearItems();
					}


					// Missing headers fall back to total 0, size 20 and page 0; a value that will
					// not parse becomes 0.
					if (getHeader("x-api-total") != null) {
						pager.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
					} else {
						pager.total = 0;
					}

					if (getHeader("x-api-size") != null) {
						pager.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
					} else {
						pager.size = 20;
					}

					if (getHeader("x-api-page") != null) {
						pager.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
					} else {
						pager.page = 0;
					}

					JSONArray shops = getJsonArray();

					int count = shops.length();

					List<JSONObject> newShops = new ArrayList<JSONObject>();

					for (int j = 0; j < count; j++) {
						newShops.add(shops.getJSONObject(j));
					}

					if (newShops.size() > 0) {
						storeAdapter.addItems(newShops);
					}

					refresher.setRefreshing(false);

					// For example, total 0 with page 1 shows the empty message, while total 0 with
					// page 2 hides it.
					if (pager.total < 1 && pager.page < 2) {
						if (noData != null) {
							noData.setVisibility(View.VISIBLE);
						}
					} else {
						if (noData != null) {
							noData.setVisibility(View.GONE);
						}
					}

					return null;
				}

				@Override
				public ApiResponse parseError() {

					refresher.setRefreshing(false);

					if (pager.page < 1) {
						if (noData != null) {
							noData.setVisibility(View.GONE);
						}
					}

					return null;
				}
			}, isSilent);
		}
	}


	/**
	 * Routes taps by pick mode and by which child view of the row was hit.
	 */
	protected SimpleTouchListener createItemListener(RecyclerView options) {

		return new SimpleTouchListener(context, options, new SimpleTouchListener.TapCallback() {
			@Override
			public void onItemClick(View v, int pos) throws JSONException {

				final JSONObject item = storeAdapter.getItem(pos);

				// In pick mode the host is cast to MerchantPickActivity, so this only works inside
				// that activity.
				if (pickMode) {

					if (item.has("store")) {

						Intent data = new Intent();

						// attach selected store back
						JSONObject store = item.getJSONObject("store");
						if (store != null && store.has("id")) {
							// The store id goes back as a string extra; if the item has no "store"
							// the activity is not finished.
							data.putExtra("store", "" + store.getInt("id"));
						}

						((MerchantPickActivity) getActivity()).setResult(Activity.RESULT_OK, data);
						((MerchantPickActivity) getActivity()).finish();
					}

				} else {

					if (v.getId() == R.id.go_service) {
						Intent intent;
						// Signed-out users go to Login instead, and no store id is passed.
						if (isLoggedIn()) {
							intent = new Intent(context, Maintenance.class);
							// pass the select store id
							if (item.has("store")) {
								JSONObject store = item.getJSONObject("store");
								if (store != null && store.has("id")) {
									intent.putExtra("store", "" + store.getInt("id"));
								}
							}

						} else {
							intent = new Intent(context, Login.class);
						}
						context.startActivity(intent);

					} else if (v.getId() == R.id.guider_button) {

						if (item != null) {
							try {
								JSONObject store = item.getJSONObject("store");
								// Navigation starts only when the store has both x and y; the name
								// falls back to a fixed label.
								if (store != null && store.has("x") && store.has("y")) {

									double storeX = store.getDouble("x");
									double storeY = store.getDouble("y");

									String storeName = store.has("name") ? store.getString("name") : "逸途养车门店";
									String city = localStore.getString("city_name", "");

									// current location
									double current_x = Double.valueOf(localStore.getString("x", "0.0"));
									double current_y = Double.valueOf(localStore.getString("y", "0.0"));
									MapNavigator.navigateToMap(
											context,
											current_x,
											current_y,
											storeX,
											storeY,
											storeName,
											city);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} else {
						// Any other tap on the row opens the store page with the whole item as a
						// JSON string.
						Intent intent = new Intent(context, Merchant.class);
						intent.putExtra("store", item.toString());
						context.startActivity(intent);
					}
				}
			}

			@Override
			public void onItemLongPress(View v, int pos) {
			}
		});
	}


	protected void setupAreaToggle() {
		this.selectAreaBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening one filter turns the other off and greys its bar, because both share one
				// popup and adapter.
				isAreaDropdownOn = !isAreaDropdownOn;

				updateFilterState(selectAreaText, selectAreaArrow, isAreaDropdownOn);

				if (isAreaDropdownOn) {
					isSortBarOn = false;
					dropdownAdapter.setItems(areas);
					updateFilterState(selectSortText, selectSortArrow, false);
					// Assumes onResume has already built the popup.
					dropdown.showBelow(anchorView);
				} else if (dropdown != null) {
					dropdown.dismiss();

				}


			}
		});
	}

	protected void setupSortToggle() {
		this.selectSortBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSortBarOn = !isSortBarOn;

				updateFilterState(selectSortText, selectSortArrow, isSortBarOn);

				if (isSortBarOn) {
					isAreaDropdownOn = false;
					dropdownAdapter.setItems(sortOptions);
					updateFilterState(selectAreaText, selectAreaArrow, false);
					dropdown.showBelow(anchorView);

				} else if (dropdown != null) {
					dropdown.dismiss();
				}

			}
		});
	}


	/**
	 * Selected bars get the primary text colour and an up arrow; unselected ones get the list
	 * colour and a down arrow.
	 */
	public void updateFilterState(TextView text, ImageView icon, boolean isSelected) {
		int colorId = isSelected ? R.color.colorPrimaryText : R.color.selector_list_color;
		int iconId = isSelected ? R.drawable.arrow_up : R.drawable.arrow_down;

		// From API 23 the theme-aware overloads are used; older levels use the single-argument
		// ones.
		if (Build.VERSION.SDK_INT > 22) {
			text.setTextColor(getResources().getColor(colorId, context.getTheme()));
			icon.setImageDrawable(getResources().getDrawable(iconId, context.getTheme()));
		}
		// for API < 23
		else {
			text.setTextColor(getResources().getColor(colorId));
			icon.setImageDrawable(getResources().getDrawable(iconId));
		}

	}


	/**
	 * The popup height is the screen height minus the anchor's top in the window and its layout
	 * height, e.g. 1920 - 300 - 120 = 1500 pixels.
	 */
	public void showDropdown(int layoutID) {

		popup_height = AppUtils.getHeightPixels(this.context);

		// popup fills the space below the anchor view
		if (this.anchorView != null) {

			int[] location = new int[2];

			this.anchorView.getLocationInWindow(location);

			popup_height -= location[1];

			LinearLayout.LayoutParams anchorViewLayoutParams = (LinearLayout.LayoutParams) this.anchorView.getLayoutParams();
			ConsoleLog.log(anchorViewLayoutParams.height);

			popup_height -= anchorViewLayoutParams.height;
		}

		this.dropdown = new CustomPopup.Builder()
			.setContext(context)
			.setLayoutId(layoutID)
			.setAnimationStyle(R.style.fade_anim)
			.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
			.setHeight((int) popup_height)
			.setGravity(Gravity.NO_GRAVITY)
			.setHandler(handler)
			.setClickListener(R.id.list_block, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dropdown != null) dropdown.dismiss();
				}
			})
			.setTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves touch events unconsumed so they reach the popup's own
					// handling.
					return false;
				}
			})
			.setInflateListener(new CustomPopup.Builder.InflateListener() {
				@Override
				public void onInflated(View v) {

					RecyclerView list = (RecyclerView) v.findViewById(R.id.dropdown_list);
					list.setLayoutManager(new LinearLayoutManager(context));
					// The list is bound to the shared adapter, whose items the toggles replace
					// before each show.
					list.setAdapter(dropdownAdapter);
					dropdownAdapter.notifyDataSetChanged();

					// Using a Custom Drawable
					DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
						context,
						R.drawable.city_item_decoration,
						LinearLayoutManager.VERTICAL
					);
					list.addItemDecoration(dividerItemDecoration);


					list.addOnItemTouchListener(new SimpleTouchListener(context, list, new SimpleTouchListener.TapCallback() {
						@Override
						public void onItemClick(View v, int pos) throws JSONException {
							JSONObject item = dropdownAdapter.getItem(pos);
							// Any pick restarts paging so the new filter loads from the first
							// page.
							pager.reset();
							// The open flags tell which list is showing, since sort and area share
							// one adapter.
							if (isSortBarOn) {
								selectSortText.setText(item.getString("name"));

								if (item.has("value")) {
									sortValue = item.getString("value");
								} else {
									sortValue = null;
								}
								refresher.setRefreshing(true);
								initData(true);

							} else if (isAreaDropdownOn) {
								// id 0 stands for all areas
								if (item.getInt("id") == 0) {
									selectAreaText.setText("选择区域");
								} else {
									selectAreaText.setText(item.getString("name"));
								}
								districtId = item.getInt("id");
								refresher.setRefreshing(true);
								initData(true);

							}

							// Marks the tapped row selected in the adapter before the popup
							// closes.
							dropdownAdapter.selectItem(pos);

							if (dropdown != null) dropdown.dismiss();
						}

						@Override
						public void onItemLongPress(View v, int pos) {
							if (dropdown != null) dropdown.dismiss();
						}
					}));

				}
			})
			.setDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {

					// Clears whichever flag is still set so the next tap on that bar opens the
					// popup again.
					if (isSortBarOn) {
						isSortBarOn = false;
						updateFilterState(selectSortText, selectSortArrow, false);
					}

					if (isAreaDropdownOn) {
						isAreaDropdownOn = false;
						updateFilterState(selectAreaText, selectAreaArrow, false);
					}

				}
			})
			.build();
	}


	private ApiResponse createScrollListener() {

		return new ApiResponse() {
			@Override
			public ApiResponse parse() throws JSONException {

				int visibleItemCount = shopList.getChildCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				// check if the end of the list is reached
				if (layoutManager.getItemCount() - visibleItemCount <= firstVisibleItem) {

					if (pager.hasMore()) {
						refresher.setRefreshing(true);
						// Removing the pending task first means rapid scrolling queues only one
						// load, 400 ms after the last trigger.
						handler.removeCallbacks(loadMoreTask);
						handler.postDelayed(loadMoreTask, 400);
					}
				}
				return null;
			}

			@Override
			public ApiResponse parseError() {
				return null;
			}
		};
	}


	private Runnable loadMoreTask = new Runnable() {
		@Override
		public void run() {
			initData(true);
		}
	};

	/**
	 * Closes the popup if it has been built.
	 */
	public void dismissDropdown() {
		if (dropdown != null) dropdown.dismiss();
	}


}
