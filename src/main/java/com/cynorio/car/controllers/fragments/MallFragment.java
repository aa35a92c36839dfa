/*
 * Fragment that inflates the mall layout and sets the title text once its activity is created.
 * newInstance fills in the context and store, and onAttach later replaces both.
 */
package com.cynorio.car.controllers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;

import com.cynorio.car.R;

public class MallFragment extends BaseFragment {
  private TextView titleView;
  View rootView;

  public static MallFragment newInstance(Context ctx, PrefStore localStore){
    MallFragment f = new MallFragment();

    // These values last only until onAttach sets its own.
    f.setContext(ctx);
    f.setLocalStore(localStore);

    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.activity_mall, container, false);

    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs after onCreateView, so rootView is already inflated.
    initTitle();
  }

  private void initTitle() {
    // The activity_mall layout must contain partial_title for setText to reach a view.
    titleView = (TextView) rootView.findViewById(R.id.partial_title);
    titleView.setText("购物车");
  }
}
