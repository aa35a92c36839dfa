/*
 * Shows one store location on a Baidu map. After the base activity builds the layout, onPostCreate
 * gets the map from the view and replaces the default coordinates with the "x" (longitude) and "y"
 * (latitude) intent extras when they are present. addStoreMarker then centres the map on that
 * point at zoom 18 and places a scaled store icon there. The coordinates must be set before
 * addStoreMarker runs, because it reads them only once.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import cc.eltanix.services.AppUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

public class Map extends BaseActivity {

    public MapView mapView;
    protected BitmapDescriptor markerIcon;
    public BaiduMap baiduMap;
    /**
     * These are the fallback coordinates used when the intent has no extras; the "x" extra
     * overrides longitude and "y" overrides latitude.
     */
    public double longitude=120, latitude = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("门店位置");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_map;
    }

    @Override
    protected void onPostCreate() {
        mapView = (MapView) findViewById(R.id.map);
        baiduMap = mapView.getMap();

        if(getIntent()!=null){
            Intent intent = getIntent();
            if(intent.hasExtra("x"))
                longitude = intent.getDoubleExtra("x", 120);
            if(intent.hasExtra("y"))
                latitude = intent.getDoubleExtra("y", 30);
        }

        addStoreMarker();
    }

    public void addStoreMarker(){
        float density = AppUtils.getDensity(appContext);
        // The icon is scaled to 30 by 36 density-independent units converted to pixels; at density
        // 2.0 the bitmap becomes 60 by 72 px. The cast requires the store drawable to be a
        // BitmapDrawable.
        markerIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.scaleBitmap(((BitmapDrawable) getDrawableCompat(R.drawable.store)).getBitmap(), (int)(30*density), (int)(36*density)));

        // LatLng takes latitude first, so the order here is the reverse of the field declaration.
        LatLng latLng = new LatLng(latitude, longitude);
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latLng).zoom(18).build());
        baiduMap.setMapStatus(msu);

        mapView.setLogoPosition(LogoPosition.logoPostionRightTop);
        MarkerOptions options = new MarkerOptions().position(latLng).icon(markerIcon);
        baiduMap.addOverlay(options);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
}
