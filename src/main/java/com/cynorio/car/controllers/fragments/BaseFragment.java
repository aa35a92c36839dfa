/*
 * Base fragment that keeps a context and a PrefStore, passes that context to c_2 on resume and
 * pause, and repeats BaseActivity's member checks. onAttach replaces both fields every time, so
 * values set before attachment do not survive it.
 */
package com.cynorio.car.controllers.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.eltanix.core.PrefStore;

import com.umeng.a.c_2;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {

  public Context context;
  public PrefStore localStore;

  public void setContext(Context context) {
    this.context = context;
  }

  public void setLocalStore(PrefStore localStore) {
    this.localStore = localStore;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Returns no view; a subclass supplies the layout.
    return null;
  }

  public boolean isLoggedIn() {
    // Only the presence of a "member" key counts.
    return localStore != null && localStore.contains("member");
  }

  public boolean hasValidMember() {
    boolean res = false;

    if (isLoggedIn()) {
      JSONObject member = null;

      try {
        member = localStore.getJson("member");
        // An id equal to "0", or a missing id, gives false.
        if (!"0".equals(member.getString("id"))) {
          res = true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return res;
  }

  @Override
  public void onResume() {
    super.onResume();
    c_2.b(context);
  }

  @Override
  public void onPause() {
    super.onPause();
    c_2.a(context);
  }

  @Override
  public void onAttach(Context ctx) {
    super.onAttach(ctx);

    // Replaces any context and store given earlier, for example through MallFragment.newInstance.
    setContext(ctx);
    setLocalStore(new PrefStore(ctx));
  }

  public int getColorCompat(final int id) {
    // Uses the stored context's theme on API 23 and up, so the fragment must be attached first.
    return Build.VERSION.SDK_INT >= 23 ? getResources().getColor(id, context.getTheme()) : getResources().getColor(id);
  }
}
