package com.cynorio.car.controllers.activities;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

import java.util.Calendar;

/**
 * 关于我们: tinted logo, version name and copyright line.
 */
public class AboutUs extends BaseActivity {
  protected static final String TITLE = "关于我们";

  private static final int LAYOUT = R.layout.activity_about_us;

  public int year;

  @Override
  protected int getLayoutId() {
    return LAYOUT;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(TITLE);
    tintLogo(R.color.colorPrimaryText);

    year = Calendar.getInstance().get(Calendar.YEAR);

    TextView copyRight = (TextView) findViewById(R.id.en_copy_right);
    copyRight.setText("Copyright " + year + " northwind.example All Rights Reserved");
  }

  public void tintLogo(int color) {
    ImageView logo = (ImageView) findViewById(R.id.us_logo);
    Drawable icon = logo.getDrawable();

    // mutate() gives this ImageView its own drawable state, so tinting does not spread to other
    // users of the same drawable; above API 22 the theme-aware getColor(int, Theme) resolves the
    // color, older devices use the single-argument form.
    icon = tintDrawable(icon.mutate(),
      ColorStateList.valueOf(
        Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? AboutUs.this.getResources().getColor(color,
          AboutUs.this.getTheme()) : AboutUs.this.getResources().getColor(color)));

    logo.setImageDrawable(icon);

    TextView version = (TextView) findViewById(R.id.version_name);
    // The version label is optional in the layout, so it is filled only when the view is found.
    if (version != null) {
      version.setText(AppUtils.getVersionName(appContext));
    }
  }
}
