/*
 * Shows nearby stores as markers on a Baidu map, shows the tapped store's details in a panel, and
 * opens maintenance, login, merchant detail or route navigation from that panel. On view creation
 * it resolves the context and preference store, builds scaled marker icons and checks runtime
 * permissions. It then centres the map on coordinates saved in the preference store and starts a
 * location client whose result writes fresh coordinates back there. Whenever the camera stops
 * moving, stores near the new centre are fetched and appended to the shared stores list, and
 * storeIds keeps duplicates out. Each marker carries its list index, so selectedIndex and
 * selectedMarker tie a tapped marker to the store that the panel buttons read.
 */
package com.cynorio.car.controllers.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Store.Merchant;
import cc.eltanix.Listener.LocationResultHandler;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.MapNavigator;
import cc.eltanix.services.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图展示的Fragment
 */
public class StoreMapFragment extends BaseFragment {

    /**
     * Its lifecycle is forwarded from onResume, onPause and onDestroy.
     */
    protected MapView mapView;
    protected BaiduMap baiduMap;

    protected ImageButton focusLocationButton;

    // Address coordinates
    protected double longitude;
    /**
     * Longitude comes from the saved "x" value and latitude from "y". Both are refreshed by the
     * location callback and read by the focus button.
     */
    protected double latitude;

    //    Location marker
    protected BitmapDescriptor storeIcon;
    /**
     * Both icons are built in onCreateView at 30 by 36 density-independent units, so density 2
     * gives 60 by 72 pixels. Having the same size means swapping them on selection does not resize
     * a marker.
     */
    protected BitmapDescriptor storeActiveIcon;
    /**
     * This is the marker currently showing the active icon. It is cleared in onCreateView and
     * replaced on each new selection.
     */
    protected Marker selectedMarker;

    protected TextView storeNameView;
    protected TextView distanceView;
    protected TextView addressView;
    protected TextView scoreView;
    protected TextView serviceCountView;
    protected SimpleDraweeView storeImageView;
    protected LinearLayout starsLayout;
    /**
     * showStoreInfo makes this panel visible, and its three click targets are bound in
     * bindClickListeners.
     */
    protected LinearLayout storeDetailLayout;
    protected Button goServiceButton;

    //    Selected store
    protected int selectedIndex;

    /**
     * Stores are kept in the order their markers were added, so an index here equals the
     * "position" extra of the matching marker.
     */
    protected List<JSONObject> stores = new ArrayList<>();
    /**
     * These ids run parallel to stores and stop a store returned by several nearby queries from
     * getting a second marker. No shown code clears the list.
     */
    protected List<String> storeIds = new ArrayList<>();
    protected StoreApi storeLoader;
    protected Handler handler = new Handler();

    /**
     * Sets the context and preference store before the view exists; onCreateView fills in either
     * one if it is missing.
     */
    public static StoreMapFragment newInstance(Context context, PrefStore localStore) {
        final StoreMapFragment fragment = new StoreMapFragment();
        fragment.setContext(context);
        fragment.setLocalStore(localStore);
        return fragment;
    }

