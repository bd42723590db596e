/*
 * Builds the query parameters and JSON bodies for each server endpoint the app calls, then hands
 * them to the static getRequest and postRequest helpers of the crypto ApiClient. Those helpers run
 * the network call and report back through a ResponseCallback. Nested Serializable classes model a
 * user, privacy flags, resources and a three-level province, city and district address, and
 * SearchParams bundles search options. Callers take the shared object from getInstance and call
 * one method per endpoint, each of which builds a fresh HashMap and, for POSTs, a fresh body, so
 * nothing is shared between calls except the singleton itself. Most methods start the map with the
 * API key, the encoded token and the userId, with "-1" standing in for an empty id.
 */
package com.lorsalix.uslink.data.api;

import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.crypto.RequestHost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.lorsalix.uslink.crypto.ApiClient.getRequest;
import static com.lorsalix.uslink.crypto.ApiClient.postRequest;

/**
 * Holds no fields besides the singleton, so every method depends only on its arguments and
 * AppConfig; JSON build errors are caught and printed, and the request is still sent with whatever
 * body was built.
 */
public class ApiClient {

    public enum LoginType {
        PASSWORD,
        AUTH_CODE,
        TOKEN;
    }

    /**
     * Plain data holder with public fields and no checks; being Serializable, it can be written
     * with Java serialization as long as visibility, if set, is Serializable too, which
     * ResourceVisibility is.
     */
    public static class UserInfo implements Serializable {
        public String nickname;
        public String headerUrl;
        public String userId;
        public boolean enabled;
        public int visibleDegree;
        public String token;
        public String phone;
        public boolean masked;
        public ResourceVisibility visibility;
    }

    /**
     * The two privacy flags that updatePrivacySettings sends; they travel as the strings "true" or
     * "false", not as JSON booleans.
     */
    public static class ResourceVisibility implements Serializable {
        public boolean showResource;
        public boolean showContactResource;

        public ResourceVisibility(boolean showResource, boolean showContactResource) {
            this.showResource = showResource;
            this.showContactResource = showContactResource;
        }
    }

    /**
     * addResource and updateResource read address, its district, city and province, and
     * resourceType without null checks, so all of them must be set before either call; resId is
     * sent only by updateResource.
     */
    public static class ResourceRecord implements Serializable {
        public int resId;
        public ResourceType resourceType;
        public String addrDetail;
        public String description;
        public Address address;
        public String icon;
    }

    public static class ResourceType implements Serializable {
        public int typeId;
        public int parentId;
        public String name;
    }

    public static class Address implements Serializable {
        public Province province;
        public City city;
        public District district;

        /**
         * Joins the level names with no separator, skipping levels that are null; for example
         * province "A", no city and district "C" gives "AC". A level that is present but has a
         * null name adds the text "null", because Java string concatenation turns null into that
         * word.
         */
        public String getFullName() {
            String full = "";
            full += this.province != null ? this.province.name : "";
            full += this.city != null ? this.city.name : "";
            full += this.district != null ? this.district.name : "";
            return full;
        }
    }

    /**
     * Only tags an AddressNode as the province level; the no-arg constructor leaves id at 0, which
     * addResource does not treat as an unset level (it checks for -1).
     */
    public static class Province extends AddressNode implements Serializable {
        public Province(int id, int denotation, String name) {
            super(id, denotation, name);
        }

        public Province() {
        }
    }

    /**
     * City level of an address; it is the fallback addrId when the district id is -1.
     */
    public static class City extends AddressNode implements Serializable {
        public City(int id, int denotation, String name) {
            super(id, denotation, name);
        }

        public City() {
        }
    }

    /**
     * District level, the most specific one; addResource and updateResource send its id unless it
     * is -1.
     */
    public static class District extends AddressNode implements Serializable {
        public District(int id, int denotation, String name) {
            super(id, denotation, name);
        }

        public District() {
        }
    }

    /**
     * Common fields for the three address levels; id is the value sent as addrId, with -1 meaning
     * "this level is not chosen" in the resource methods.
     */
    public static class AddressNode implements Serializable {
        public int id;
        public int denotation;
        public String name;

        public AddressNode(int id, int denotation, String name) {
            this.id = id;
            this.denotation = denotation;
            this.name = name;
        }

        public AddressNode() {
        }
    }

    /**
     * Defaults are maxDegree 2, sortBy 1 and limit 20. The two-argument constructor keeps those
     * defaults for maxDegree and sortBy and leaves query and addrId null, and null fields are put
     * into the parameter map as null values.
     */
    public static class SearchParams {
        public String query;
        public String truncate;
        public String addrId;
        public int maxDegree = 2;
        public int sortBy = 1;
        public int limit = 20;

