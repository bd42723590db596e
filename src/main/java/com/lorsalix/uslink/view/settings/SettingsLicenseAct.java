/*
 * Shows the service agreement from the app's bundled assets in a WebView, under a fixed caption
 * title. The WebView is configured and loaded once in onCreate. Each lifecycle callback then finds
 * it again by id to pause or resume its timers, and finally to hide and destroy it.
 */
package com.lorsalix.uslink.view.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.view.base.BaseActivity;

public class SettingsLicenseAct extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_license_act);
		initViews();
	}

	private void initViews() {

		View captionBar = findViewById(R.id.caption);
		TextView titleView = captionBar.findViewById(R.id.title);
		titleView.setText("服务协议");

		WebView  webView  = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		// setPluginState is called only on versions before API 18, the level from which it is no
		// longer available.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			//noinspection deprecation
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		// 禁止长按WebView元素
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

			}
		});
		webView.loadUrl("file:///android_asset/www/service_agreement.html");
	}

	@Override
	public void onNetworkChanged() {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// pauseTimers affects every WebView in the process, not just this one; onResume undoes it
		// with resumeTimers.
		WebView  webView  = findViewById(R.id.webView);
		webView.pauseTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebView  webView  = findViewById(R.id.webView);
		webView.resumeTimers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebView  webView  = findViewById(R.id.webView);
		webView.setVisibility(View.GONE);
		webView.destroy();
	}
}
