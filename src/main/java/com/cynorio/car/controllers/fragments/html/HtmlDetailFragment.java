/*
 * Hands out one HtmlView, built with the given context in newInstance, as the fragment's view, so
 * setHtml can be called on content before the fragment is attached.
 */
package com.cynorio.car.controllers.fragments.html;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cc.eltanix.core.PrefStore;

import com.cynorio.car.controllers.fragments.BaseFragment;

/**
 * Fragment that shows an HTML text in a WebView. The view is built in newInstance, so content can
 * take its HTML before the fragment is shown.
 */
public class HtmlDetailFragment extends BaseFragment {

  public HtmlView content;

  public static HtmlDetailFragment newInstance(Context ctx, PrefStore localStore) {
    HtmlDetailFragment f = new HtmlDetailFragment();

    f.setContext(ctx);
    f.setLocalStore(localStore);
    f.content = new HtmlView(ctx);

    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The same WebView is returned each time, with no inflation.
    return content;
  }

  /**
   * WebView that loads an HTML text as UTF-8.
   */
  public static class HtmlView extends WebView {

    public HtmlView(Context context) {
      super(context);
    }

    public void setHtml(String html) {
      // With no base URL given, relative links in the text have no page to resolve against.
      loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
  }
}
