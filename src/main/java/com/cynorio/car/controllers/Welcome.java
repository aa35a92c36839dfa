/*
 * Startup screen that shows a banner, binds a push alias and works out the user's city before
 * opening Home. The location callback stores coordinates and asks RegionApi to match the located
 * city. A successful match stores that city and calls goHome(true). Errors, exhausted retries or a
 * 10-second timer store a fallback city id and name and call goHome(false). goHome cancels the
 * shared timer and finishes, and cityResolved stops the timer from overriding a match.
 */
package com.cynorio.car.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import cc.eltanix.Listener.LocationResultHandler;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.services.AppUtils;

import com.loopj.android.http.RequestParams;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.message.b_2;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.RegionApi;
import com.cynorio.car.controllers.activities.Home;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends BaseActivity {

  public LocationClient locationClient = null;
  public LocationResultHandler locationListener = new LocationResultHandler();
  /**
   * Only a successful region match sets this. Until then the 10-second timer will still send the
   * user home with the fallback city, unless goHome or onDestroy has already cancelled it.
   */
  public boolean cityResolved = false;
  Timer timer;
  /**
   * Shared by parse and parseError: failed attempts decrement it, and parseError gives up once it
   * is no longer above zero.
   */
  public int retryCount = 5;
  SimpleDraweeView adView;
  protected static final int LAYOUT_ID = R.layout.activity_welcome;

  @Override
  protected int getLayoutId() {
    return LAYOUT_ID;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);
    loadAd();
    initLocation();
    // Runs after super.onCreate has applied the light bar, so this screen ends up with the dark
    // one.
    applyDarkStatusBar();
  }

  @Override
  protected void onPostCreate() {

    // Both the b_2 callback and the direct call lead to bindPushAlias. The direct call runs only
    // when pushAgent.c() and pushAgent.r() are both true.
    pushAgent.a(new b_2() {
      @Override
      public void a(String s) {
        bindPushAlias();
      }
    });

    if (pushAgent.c() && pushAgent.r()) {
      bindPushAlias();
    }

  }

  public void bindPushAlias() {
    //bind push alias after successfully register
    ConsoleLog.log(pushAgent.s());
    // A visitor without a member id gets the hex digest of "0" as alias.
    String alias = AppUtils.toHexDigest("0");

    if (localStore.contains("member")) {
      try {
        JSONObject member = localStore.getJson("member");

        if (member.has("id")) {
          // The numeric id is turned into its decimal string before hashing, so id 42 hashes "42".
          // Only this path saves the alias under "alias".
          alias = member.getInt("id") + "";
          alias = AppUtils.toHexDigest(alias);

          localStore.putString("alias", alias);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    pushAgent.b(alias, "RCV-0-APP");
  }

  public void initLocation() {
    locationListener.setCallback(new ApiResponse() {
      @Override
      public ApiResponse parse() throws JSONException {

        // Each delivered result stops the client, and the retry branches start it again.
        locationClient.stop();

        JSONObject res = this.getJsonObject();

        Log.e("location", res.toString());

        if (res.has("result")) {
          // city_id gets the fallback id before any match, and only a successful saveCity match
          // replaces it.
          String key = "33008";
          localStore.putString("city_id", "33008");

          if(res.getJSONObject("result").has("city")){
            key = res.getJSONObject("result").getString("city");
          }

          // A region match is requested only when the result has city_name. Without one, the
          // fallback name is stored and only the timer leaves the screen.
          if (res.getJSONObject("result").has("city_name")) {
            saveCity(key, res.getJSONObject("result").getString("city_name"));
          }else{
            localStore.putString("city_name", "成都市");
          }

          if(res.getJSONObject("result").has("x")){
            // Coordinates are stored as strings, with "0.0" when a value is missing.
            localStore.putString("x", res.getJSONObject("result").getDouble("x") + "");
          }else{
            localStore.putString("x", "0.0");
          }

          if(res.getJSONObject("result").has("y")){
            localStore.putString("y", res.getJSONObject("result").getDouble("y") + "");
          }else{
            localStore.putString("y", "0.0");
          }

          localStore.putJson("location", res);
        } else {
          // A response without "result" restarts location; the count decides whether to give up
          // only in parseError.
          retryCount--;
          locationClient.start();
        }

        return this;
      }

      @Override
      public ApiResponse parseError() {
        // Starting from 5, the first five errors restart location as the count goes 5 to 0. The
        // sixth error finds 0, stores the fallback city and goes home.
        if (retryCount > 0) {
          retryCount--;
          locationClient.start();
        } else {
          localStore.putString("city_id", "33008");
          localStore.putString("city_name", "成都市");
          goHome(false);
        }

        return this;
      }
    });

    // High accuracy with GPS, bd09ll coordinates and address lookup, with each request timing out
    // after 5000 ms.
    LocationClientOption option = new LocationClientOption();
    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
    option.setCoorType("bd09ll");
    option.setIsNeedAddress(true);
    option.setOpenGps(true);
    option.setIgnoreKillProcess(false);
    option.setTimeOut(5000);
    option.setScanSpan(1001);

    option.setProdName("DemoProd");

    // Built from the application context. The registered listener forwards every location to
    // locationListener, whose callback above parses it.
    locationClient = new LocationClient(this.getApplicationContext());
    locationClient.setLocOption(option);

    locationClient.registerLocationListener(new BDLocationListener() {
      @Override
      public void onReceiveLocation(BDLocation location) {
        locationListener.dispatchLocation(location);
      }
    });

    //获取应用的定位权限
    if (android.os.Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // A toast explains the request only when the system says a rationale should be shown.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
        Toast.makeText(this, "我们需要获取你的位置以提供更优质的服务", Toast.LENGTH_SHORT).show();
      }
      // The client is not started in this branch. It starts only if onRequestPermissionsResult
      // sees request 100 granted, so after a refusal only the timer leaves the screen.
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
    } else {
      locationClient.start();
    }

    // Safety net: after 10000 ms without a matched region, store the fallback city and leave.
    // goHome cancels the timer, so Home opens once whichever path leaves first.
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (!cityResolved) {
          localStore.putString("city_id", "33008");
          localStore.putString("city_name", "成都市");
          goHome(false);

          timer.cancel();
        }
      }
    }, 10000);
  }

  public void loadAd() {
    adView = (SimpleDraweeView) findViewById(R.id.iv_ad);
    ImageApi imageApi = new ImageApi();

    // Loads banners with argument 6 and shows only the first banner's image, built by
    // ImageApi.buildImageUrl with height 1920.
    imageApi.loadBanners(6, new ApiResponse() {
      @Override
      public ApiResponse parse() throws JSONException {
        JSONArray res = this.getJsonArray();

        try {
          // With an empty array, get(0) throws a JSONException, which is caught and leaves the ad
          // blank.
          JSONObject banner = (JSONObject) res.get(0);

          if (banner.has("image")) {
            // The image field holds a numeric id as a string, which is parsed to an int before the
            // URL is built.
            String imageUrl = ImageApi.buildImageUrl(Integer.parseInt(banner.getString("image")), ImageApi.newParams("h", 1920f));
            adView.setImageURI(Uri.parse(imageUrl));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // Both callbacks return null, and nothing here uses the return value.
        return null;
      }

      @Override
      public ApiResponse parseError() {
        return null;
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only a grant in the first result slot of request 100 starts the client; any other outcome
    // leaves it stopped.
    if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      locationClient.start();
    }
  }

  public void saveCity(String key, String name) {
    // Sends the located city key as bid, together with its name, to RegionApi.matchRegion.
    RequestParams params = new RequestParams();

    params.put("bid", key);
    params.put("name", name);

    RegionApi ra = new RegionApi(appContext);
    ra.matchRegion(params, new ApiResponse() {
      @Override
      public ApiResponse parse() throws JSONException {
        // A non-200 reply that still reaches parse changes nothing, so the timer decides.
        if (statusCode == HttpURLConnection.HTTP_OK) {
          cityResolved = true;

          JSONObject city = this.getJsonObject();

          localStore.putString("city_id", city.getString("id"));
          localStore.putString("city_name", city.getString("name"));
          // default_city_id is written only here, on a successful match.
          localStore.putString("default_city_id", city.getString("id"));

          goHome(true);
        }

        return null;
      }

      @Override
      public ApiResponse parseError() {
        // A failed match stores the same fallback pair as the timer and parseError.
        localStore.putString("city_id", "33008");
        localStore.putString("city_name", "成都市");
        goHome(false);

        return null;
      }
    });
  }

  public void goHome(boolean reqStat) {
    // Cancelling first stops a later timer run from opening Home a second time.
    timer.cancel();

    Intent i = new Intent();
    i.setClass(this, Home.class);
    // The "rs" extra is true only after a successful region match.
    i.putExtra("rs", reqStat);
    startActivity(i);
    this.finish();
  }

  @Override
  public void onPause() {
    // Location stops whenever the screen leaves the foreground, and nothing restarts it on resume.
    if (locationClient != null && locationClient.isStarted()) {
      locationClient.stop();
    }

    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (locationClient != null && locationClient.isStarted()) {
      locationClient.stop();
    }
    // Leaving by Back must not let the timer open Home later.
    if (timer != null) {
      timer.cancel();
    }

    super.onDestroy();
  }
}
