/*
 * Shows the page at a URL, passed in the fragment arguments, in a WebView with JavaScript and DOM
 * storage turned on. File access and the plugin bridge are enabled only when
 * PluginBridge.isOwnPage accepts the URL.
 */
package com.cynorio.car.controllers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.eltanix.bridge.ChromeClient;
import cc.eltanix.bridge.PluginBridge;

import com.cynorio.car.R;

/**
 * Fragment that shows a web page in a WebView.
 * Use the {@link WebPageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebPageFragment extends BaseFragment {

	/**
	 * Key for the URL in the fragment's argument bundle.
	 */
	private static final String URL_KEY = "url";

	private String url;

	/**
	 * Passed to the plugin bridge along with the activity and the WebView.
	 */
	final private Handler handler = new Handler();

	/**
	 * The URL travels in the arguments, so the framework keeps it when it recreates the fragment.
	 */
	public static WebPageFragment newInstance(String url) {
		WebPageFragment fragment = new WebPageFragment();
		Bundle args = new Bundle();
		args.putString(URL_KEY, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the URL stays null and configureWebView loads nothing.
		if (getArguments() != null) {
			url = getArguments().getString(URL_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_web_page, container, false);

		// init WebView
		WebView webView = (WebView) rootView.findViewById(R.id.webview);

		configureWebView(webView);
		return rootView;
	}


	/**
	 * Applies settings and attaches clients before loading, so the first page load already sees
	 * them.
	 */
	public void configureWebView(WebView webView) {
		// feature settings
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// File access and the plugin bridge are for the app's own pages only.
		boolean ownPage = url != null && PluginBridge.isOwnPage(url);
		settings.setAllowFileAccess(ownPage);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);

		settings.setLoadsImagesAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);

		// chrome client
		webView.setWebChromeClient(new ChromeClient(this.getActivity()));

		// inject
		if (ownPage) webView.addJavascriptInterface(new PluginBridge(this.getActivity(), handler, webView), "eltanixPlugin");


		// Loading comes last, after the bridge is attached, so the page can reach it from the
		// start.
		if (url != null) webView.loadUrl(url);
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}



}