    public StoreMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        // If the fragment was built without newInstance, the context is taken from the container
        // and a new PrefStore is created from it.
        if (context == null) {
            setContext(container.getContext());
        }
        if (localStore == null && context != null) {
            setLocalStore(new PrefStore(context));
        }
        // The density scale converts the icon size into pixels.
        final float densityScale = AppUtils.getDensity(context);
        storeLoader = new StoreApi(context);
        selectedMarker = null;
        // The value -1 means no store is selected; the marker click handler only accepts indexes
        // from 0 upward.
        selectedIndex = -1;
        storeDetailLayout = ((LinearLayout) root.findViewById(R.id.store_detail));
        findStoreViews(storeDetailLayout);
        // init the store icon and active icon
        storeIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.scaleBitmap(Build.VERSION.SDK_INT > 20 ?
                        ((BitmapDrawable) getResources().getDrawable(R.drawable.store, context.getTheme())).getBitmap() :
                        ((BitmapDrawable) getResources().getDrawable(R.drawable.store)).getBitmap(),
                (int) (30 * densityScale), (int) (36 * densityScale))
        );
        // On API 21 and above the themed getDrawable overload is used, and older releases use the
        // plain one.
        storeActiveIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.scaleBitmap(Build.VERSION.SDK_INT > 20 ?
                        ((BitmapDrawable) getResources().getDrawable(R.drawable.store_active, context.getTheme())).getBitmap() :
                        ((BitmapDrawable) getResources().getDrawable(R.drawable.store_active)).getBitmap(),
                (int) (30 * densityScale), (int) (36 * densityScale))
        );


        //获取地图控件引用
        focusLocationButton = ((ImageButton) root.findViewById(R.id.focus_location));
        mapView = (MapView) root.findViewById(R.id.map);
        baiduMap = mapView.getMap();
        goServiceButton = (Button) storeDetailLayout.findViewById(R.id.go_service);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Four permissions are checked and requested. The map is centred and location started
            // only when all checks pass, or later from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                //申请定位权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The rationale toast only depends on the coarse location permission, although
                    // all four permissions are requested.
                    Toast.makeText(getActivity(), "我们需要获取你的位置以提供更优质的服务", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            } else {
                updateMapToSavedLocation();
                startLocation();
            }
        } else {
            // Below Android M, permissions are granted at install time, so the map is centred and
            // location started at once.
            updateMapToSavedLocation();
            startLocation();
        }
        // The listeners read stores and selectedIndex when clicked, so binding them before any
        // store has loaded is fine.
        bindClickListeners();

        focusLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-centres at zoom 18 on the latest latitude and longitude fields, which the
                // location callback may have updated since the map was first centred.
                MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(
                        new MapStatus.Builder().target(new LatLng((float) latitude, (float) longitude)).zoom(18).build()
                );
                baiduMap.setMapStatus(u);

            }
        });
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follows the order of the array passed to requestPermissions in
        // onCreateView, so indexes 0 to 3 are coarse location, external storage, phone state and
        // fine location. The request code 100 must match that call, and any change to that array
        // must be mirrored here.
        if (requestCode == 100 && grantResults.length >= 4 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                grantResults[3] == PackageManager.PERMISSION_GRANTED) {
            // These are the same two steps as the granted path in onCreateView. If any permission
            // is refused, neither runs here.
            updateMapToSavedLocation();
            startLocation();
        }
    }

    /**
     * 为控件绑定点击响应事件
     */
    public void bindClickListeners() {
        // All three handlers index stores with selectedIndex, so they depend on a store having
        // been selected. The panel only becomes visible through showStoreInfo after a marker
        // click.
        goServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject store = stores.get(selectedIndex);
                if (store.has("store")) {
                    JSONObject storeInfo = null;
                    try {
                        storeInfo = store.getJSONObject("store");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (storeInfo != null && storeInfo.has("id")) {
                        Intent nav = null;
                        // A logged-in user goes to Maintenance with the store id; otherwise Login
                        // opens. A store without a "store" object or an id does nothing.
                        if (isLoggedIn()) {
                            nav = new Intent(context, Maintenance.class);
                            try {
                                // The id travels as a string extra, so id 42 becomes "42".
                                nav.putExtra("store", "" + storeInfo.getInt("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            nav = new Intent(context, Login.class);
                        }
                        context.startActivity(nav);
                    }
                }
            }
        });
        ((LinearLayout) storeDetailLayout.findViewById(R.id.store_block)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                跳转到商店详情节目
                Intent nav = new Intent(context, Merchant.class);
                // Merchant receives the whole store record serialised as a JSON string.
                nav.putExtra("store", stores.get(selectedIndex).toString());
                context.startActivity(nav);
            }
        });
        ((LinearLayout) storeDetailLayout.findViewById(R.id.guider_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route runs from the saved position to the store's x and y. The store name
                // falls back to a fixed label and the city name to an empty string.
                JSONObject storeProfile = stores.get(selectedIndex);
                if (storeProfile != null) {
                    try {
                        JSONObject storeInfo = storeProfile.getJSONObject("store");
                        if (storeInfo != null && storeInfo.has("x") && storeInfo.has("y")) {
                            double storeX = storeInfo.getDouble("x");
                            double storeY = storeInfo.getDouble("y");
                            String storeName = storeInfo.has("name") ? storeInfo.getString("name") : "青木门店";
                            String cityName = localStore.getString("city_name", "");

                            // The start coordinates are the strings written by the location
                            // callback. When nothing has been saved yet, they default to 0.0.
                            double startX = Double.valueOf(localStore.getString("x", "0.0"));
                            double startY = Double.valueOf(localStore.getString("y", "0.0"));
                            MapNavigator.navigateToMap(context, startX, startY, storeX, storeY, storeName, cityName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 启动定位服务
     */
    public void startLocation() {

        // A new option set and client are built on every call. Coordinates are requested in bd09ll
        // so they match the map's coordinate system.
        locationOption = new LocationClientOption();
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度

        locationOption.setCoorType("bd09ll");//返回百度经纬度坐标

        locationOption.setIsNeedAddress(true);//需要地址信息

        locationOption.setOpenGps(true);//使用gps

        locationOption.setIsNeedLocationDescribe(false);//不需要位置描述信息

        locationOption.setIgnoreKillProcess(false);//stop时不忽略结束定位进程

        locationOption.setProdName("Qingmu");

        locationOption.setTimeOut(2000);//定位超时时间，单位ms

        // The scan interval is 3 × 60 × 1000 = 180000 ms, but the callback stops the client after
        // its first usable result.
        locationOption.setScanSpan(3 * 60 * 1000);//定时定位的间隔，单位ms
        // The callback reads a "result" object and stores x as longitude and y as latitude, both
        // in the fields and as strings in the preference store. This is what later calls to
        // updateMapToSavedLocation and navigation read. It does not move the map.
        locationListener.setCallback(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject response = getJsonObject();
                if (response.has("result")) {
//                    获取定位结果，保存坐标信息
                    locationClient.stop();
                    if (response.getJSONObject("result") != null) {
                        JSONObject location = response.getJSONObject("result");
                        if (location.has("x")) {
                            localStore.putString("x", "" + location.getDouble("x"));
                            longitude = location.getDouble("x");
                        }
                        if (location.has("y")) {
                            localStore.putString("y", "" + location.getDouble("y"));
                            latitude = location.getDouble("y");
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

        locationClient = new LocationClient(context);
        //声明LocationClient类
        locationClient.setLocOption(locationOption);
        // Each raw BDLocation is passed to the shared locationListener, which turns it into the
        // JSON handled by the callback above.
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                locationListener.dispatchLocation(location);
            }
        });
        //注册监听函数
        locationClient.start();
    }

    /**
     * 指定store detail的所有控件id
     *
     * @param currentView
     */
    public void findStoreViews(View currentView) {
        // A missing id leaves its field null. showStoreInfo checks each of these text and image
        // views for null before using it.
        storeNameView = (TextView) currentView.findViewById(R.id.store_name);
        addressView = (TextView) currentView.findViewById(R.id.store_address);
        distanceView = (TextView) currentView.findViewById(R.id.store_distance);
        scoreView = (TextView) currentView.findViewById(R.id.store_score);
        serviceCountView = (TextView) currentView.findViewById(R.id.store_service_people);
        storeImageView = (SimpleDraweeView) currentView.findViewById(R.id.store_image);
        starsLayout = (LinearLayout) currentView.findViewById(R.id.stars);
    }

    /**
     * With no saved location, both defaults are "0.0", so the map centres at 0,0. Each call
     * replaces the marker and status listeners and fetches stores around the centre. This runs
     * from onCreateView and again from onResume.
     */
    public void updateMapToSavedLocation() {
        longitude = Double.valueOf(localStore.getString("x", "0.0"));
        latitude = Double.valueOf(localStore.getString("y", "0.0"));
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(new LatLng((float) latitude, (float) longitude)).zoom(18).build()
        );
        baiduMap.setMapStatus(u);
        mapView.setLogoPosition(LogoPosition.logoPostionRightTop);
        setMarkerClickListener();
        setMapStatusListener();
//        获取并绑定商家列表
        initData(longitude, latitude, true);
    }

    /**
     * 响应地图状态改变事件，用于更新地图所在区域的商家列表，重新渲染地图
     */
    protected void setMapStatusListener() {
        // Only the finish event does work, so each completed pan or zoom triggers one fetch around
        // the new centre.
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            /**
             * 手势操作地图，设置地图状态等操作导致地图状态开始改变。
             * @param status 地图状态改变开始时的地图状态
             */
            @Override
            public void onMapStatusChangeStart(MapStatus status) {

            }
            /**
             * 地图状态变化中
             * @param status 当前地图状态
             */
            @Override
            public void onMapStatusChange(MapStatus status) {

            }
            /**
             * 地图状态改变结束
             * @param status 地图状态改变结束后的地图状态
             */
            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                // The target's longitude and latitude are passed in that order to match initData's
                // parameters.
                initData(status.target.longitude, status.target.latitude, true);
            }
        });
    }

    /**
     * 处理地图标记点击事件，显示所选商家的详情
     */
    protected void setMarkerClickListener() {
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The marker's "position" extra is parsed, and a value that is not a number
                // becomes 0.
                int position = ValidationUtils.parseIntOrZero(marker.getExtraInfo().getString("position"));
//                显示商家详情
                if (position != selectedIndex && position > -1 && stores.size() > position) {
                    selectedIndex = position;
                    marker.setIcon(storeActiveIcon);
                    if (selectedMarker != null) {
                        selectedMarker.setIcon(storeIcon);
                    }
                    try {
                        showStoreInfo(stores.get(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The marker is recorded even if showStoreInfo threw, because that exception
                    // is caught above.
                    selectedMarker = marker;
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * 展示商家详细信息
     *
     * @param store
     * @throws JSONException
     */
    protected void showStoreInfo(JSONObject store) throws JSONException {
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen density is used to request an image 160 density units tall.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (store.has("store")) {
            JSONObject storeInfo = store.getJSONObject("store");
            if (storeInfo != null) {
                storeDetailLayout.setVisibility(View.VISIBLE);
                if (storeNameView != null && storeInfo.has("name")) {
                    storeNameView.setText(storeInfo.getString("name"));
                }
                String fullAddr = "";
                // JSON nulls arrive as the string "null" and are skipped. The parts are joined
                // without separators, so province "A", city "B" and address "C" give "ABC".
                if (store.has("province_name") && !store.getString("province_name").equals("null")) {
                    fullAddr += store.getString("province_name");
                }
                if (store.has("city_name") && !store.getString("city_name").equals("null")) {
                    fullAddr += store.getString("city_name");
                }
                if (store.has("district_name") && !store.getString("district_name").equals("null")) {
                    fullAddr += store.getString("district_name");
                }
                if (storeInfo.has("address") && !storeInfo.getString("address").equals("null")) {
                    fullAddr += storeInfo.getString("address");
                }
                if (addressView != null) {
                    addressView.setText(fullAddr);
                }

                if (storeInfo.has("image")) {
                    // The image field is a comma-separated list; only the first entry is used,
                    // parsed to an int (0 if not numeric) and turned into a URL.
                    String[] images = storeInfo.getString("image").split(",");
                    if (images.length > 0 && storeImageView != null) {
                        storeImageView.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(images[0]), ImageApi.newParams("h", 160 * metrics.density))));
                    }
                }

                if (serviceCountView != null && store.has("main_count")) {
                    // A count above zero is shown as text. Otherwise the view is hidden, and no
                    // shown code makes it visible again for a later store.
                    if (store.getInt("main_count") > 0) {
                        serviceCountView.setText(String.format(Locale.CHINA, "已有%d人保养", store.getInt("main_count")));
                    } else {
                        serviceCountView.setVisibility(View.GONE);
                    }
                }
                if (scoreView != null && store.has("level") && !store.getString("level").equals("null")) {
                    // The score keeps two decimals while the stars are truncated, so level 4.7
                    // shows "4.70分" and four stars. A missing level shows 5.0 and five stars.
                    scoreView.setText(String.format(Locale.CHINA, "%.2f分", store.getDouble("level")));
//                    显示评分星星
                    showStars((int) store.getDouble("level"));
                } else if (scoreView != null) {
                    scoreView.setText("5.0分");
                    showStars(5);
                }
                if (distanceView != null && store.has("distance") && !store.getString("distance").equals("null")) {
                    double distance = store.getDouble("distance");
                    // Above 1000 the distance is shown in kilometres with two decimals, so 1534
                    // gives "1.53Km". Otherwise it is rounded metres, so 845.6 gives "846m". A
                    // missing distance shows "0.0km".
                    if (distance > 1000) {
                        distanceView.setText(String.format(Locale.CHINA, "%.2fKm", distance / 1000));
                    } else {
                        distanceView.setText(String.format(Locale.CHINA, "%dm", Math.round(distance)));
                    }
                } else if (distanceView != null) {
                    distanceView.setText(String.format(Locale.CHINA, "%.1fkm", 0.0));
                }
            }
        }
    }

    /**
     * 显示评分星星
     *
     * @param count
     */
    protected void showStars(int count) {
        // Old stars are cleared first so repeated selections do not pile up. A count of zero or
        // less leaves the row empty.
        starsLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View starContainer = getActivity().getLayoutInflater().inflate(R.layout.item_star, null);
            SimpleDraweeView starView = (SimpleDraweeView) starContainer.findViewById(R.id.item_star);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) starView.getLayoutParams();
            // The last star loses its right margin so the row ends flush.
            if (i == count - 1) {
                layoutParams.rightMargin = 0;
            }
            starView.setLayoutParams(layoutParams);
            starsLayout.addView(starContainer);
        }
    }

    /**
     * 获取当前区域的商家
     */
    protected void initData(double longitude, double latitude, boolean isUpdate) {
        // Results are only appended and never replace earlier ones, so the list and markers grow
        // as the user pans. The isUpdate flag is passed straight to StoreApi.
        storeLoader.listStoresNearby(longitude, latitude, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray result = getJsonArray();
                int expectNum = result.length();
//                跳过已经添加过标记的商家
                for (int i = 0; i < expectNum; i++) {
                    JSONObject store = result.getJSONObject(i);
                    if (store != null && store.getJSONObject("store") != null) {
                        JSONObject storeInfo = store.getJSONObject("store");
                        if (storeInfo != null && storeInfo.has("id")) {
                            String storeId = storeInfo.getString("id");
                            // Each new store is added to stores before its marker, so size minus
                            // one is its index, then its id is recorded to skip repeats.
                            if (!storeIds.contains(storeId)) {
                                stores.add(store);
                                addStoreMarker(store, stores.size() - 1);
                                storeIds.add(storeId);
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        }, isUpdate);
    }

    /**
     * 添加地图标记
     *
     * @param store
     */
    public void addStoreMarker(JSONObject store, int position) throws JSONException {
        // x is longitude and y is latitude. A store without both still holds a list index but gets
        // no marker, so it can never be selected.
        if (store.has("store")) {
            JSONObject storeInfo = store.getJSONObject("store");
            if (storeInfo.has("x") && storeInfo.has("y")) {
                LatLng storePos = new LatLng(storeInfo.getDouble("y"), storeInfo.getDouble("x"));
                MarkerOptions options = new MarkerOptions().position(storePos).icon(storeIcon);
                Marker marker = (Marker) baiduMap.addOverlay(options);
                Bundle bundle = new Bundle();
                // The index is stored as a string and read back by the marker click handler.
                bundle.putString("position", "" + (position));
                marker.setExtraInfo(bundle);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
//        销毁时关闭地图和定位服务
        mapView.onDestroy();
        // The client is null until startLocation runs, so both stop calls check for it first.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // activity 恢复
        mapView.onResume();
        // Every resume re-centres on the saved coordinates and fetches stores again. Duplicates
        // are skipped by storeIds.
        updateMapToSavedLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // activity 暂停时同时暂停地图控件
        mapView.onPause();
        //pause时停止定位，减少资源消耗
        if (locationClient != null && locationClient.isStarted()) {
            // Stopping on pause avoids location updates while the fragment is off screen.
            locationClient.stop();
        }
    }

    //     百度地图信息
    protected LocationClientOption locationOption;
    /**
     * This client is created by startLocation and stopped by the location callback, onPause and
     * onDestroy.
     */
    public LocationClient locationClient = null;
    /**
     * One handler is shared for the fragment's life. Its callback is replaced on each
     * startLocation call and fed by the client listener.
     */
    public LocationResultHandler locationListener = new LocationResultHandler();
}
