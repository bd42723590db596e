/*
 * Sends GET and POST calls through Volley for a RequestHost that must also be a Context, because
 * it is cast to one for connectivity checks, toasts and response handling. Each call builds the
 * URL from the query parameters and returns the host's cached reply when one exists and a callback
 * can take it. When the network is down it stops without calling back; otherwise it queues a
 * request. A reply is decrypted with AppConfig, checked by handleResponseCode, which signs the
 * user out on CODE_LOGIN_EXPIRED, and then passed to the callback. A failure goes to the callback
 * and may raise a toast on a visible BaseActivity host.
 */
package com.lorsalix.uslink.crypto;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.common.api.NetworkUtils;
import com.lorsalix.uslink.common.base.ToastHost;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.view.base.BaseActivity;
import com.lorsalix.uslink.view.profile.AccSignInAct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ApiClient {

    /**
     * Result codes matched against the code field of a parsed reply in handleResponseCode; of
     * these, only CODE_LOGIN_EXPIRED leads to any action there.
     */
    public static final int CODE_BAD_REQUEST = 4000;
    public static final int CODE_FORBIDDEN = 4001;
    public static final int CODE_NOT_FOUND = 4002;
    public static final int CODE_CONFLICT = 4003;
    public static final int CODE_RATE_LIMITED = 4004;
    public static final int CODE_SERVER_BUSY = 4005;
    public static final int CODE_LOGIN_EXPIRED = 4006;
    public static final int CODE_TOKEN_INVALID = 4007;
    public static final int CODE_ACCOUNT_LOCKED = 4008;
    public static final int CODE_VERSION_OUTDATED = 4009;
    public static final int CODE_MAINTENANCE = 4010;
    public static final int CODE_PHONE_UNBOUND = 4011;
    public static final int CODE_PHONE_BOUND = 4012;
    public static final int CODE_ACCOUNT_ERROR = 40026;
    public static final int CODE_UNKNOWN = 4013;

    /**
     * Does nothing unless the context implements ToastHost and the message is non-empty, so
     * callers may pass any Context and null text.
     */
    public static void showToast(Context context, String message) {
        if (!(context instanceof ToastHost)) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        ((ToastHost) context).showToast(message);
    }

    /**
     * Shows the network-failure toast only for a BaseActivity host that is in the foreground and
     * neither destroyed nor finishing; any other host gets no message.
     */
    private static void showNetworkError(RequestHost requestHost) {
        if (requestHost == null) {
            return;
        }
        if (requestHost instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) requestHost;
            if (!activity.isInForeground()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            ApiClient.showToast((Context) requestHost, "网络故障!");
        }
    }

    /**
     * Shows the connection-unavailable toast for a foreground BaseActivity host; unlike
     * showNetworkError, it does not check whether the activity is destroyed or finishing.
     */
    private static void showNetworkUnavailable(RequestHost requestHost) {
        if (requestHost == null) {
            return;
        }
        if (requestHost instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) requestHost;
            if (activity.isInForeground()) {
                ApiClient.showToast((Context) requestHost, "网络连接不可用!");
            }
        }
    }

    /**
     * apiResponse must be non-null because its code is read directly; every code except
     * CODE_LOGIN_EXPIRED leaves all state untouched.
     */
    public static void handleResponseCode(Context context, DataUtils.ApiResponse apiResponse) {
        switch (apiResponse.code) {
            case CODE_BAD_REQUEST:
                break;
            case CODE_FORBIDDEN:
                break;
            case CODE_NOT_FOUND:
                break;
            case CODE_CONFLICT:
                break;
            case CODE_RATE_LIMITED:
                break;
            case CODE_SERVER_BUSY:
                break;
            case CODE_LOGIN_EXPIRED: {
                // Clear the stored account and return to the sign-in screen
                MainApp mainApp = MainApp.getInstance();
                // The stored account fields and the in-memory accountInfo are both cleared, so a
                // screen reading either one no longer sees the old login; the two privacy flags
                // are set back to true.
                SettingsStore preferences = mainApp.getPreferences();
                preferences.setString("ACC_PHONE", null);
                preferences.setString("ACC_TOKEN", null);
                preferences.setString("ACC_NICK_NAME", null);
                preferences.setString("ACC_HEADER_URL", null);
                preferences.setString("ACC_USER_ID", null);
                preferences.setBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", true);
                preferences.setBoolean("RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE", true);
                mainApp.accountInfo.phone = null;
                mainApp.accountInfo.token = null;
                mainApp.accountInfo.nickname = null;
                mainApp.accountInfo.headerUrl = null;
                mainApp.accountInfo.userId = null;
                Intent intent = new Intent(context, AccSignInAct.class);
                // NEW_TASK lets startActivity work from a non-activity context, and CLEAR_TASK
                // drops the existing task so Back cannot return to screens of the signed-out
                // account.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * params go into the URL query and body becomes the encrypted request body; requestVisible
     * tags the request with the bare uri, and isNeedDialog decides whether network problems raise
     * a toast.
     */
    public static void postRequest(RequestHost host, boolean requestVisible, boolean isNeedDialog, String uri, Map<String, String> params, Object body, final ResponseCallback callback) {
        String url = ApiClient.buildUrl(uri, params);
        String cached = host.getCachedResponse(url, true);
        // A cached reply is used only when a callback exists to receive it; with a null callback
        // the request is sent even when a cache entry is present.
        if (cached != null && callback != null) {
            // The cached text is decrypted the same way as a live reply, but handleResponseCode is
            // not run on it.
            callback.onSuccess(AppConfig.decryptBytesToString(cached.getBytes(StandardCharsets.UTF_8)));
            return;
        }
        // With no connection the method returns without calling either callback method, so a
        // caller waiting for onSuccess or onError gets neither.
        if (!NetworkUtils.isNetworkAvailable((Context) host)) {
            if (isNeedDialog) {
                ApiClient.showNetworkUnavailable(host);
            }
            return;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decrypt = response;
                // An empty reply, or one whose encoding fails, is passed on without decryption.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        decrypt = AppConfig.decryptBytesToString(response.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Response codes are handled before the callback runs, so on CODE_LOGIN_EXPIRED
                // the sign-in screen is started and the callback still receives the reply.
                ApiClient.handleResponseCode((Context) host, DataUtils.parseData(decrypt));
                if (callback != null) {
                    callback.onSuccess(decrypt);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The callback gets the error first; the toast follows, and only when isNeedDialog
                // is set.
                if (callback != null) {
                    callback.onError(error);
                }
                if (isNeedDialog) {
                    ApiClient.showNetworkError(host);
                }
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // body must be non-null, because its toString is encrypted each time Volley asks
                // for the body.
                return AppConfig.encryptToBytes(body.toString());
            }

            @Override
            public String getBodyContentType() {
                return String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");
            }
        };
        // The first attempt times out after 40 000 ms, with one retry and a backoff multiplier of
        // 1.0; Volley adds timeout times multiplier before the retry, so the retry waits up to 80
        // 000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 1, 1.0f));
        if (requestVisible) {
            stringRequest.setTag(uri);
        }
        // POST requests go to addRequest while GET requests go to queueRequest; what each one does
        // is up to the host.
        host.addRequest(stringRequest);
    }

    /**
     * Same flow as postRequest, but with GET, no body, and the request handed to queueRequest.
     */
    public static void getRequest(RequestHost host, boolean requestVisible, boolean isNeedDialog, String uri, Map<String, String> params, final ResponseCallback callback) {
        String url = ApiClient.buildUrl(uri, params);
        String cached = host.getCachedResponse(url, true);
        if (cached != null && callback != null) {
            callback.onSuccess(AppConfig.decryptBytesToString(cached.getBytes(StandardCharsets.UTF_8)));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable((Context) host)) {
            if (isNeedDialog) {
                ApiClient.showNetworkUnavailable(host);
            }
            return;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decrypt = response;
                if (!TextUtils.isEmpty(response)) {
                    try {
                        decrypt = AppConfig.decryptBytesToString(response.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                ApiClient.handleResponseCode((Context) host, DataUtils.parseData(decrypt));
                if (callback != null) {
                    callback.onSuccess(decrypt);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error);
                }
                if (isNeedDialog) {
                    ApiClient.showNetworkError(host);
                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 1, 1.0f));
        if (requestVisible) {
            stringRequest.setTag(uri);
        }
        host.queueRequest(stringRequest);
    }

    /**
     * Appends each non-null value as key=value& in the map's iteration order, with the value
     * URL-encoded and the key left as given, then drops one trailing '&'. Example: uri "/list"
     * with {"q":"a b", "p":null} gives "/list?q=a+b", and if every value is null the result keeps
     * a bare "?", as "/list?". map must be non-null; an empty map returns uri unchanged.
     */
    public static String buildUrl(String uri, Map<String, String> map) {
        StringBuilder builder = new StringBuilder(uri);
        Set<Entry<String, String>> entries = map.entrySet();
        if (entries.size() > 0) {
            builder.append("?");
            Iterator<Entry<String, String>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (value != null) {
                    try {
                        builder.append(key).append("=").append(URLEncoder.encode(value, "utf-8")).append("&");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        String result = builder.toString();
        if (result.endsWith("&")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * onSuccess receives the decrypted reply text, or the raw text when the reply was empty;
     * onError receives the Volley failure once its retry is used up.
     */
    public static interface ResponseCallback {
        void onSuccess(String resultData);

        void onError(VolleyError volleyError);
    }

}
