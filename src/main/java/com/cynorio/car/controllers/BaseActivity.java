/*
 * Base class for the app's screens. onCreate hides the support action bar unless full screen was
 * set, inflates the subclass layout, opens a PrefStore and the PushAgent, and switches to a white
 * status bar. It then calls the onPostCreate hook, so subclasses run after localStore and
 * pushAgent exist. The login checks read the "member" JSON from that store. The drawable helpers
 * pick theme-aware resource calls by API level, and resume and pause pass appContext to c_2.
 */
package com.cynorio.car.controllers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.a.c_2;
import com.umeng.message.PushAgent;
import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

  public static final String EVENT_LOGIN = "login";
  public static final String EVENT_LOGOUT = "logout";
  public static final String EVENT_ADD_CAR = "add_car";
  public static final String EVENT_REMOVE_CAR = "remove_car";
  public static final String EVENT_UPDATE_INFO = "update_info";
  public static final String EVENT_SCORE_CHANGE = "score_change";
  public static final String EVENT_PAYMENT_OVER = "payment_over";
  public static final String EVENT_WX_LOGIN = "wx_login";
  public static final String EVENT_WX_SHARE_SUCCESS = "wx_share_success";
  public static final String EVENT_COIN_CHANGE = "coin_change";
  public static final String EVENT_SHARE_CHANGE = "share_change";

  public static final int NO_ID = -1;

  protected static final String TAG = "base view";

  /**
   * Local storage for preference file.
   */
  public PrefStore localStore;
  public String pageName = "";
  protected PushAgent pushAgent;
  protected Context appContext;
  protected boolean fullScreen = false;


  /**
   * Subclasses return the layout resource that onCreate inflates right after setupStatusBar.
   */
  protected abstract int getLayoutId();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Holds the runtime subclass's simple name, e.g. "Welcome" for the welcome screen.
    pageName = this.getClass().getSimpleName();
    // Runs before setContentView and reads fullScreen, so setFullScreen must be called before
    // super.onCreate to have any effect.
    setupStatusBar();
    setContentView(getLayoutId());

    localStore = new PrefStore(getApplicationContext());
    // The activity itself, not the application context, and this is the value the resume and pause
    // calls receive.
    appContext = this;

    pushAgent = PushAgent.getInstance(this);
    pushAgent.j();

    applyLightStatusBar();
    // Called last, so an override can already use localStore, pushAgent and the inflated views.
    onPostCreate();
  }

  public void applyDarkStatusBar() {
    // From API 23 it uses the themed color and resets the system UI flags, which removes the
    // light-status-bar flag. On API 21 and 22 only the color changes, and older versions are left
    // as they are.
    if (android.os.Build.VERSION.SDK_INT > 22) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark, getTheme()));
      getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
    } else if (android.os.Build.VERSION.SDK_INT > 20) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
    }
  }

  public void applyLightStatusBar() {
    // Same API split as applyDarkStatusBar. From API 23 the bar is white and the light flag makes
    // its icons dark. On 21 and 22 only the color is set, since that flag needs API 23.
    if (android.os.Build.VERSION.SDK_INT > 22) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.white, getTheme()));
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    } else if (android.os.Build.VERSION.SDK_INT > 20) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }
  }

  protected void setFullScreen(boolean bol) {
    fullScreen = bol;
  }

  protected boolean isFullScreen() {
    return fullScreen;
  }

  protected void setupStatusBar() {
    // The action bar is hidden when fullScreen is false; with fullScreen true it stays as the
    // theme provides it.
    if (!isFullScreen() && getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
  }

  /**
   * Empty hook called at the end of onCreate, after all base fields are set.
   */
  protected void onPostCreate() {

  }

  /**
   * Its signature fits an XML onClick handler, and it just finishes the activity.
   */
  public void back(View v) {
    this.finish();
  }

  protected void logError(String err) {
    Log.e(TAG, err);
  }

  protected void setTitle(String title) {
    // Does nothing when the current layout has no partial_title view.
    TextView view = (TextView) findViewById(R.id.partial_title);

    if (view != null) {
      view.setText(title);
    }
  }

  public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
    // The tint is set on the wrapped drawable, not on the argument, so callers must use the
    // returned object.
    final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
    DrawableCompat.setTintList(wrappedDrawable, colors);

    return wrappedDrawable;
  }

  public boolean isLoggedIn() {
    // Checks only that a "member" key exists, not what it holds.
    return localStore != null && localStore.contains("member");
  }

  public boolean hasValidMember() {
    boolean res = false;

    if (isLoggedIn()) {
      JSONObject member = null;

      try {
        member = localStore.getJson("member");
        // A member whose id is the string "0" is invalid. So is one whose JSON has no id, because
        // the JSONException leaves res false.
        if (!"0".equals(member.getString("id"))) {
          res = true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return res;
  }

  public void playLoadMoreGif(View view) {
    // The given view must contain a SimpleDraweeView with id load_more_icon.
    SimpleDraweeView imgView = (SimpleDraweeView) view.findViewById(R.id.load_more_icon);

    Uri uri = Uri.parse("res:///" + R.drawable.load_more);

    imgView.setController(Fresco.newDraweeControllerBuilder()
        .setUri(uri)
        .setAutoPlayAnimations(true)
        .build());
  }

  public Drawable getDrawableCompat(int drawable) {
    // API 21 and up resolve theme attributes in the drawable; older versions use the call without
    // a theme.
    if (android.os.Build.VERSION.SDK_INT > 20) {
      return this.getResources().getDrawable(drawable, this.getTheme());
    } else {
      return this.getResources().getDrawable(drawable);
    }
  }

  public Drawable getTintedDrawable(int drawable, int color) {
    // mutate gives this drawable its own state, so the tint does not carry over to other uses of
    // the same resource.
    final Drawable innerWmDrawable = getDrawableCompat(drawable).mutate();

    // color is a color resource id, resolved with the theme on API 23 and up, then wrapped as a
    // single-color list.
    return BaseActivity.tintDrawable(innerWmDrawable, ColorStateList.valueOf(android.os.Build.VERSION.SDK_INT > 22 ? this.getResources().getColor(color, this.getTheme()) : this.getResources()
        .getColor(color)));
  }

  @Override
  public void onResume() {
    super.onResume();
    c_2.b(appContext);
  }

  @Override
  public void onPause() {

    super.onPause();
    c_2.a(appContext);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


}