        public SearchParams(String truncate, int limit) {
            this.truncate = truncate;
            this.limit = limit;
        }

        public SearchParams(String query, String truncate, String addrId, int maxDegree, int sortBy, int limit) {
            this.query = query;
            this.truncate = truncate;
            this.addrId = addrId;
            this.maxDegree = maxDegree;
            this.sortBy = sortBy;
            this.limit = limit;
        }
    }

    /**
     * Created lazily on the first getInstance call; since the class keeps no per-call state,
     * sharing one object across callers carries nothing over between requests.
     */
    private static ApiClient instance;
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Takes callbacks as varargs so a caller may pass none; only the first one is ever called, and
     * any extra ones are ignored.
     */
    public void sendSmsCode(
        RequestHost host,
        String phone,
        int type,
        final ResponseCallback... callbacks
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        JSONObject req = new JSONObject();
        try {
            // fastjson's JSONException is unchecked, so this catch only covers a runtime failure
            // while building the body; the request below is sent either way.
            req.put("username", phone);
            req.put("type", String.valueOf(type));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Wraps the caller's callback so the app can react to the reply itself, after the caller
        // has been told.
        postRequest(host, true, true, AppConfig.URL_SEND_SMS_CODE, queryParams, req, new ResponseCallback() {
            @Override
            public void onSuccess(String res) {
                // The caller's onSuccess runs before the reply is parsed, so it sees the raw
                // string even when that string is not valid JSON.
                if (callbacks != null && callbacks.length > 0) {
                    callbacks[0].onSuccess(res);
                }
                try {
                    // A reply that is not JSON makes parseObject throw fastjson's JSONException,
                    // which is caught and printed, so the caller's callback has already run and
                    // only the toast is skipped.
                    JSONObject resJson = JSONObject.parseObject(res);
                    // Only code 1000 shows the confirmation toast; any other code passes silently,
                    // and reporting the failure is left to the caller's callback.
                    if (resJson.getInteger("code") == 1000) {
                        Toast.makeText(MainApp.getInstance(), "验证码已发送到您的手机，请注意查收", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onError(VolleyError error) {
                if (callbacks != null && callbacks.length > 0) {
                    callbacks[0].onError(error);
                }
            }
        });
    }

    /**
     * Unlike sendSmsCode, type arrives as a String; String.valueOf on a String returns it
     * unchanged, and on a null String it returns the text "null", which is then sent.
     */
    public void setUserAttribute(
        RequestHost host,
        String phone,
        String type,
        String value,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        JSONObject req = new JSONObject();
        try {
            req.put("username", phone);
            req.put("type", String.valueOf(type));
            req.put("value", value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_SET_USER_ATTRIBUTE, queryParams, req, callback);
    }

    /**
     * Sends only an image URL in the body, not image bytes, together with the user's key, token
     * and id.
     */
    public void uploadAvatar(
        RequestHost host,
        String userId,
        String token,
        String imageUrl,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        // An empty or null userId is sent as "-1" rather than left out, so the parameter is always
        // present; the same rule holds in every method that uses the userId String.
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        JSONObject req = new JSONObject();
        try {
            req.put("url", imageUrl);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_UPLOAD_AVATAR, queryParams, req, callback);
    }

    public void updateNickname(
        RequestHost host,
        String userId,
        String token,
        String nickname,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        JSONObject req = new JSONObject();
        try {
            req.put("nickname", nickname);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_UPDATE_NICKNAME, queryParams, req, callback);
    }

    /**
     * Registration carries only the API key in the query map, with no token or userId, since the
     * credentials travel in the body.
     */
    public void register(
        RequestHost host,
        String phone,
        String password,
        int type,
        String value,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());

        JSONObject req = new JSONObject();
        try {
            // These keys are what the register endpoint reads; type 1 marks value as an SMS code.
            req.put("username", phone);
            req.put("password", password);
            req.put("type", String.valueOf(type));
            req.put("value", value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_REGISTER, queryParams, req, callback);
    }

    /**
     * Read-only profile lookup sent as GET with key, encoded token and userId.
     */
    public void fetchUserInfo(
        RequestHost host,
        String userId,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        // There is no body here; only the parameter map is passed.
        getRequest(host, true, true, AppConfig.URL_FETCH_USER_INFO, queryParams, callback);
    }

    /**
     * visibility must be non-null, or reading its flags throws a NullPointerException before any
     * request is made.
     */
    public void updatePrivacySettings(
        RequestHost host,
        String userId,
        String token,
        ResourceVisibility visibility,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        try {
            // Boolean.toString gives "true" or "false", so the server receives strings rather than
            // JSON booleans.
            req.put("showResource", Boolean.toString(visibility.showResource));
            req.put("showContactResource", Boolean.toString(visibility.showContactResource));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_UPDATE_PRIVACY_SETTINGS, queryParams, req, callback);
    }

    public void fetchSettings(
        RequestHost host,
        String userId,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        getRequest(host, true, true, AppConfig.URL_FETCH_SETTINGS, queryParams, callback);
    }

    /**
     * Uploads the device's phone list with only key and token in the query map, with no userId;
     * phones must be non-null, because the for-each loop throws a NullPointerException otherwise.
     */
    public void syncPhoneBook(
        RequestHost host,
        String token,
        ArrayList<String> phones,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        try {
            JSONArray jPhones = new JSONArray();
            for (String phone : phones) {
                jPhones.add(phone);
            }
            req.put("phones", jPhones);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Passes false for both boolean flags, as the other phone-list requests do (syncPhoneBook,
        // both matchPhoneBook calls and searchPhoneBook); every other call here passes true, true,
        // and what the flags change is decided inside postRequest.
        postRequest(host, false, false, AppConfig.URL_SYNC_PHONE_BOOK, queryParams, req, callback);
    }

    /**
     * The body is a JSON array rather than an object, one node per group with short keys; for
     * example a group named "Family" with numbers p1 and p2 becomes
     * [{"n":"Family","p":["p1","p2"]}].
     */
    public void uploadContactGroups(
        RequestHost host,
        String userId,
        String token,
        ArrayList<SearchOptions> groups,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONArray nodes = new JSONArray();
        try {
            for (SearchOptions group : groups) {
                String name = group.name;
                ArrayList<String> phones = group.phones;

                JSONObject node = new JSONObject();
                node.put("n", name);
                JSONArray jPhones = new JSONArray();
                // addAll needs a non-null phones list on each group; a null list throws a
                // NullPointerException, which this catch does not cover.
                jPhones.addAll(phones);
                node.put("p", jPhones);

                nodes.add(node);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_UPLOAD_CONTACT_GROUPS, queryParams, nodes, callback);
    }

    /**
     * GET with the usual key, token and userId; the groups stored by uploadContactGroups come back
     * in the callback.
     */
    public void fetchContactGroups(
        RequestHost host,
        String userId,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        getRequest(host, true, true, AppConfig.URL_FETCH_CONTACT_GROUPS, queryParams, callback);
    }

    /**
     * GET with the usual key, token and userId triple.
     */
    public void fetchAddressList(
        RequestHost host,
        String userId,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        getRequest(host, true, true, AppConfig.URL_FETCH_ADDRESS_LIST, queryParams, callback);
    }

    /**
     * GET with the usual key, token and userId triple.
     */
    public void fetchResourceList(
        RequestHost host,
        String userId,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        getRequest(host, true, true, AppConfig.URL_FETCH_RESOURCE_LIST, queryParams, callback);
    }

    /**
     * GET request whose only difference from its neighbours is the optional token handling below.
     */
    public void fetchUserList(
        RequestHost host,
        String userId,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        // This is the only call here that leaves out the token parameter when the token is null or
        // empty. The others always encode it.
        if (!TextUtils.isEmpty(token)) {
            queryParams.put("token", AppConfig.encodeToken(token));
        }
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        getRequest(host, true, true, AppConfig.URL_FETCH_USER_LIST, queryParams, callback);
    }

    /**
     * Turns a ResourceRecord into a body holding typeId, a single addrId, addrDetail and
     * description; typeId and addrId are put as JSON numbers, while deleteResource sends resId as
     * a string.
     */
    public void addResource(
        RequestHost host,
        String userId,
        String token,
        ResourceRecord resource,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        // Use the most specific address level that is set: district, then city, then province
        int addrCode = resource.address.district.id == -1 ? resource.address.city.id : resource.address.district.id;
        // For example district -1 and city 7 gives 7, and district -1, city -1 and province 3
        // gives 3; if all three are -1, the value -1 is sent.
        addrCode = addrCode == -1 ? resource.address.province.id : addrCode;
        try {
            req.put("typeId", resource.resourceType.typeId);
            req.put("addrId", addrCode);
            req.put("addrDetail", resource.addrDetail);
            req.put("description", resource.description);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_ADD_RESOURCE, queryParams, req, callback);
    }

    /**
     * Same body as addResource plus resId as a JSON number, so the server can tell which record to
     * change; the same district, city, province fallback picks addrId.
     */
    public void updateResource(
        RequestHost host,
        String userId,
        String token,
        ResourceRecord resource,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        int addrCode = resource.address.district.id == -1 ? resource.address.city.id : resource.address.district.id;
        addrCode = addrCode == -1 ? resource.address.province.id : addrCode;
        try {
            req.put("resId", resource.resId);
            req.put("typeId", resource.resourceType.typeId);
            req.put("addrId", addrCode);
            req.put("addrDetail", resource.addrDetail);
            req.put("description", resource.description);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_UPDATE_RESOURCE, queryParams, req, callback);
    }

    /**
     * Only the id travels, converted to a string in the body.
     */
    public void deleteResource(
        RequestHost host,
        String userId,
        String token,
        int resId,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        try {
            req.put("resId", String.valueOf(resId));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_DELETE_RESOURCE, queryParams, req, callback);
    }

    /**
     * All search inputs go into the parameter map, so a null keyWord or truncate becomes a null
     * map value.
     */
    public void searchResources(
        RequestHost host,
        String userId,
        String token,
        String keyWord,
        String truncate,
        int limit,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        // The search terms go in the parameter map, not in a body.
        queryParams.put("keyWord", keyWord);
        queryParams.put("truncate", truncate);
        queryParams.put("limit", String.valueOf(limit));

        getRequest(host, true, true, AppConfig.URL_SEARCH_RESOURCES, queryParams, callback);
    }

    /**
     * Needs neither token nor userId; the phone list is flattened into one comma-separated
     * parameter instead of a JSON body.
     */
    public void searchPhoneNumbers(
        RequestHost host,
        String keyWord,
        String truncate,
        int limit,
        ArrayList<String> phones,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("keyWord", keyWord);
        queryParams.put("truncate", truncate);
        queryParams.put("limit", String.valueOf(limit));
        StringBuilder sb = new StringBuilder();
        // Counts items so the separator is skipped after the last one; ["a","b","c"] gives
        // "a,b,c", one item gives just that item, and an empty list gives "".
        int i = 0;
        for (String phone : phones) {
            sb.append(phone);
            if (i < phones.size() - 1) {
                sb.append(",");
            }
            ++i;
        }
        queryParams.put("phones", sb.toString());

        getRequest(host, true, true, AppConfig.URL_SEARCH_PHONE_NUMBERS, queryParams, callback);
    }

    /**
     * Sends every SearchParams field as a string; note the key is "sortby" in lower case while the
     * field is sortBy.
     */
    public void searchUsers(
        RequestHost host,
        String userId,
        String token,
        SearchParams params,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        queryParams.put("query", params.query);
        queryParams.put("truncate", params.truncate);
        queryParams.put("addrId", params.addrId);
        queryParams.put("maxDegree", String.valueOf(params.maxDegree));
        queryParams.put("sortby", String.valueOf(params.sortBy));
        queryParams.put("limit", String.valueOf(params.limit));

        getRequest(host, true, true, AppConfig.URL_SEARCH_USERS, queryParams, callback);
    }

    /**
     * Reads only truncate and limit from params; query, addrId, maxDegree and sortBy are not sent
     * here, and dstUserId names the user whose contacts are searched.
     */
    public void searchContacts(
        RequestHost host,
        String userId,
        String token,
        String dstUserId,
        SearchParams params,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        queryParams.put("dstUserId", dstUserId);
        queryParams.put("truncate", params.truncate);
        queryParams.put("limit", String.valueOf(params.limit));

        getRequest(host, true, true, AppConfig.URL_SEARCH_CONTACTS, queryParams, callback);
    }

    /**
     * A settings change sent as GET, with the new value in the "degree" parameter.
     */
    public void updateMaxDegree(
        RequestHost host,
        String userId,
        String token,
        int degree,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        queryParams.put("degree", String.valueOf(degree));

        getRequest(host, true, true, AppConfig.URL_UPDATE_MAX_DEGREE, queryParams, callback);
    }

    /**
     * Sends limit under the key "degree", the same key updateMaxDegree uses; only the endpoint URL
     * tells the two apart.
     */
    public void updateDegreeLimit(
        RequestHost host,
        String userId,
        String token,
        int limit,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("token", AppConfig.encodeToken(token));

        queryParams.put("degree", String.valueOf(limit));

        getRequest(host, true, true, AppConfig.URL_UPDATE_DEGREE_LIMIT, queryParams, callback);
    }

    /**
     * Carries only userId in the query map, with no key or token, and posts an empty JSON object
     * as the body.
     */
    public void fetchUserProfile(
        RequestHost host,
        String userId,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);

        JSONObject req = new JSONObject();
        postRequest(host, true, true, AppConfig.URL_FETCH_USER_PROFILE, queryParams, req, callback);
    }

    /**
     * Token-only POST: key and encoded token in the query map and an empty JSON object as the
     * body.
     */
    public void fetchAccountInfo(
        RequestHost host,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        postRequest(host, true, true, AppConfig.URL_FETCH_ACCOUNT_INFO, queryParams, req, callback);
    }

    /**
     * Same shape as fetchAccountInfo (key, token and empty body); only the URL differs.
     */
    public void fetchAccountDetail(
        RequestHost host,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        postRequest(host, true, true, AppConfig.URL_FETCH_ACCOUNT_DETAIL, queryParams, req, callback);
    }

    /**
     * Same shape as fetchAccountInfo; only the URL differs.
     */
    public void fetchAccountStatus(
        RequestHost host,
        String token,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        postRequest(host, true, true, AppConfig.URL_FETCH_ACCOUNT_STATUS, queryParams, req, callback);
    }

    /**
     * pids is passed through as one string under "pid" with no splitting, and depth is sent as a
     * string under the key "deepth".
     */
    public void fetchChildNodes(
        RequestHost host,
        String token,
        String pids,
        int depth,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));

        JSONObject req = new JSONObject();
        try {
            req.put("pid", pids);
            req.put("deepth", String.valueOf(depth));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, true, true, AppConfig.URL_FETCH_CHILD_NODES, queryParams, req, callback);
    }

    /**
     * Address search needs only the API key; from params it sends query, truncate, addrId and
     * limit, and leaves out maxDegree and sortBy.
     */
    public void searchAddressByQuery(
        RequestHost host,
        SearchParams params,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());

        queryParams.put("query", params.query);
        queryParams.put("truncate", params.truncate);
        queryParams.put("addrId", params.addrId);
        queryParams.put("limit", String.valueOf(params.limit));

        getRequest(host, true, true, AppConfig.URL_SEARCH_ADDRESS, queryParams, callback);
    }

    /**
     * userId here is an int sent as its decimal text, so there is no "-1" fallback; truncate and
     * limit are ints too, and the phones go in the body while the filters go in the query map.
     */
    public void matchPhoneBook(
        RequestHost host,
        String token,
        int userId,
        ArrayList<String> phones,
        String query,
        int truncate,
        int limit,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", userId + "");
        queryParams.put("query", query);
        queryParams.put("truncate", truncate + "");
        queryParams.put("limit", limit + "");

        JSONObject req = new JSONObject();
        try {
            JSONArray jPhones = new JSONArray();
            for (String phone : phones) {
                jPhones.add(phone);
            }
            req.put("phones", jPhones);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, false, false, AppConfig.URL_MATCH_PHONE_BOOK, queryParams, req, callback);
    }

    /**
     * Identical parameters and body to matchPhoneBook; only the endpoint URL differs.
     */
    public void matchPhoneBookBatch(
        RequestHost host,
        String token,
        int userId,
        ArrayList<String> phones,
        String query,
        int truncate,
        int limit,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", userId + "");
        queryParams.put("query", query);
        queryParams.put("truncate", truncate + "");
        queryParams.put("limit", limit + "");

        JSONObject req = new JSONObject();
        try {
            JSONArray jPhones = new JSONArray();
            for (String phone : phones) {
                jPhones.add(phone);
            }
            req.put("phones", jPhones);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, false, false, AppConfig.URL_MATCH_PHONE_BOOK_BATCH, queryParams, req, callback);
    }

    /**
     * Accepts a null phones list, which is sent as an empty array; extend becomes "1" or "0", and
     * query is left out entirely when it is null or empty, unlike truncate and limit, which are
     * always sent.
     */
    public void searchPhoneBook(
        RequestHost host,
        String token,
        String userId,
        boolean extend,
        ArrayList<String> phones,
        String query,
        int truncate,
        int limit,
        ResponseCallback callback
    ) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("key", AppConfig.getApiKey());
        queryParams.put("token", AppConfig.encodeToken(token));
        queryParams.put("userId", TextUtils.isEmpty(userId) ? "-1" : userId);
        queryParams.put("extend", (extend ? 1 : 0) + "");
        if (!TextUtils.isEmpty(query)) {
            queryParams.put("query", query);
        }
        queryParams.put("truncate", truncate + "");
        queryParams.put("limit", limit + "");

        JSONObject req = new JSONObject();
        try {
            JSONArray jPhones = new JSONArray();
            if (phones != null) {
                for (String phone : phones) {
                    jPhones.add(phone);
                }
            }
            req.put("phones", jPhones);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postRequest(host, false, false, AppConfig.URL_SEARCH_PHONE_BOOK, queryParams, req, callback);
    }
}
