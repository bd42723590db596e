package com.lorsalix.uslink.crypto;

import com.b.a.p;

public interface RequestHost {

	void showMessage(String str);

	void showLoading();

	void hideLoading();

	long getTimeoutMillis();

	void onNetworkRestored();

	String getCachedResponse(String url, boolean enterCache);

	void queueRequest(com.b.a.p req);
	void addRequest(p req);
}
