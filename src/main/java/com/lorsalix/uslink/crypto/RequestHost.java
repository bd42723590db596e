package com.lorsalix.uslink.crypto;

import com.android.volley.Request;

public interface RequestHost {

	void showMessage(String str);

	void showLoading();

	void hideLoading();

	long getTimeoutMillis();

	void onNetworkRestored();

	String getCachedResponse(String url, boolean enterCache);

	void queueRequest(Request req);
	void addRequest(Request req);
}
