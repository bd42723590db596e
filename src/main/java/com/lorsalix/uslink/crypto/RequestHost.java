/*
 * Supplies ApiClient with cached replies and request submission; the other members cancel requests
 * or report a timeout.
 */
package com.lorsalix.uslink.crypto;

import com.android.volley.Request;

public interface RequestHost {

	void cancelRequest(String tag);

	void cancelPendingRequests();

	void cancelCachedRequests();

	long getTimeoutMillis();

	void cancelAllRequests();

	String getCachedResponse(String url, boolean expireChecked);

	void queueRequest(Request req);
	void addRequest(Request req);
}
