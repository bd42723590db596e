/*
 * Holds the app's fixed configuration: the server base URL and every endpoint URL built from it,
 * the storage paths filled in at start-up, and the text cipher used for tokens and bodies. The URL
 * constants are computed once, when the class loads, from the uslink.server system property.
 * initPaths must run before any path field is read. encryptToBytes and decryptBytesToString are
 * inverses: RC4 under the uslink.cipherKey setting, then Base64.
 */
package com.lorsalix.uslink;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.lorsalix.uslink.crypto.Rc4Cipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Server addresses, keys and storage paths. The server's base URL comes from the system property
 * "uslink.server" and defaults to a server on this machine.
 */
public class AppConfig {

    public static final String SERVER = System.getProperty("uslink.server", "http://127.0.0.1:18080/");

    public static final String URL_SEND_SMS_CODE = SERVER + "sms/send";
    public static final String URL_SET_USER_ATTRIBUTE = SERVER + "user/login";
    public static final String URL_UPLOAD_AVATAR = SERVER + "user/avatar";
    public static final String URL_UPDATE_NICKNAME = SERVER + "user/nickname";
    public static final String URL_REGISTER = SERVER + "user/register";
    public static final String URL_FETCH_USER_INFO = SERVER + "user/info";
    public static final String URL_UPDATE_PRIVACY_SETTINGS = SERVER + "user/privacy/update";
    public static final String URL_FETCH_SETTINGS = SERVER + "user/privacy";
    public static final String URL_SYNC_PHONE_BOOK = SERVER + "book/sync";
    public static final String URL_UPLOAD_CONTACT_GROUPS = SERVER + "group/upload";
    public static final String URL_FETCH_CONTACT_GROUPS = SERVER + "group/list";
    public static final String URL_FETCH_ADDRESS_LIST = SERVER + "address/list";
    public static final String URL_FETCH_RESOURCE_LIST = SERVER + "res/list";
    public static final String URL_FETCH_USER_LIST = SERVER + "user/list";
    public static final String URL_ADD_RESOURCE = SERVER + "res/add";
    public static final String URL_UPDATE_RESOURCE = SERVER + "res/update";
    public static final String URL_DELETE_RESOURCE = SERVER + "res/delete";
    public static final String URL_SEARCH_RESOURCES = SERVER + "res/search";
    public static final String URL_SEARCH_PHONE_NUMBERS = SERVER + "phone/search";
    public static final String URL_SEARCH_USERS = SERVER + "user/search";
    public static final String URL_SEARCH_CONTACTS = SERVER + "contact/chain";
    public static final String URL_UPDATE_MAX_DEGREE = SERVER + "user/maxDegree";
    public static final String URL_UPDATE_DEGREE_LIMIT = SERVER + "user/degreeLimit";
    public static final String URL_FETCH_USER_PROFILE = SERVER + "user/profile";
    public static final String URL_FETCH_ACCOUNT_INFO = SERVER + "account/info";
    public static final String URL_FETCH_ACCOUNT_DETAIL = SERVER + "account/detail";
    public static final String URL_FETCH_ACCOUNT_STATUS = SERVER + "account/status";
    public static final String URL_FETCH_CHILD_NODES = SERVER + "address/children";
    public static final String URL_SEARCH_ADDRESS = SERVER + "address/search";
    public static final String URL_MATCH_PHONE_BOOK = SERVER + "book/match";
    public static final String URL_MATCH_PHONE_BOOK_BATCH = SERVER + "book/matchBatch";
    public static final String URL_SEARCH_PHONE_BOOK = SERVER + "book/search";

    /**
     * Object storage endpoint; images live under ossBaseUrl + "UsLink/img/". domainPrefix is the
     * bucket name that goes into the request signature.
     */
    public static final String ossBaseUrl = SERVER + "oss/";
    public static final String domainPrefix = "uslink";
    public static final String userShareUrl = SERVER + "share";

    /**
     * Plain mutable flags. MainApp.isDebugMode copies isDebugServer when MainApp's class
     * initializes, so a later change here does not reach it.
     */
    public static boolean isDebugServer = true;
    public static boolean useDebugDomain = true;

    /**
     * Both settings are read once at class load and fall back to the local defaults when the
     * property is unset. Text encrypted under one CIPHER_KEY decrypts correctly only under the
     * same key.
     */
    private static final String API_KEY = System.getProperty("uslink.apiKey", "uslink-local");
    private static final String CIPHER_KEY = System.getProperty("uslink.cipherKey", "uslink");

    /**
     * Storage paths, set by initPaths when the app starts. Both directories end with '/'.
     */
    public static String appRoot;
    public static String imgDir;
    public static String provinceFile;
    public static String cityFile;
    public static String areaFile;
    public static String resFile;

    static void initPaths(Context context) {
        // The external app directory is null when shared storage is unavailable, so the internal
        // files directory is used instead. MainApp calls this from attachBaseContext, so the paths
        // are set before onCreate or any screen reads them.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        appRoot = root.getAbsolutePath() + "/";
        imgDir = appRoot + "img/";
        provinceFile = appRoot + "province.txt";
        cityFile = appRoot + "city.txt";
        areaFile = appRoot + "area.txt";
        resFile = appRoot + "res.txt";
    }

    public static String getApiKey() {
        return API_KEY;
    }

    /**
     * The token travels encrypted like a body; the server gets it back with decryptBytesToString.
     * A null token stays null, so the request leaves the parameter out.
     */
    public static String encodeToken(String token) {
        if (token == null) {
            return null;
        }
        // Base64 output contains only ASCII characters, so reading the bytes as US-ASCII loses
        // nothing.
        return new String(encryptToBytes(token), StandardCharsets.US_ASCII);
    }

    /**
     * RC4 with the key setting over the UTF-8 text, then Base64, so the result survives being
     * carried as text.
     */
    public static byte[] encryptToBytes(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return Base64.encode(rc4(data), Base64.NO_WRAP);
    }

    /**
     * Undoes encryptToBytes: the Base64 is decoded first, then the same RC4 keystream is applied
     * again, which restores the plain bytes. For example, a 1-byte text travels as 4 Base64
     * characters, the last two being '=' padding.
     */
    public static String decryptBytesToString(byte[] bytes) {
        byte[] data = Base64.decode(bytes, Base64.NO_WRAP);
        return new String(rc4(data), StandardCharsets.UTF_8);
    }

    private static byte[] rc4(byte[] data) {
        // A new cipher is keyed on each call, so every message is processed from the key's
        // starting state and encryption and decryption line up. process writes back into data,
        // which is why data itself is returned. An empty array is returned untouched.
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey(CIPHER_KEY.getBytes(StandardCharsets.UTF_8));
        if (data.length > 0) {
            cipher.process(data, data, data.length);
        }
        return data;
    }

    public static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        // A null task list becomes an empty one, so callers can iterate without a null check.
        return tasks != null ? tasks : new ArrayList<ActivityManager.RunningTaskInfo>();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
